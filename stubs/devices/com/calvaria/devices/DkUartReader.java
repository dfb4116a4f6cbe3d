package com.calvaria.devices;

import com.dk.uartnfc.DeviceManager.Command;
import com.dk.uartnfc.UartManager.DKMessageDef;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Paths;

/**
 * Stand-in: a DK UART NFC reader, at the far end of a pty pair (PtyPair) whose near end is linked
 * at the given path (the phone's UART, /dev/ttyZC2). It answers the commands it knows
 * (0xB0 firmware version, 0xB2 beep; it refuses others) unless silent, and reports the cards it is
 * given: an ID card by its raw data, sealed for the decode server (DkDecodeServer.seal), a type-A
 * card by its uid, and a card's leaving.
 */
public class DkUartReader implements Closeable {
    private static final byte[] VERSION = {0x01, 0x23};
    private final PtyPair pty;
    public volatile boolean silent;

    public DkUartReader(String link) throws IOException, InterruptedException {
        pty = new PtyPair(Paths.get(link));
        Thread t = new Thread(() -> serve(new DataInputStream(pty.in)), "dk-reader");
        t.setDaemon(true);
        t.start();
    }

    private void serve(DataInputStream in) {
        try (in) {
            while (true) {
                DKMessageDef msg = Command.parse(Command.readFrame(in));
                if (msg == null || silent) {
                    continue;
                }
                byte[] reply = msg.cmd == (byte) 0xB0 ? new byte[]{Command.STATUS_OK, VERSION[0], VERSION[1]}
                        : new byte[]{msg.cmd == (byte) 0xB2 ? Command.STATUS_OK : Command.STATUS_FAIL};
                send(Command.frame(msg.cmd, reply));
            }
        } catch (IOException e) {
            // socat has ended
        }
    }

    public synchronized void send(byte[] frame) throws IOException {
        pty.out.write(frame);
        pty.out.flush();
    }

    public void present(CardFile card) throws IOException {
        send(Command.frame(Command.REPORT_ID_CARD, DkDecodeServer.seal(card.serial(), card.baseText())));
    }

    public void presentTypeA(int cardType, byte[] uid, byte[] ats) throws IOException {
        byte[] data = new byte[2 + uid.length + ats.length];
        data[0] = (byte) cardType;
        data[1] = (byte) uid.length;
        System.arraycopy(uid, 0, data, 2, uid.length);
        System.arraycopy(ats, 0, data, 2 + uid.length, ats.length);
        send(Command.frame(Command.REPORT_CARD, data));
    }

    public void remove() throws IOException {
        send(Command.frame(Command.REPORT_CARD_LEAVE, new byte[0]));
    }

    @Override
    public void close() throws IOException {
        pty.close();
    }
}

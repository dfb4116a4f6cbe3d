package com.calvaria.devices;

import com.dk.uartnfc.DKCloudID.DKCloudID;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in: DK's decode server (the cloud's SAM) on 127.0.0.1, speaking the exchange that
 * DKCloudID describes. It unseals an ID card's raw data into the card's 256-byte base text, and
 * refuses (status 1) raw data that is damaged or a card type other than the resident ID, 'J' and 'I'.
 */
public class DkDecodeServer implements Closeable {
    private static final int RAW_LENGTH = 8 + 256 + 1;
    private final ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());

    public DkDecodeServer() throws IOException {
        Thread t = new Thread(this::accept, "dk-decode-server");
        t.setDaemon(true);
        t.start();
    }

    /** The value for DKCloudID's setting. */
    public String address() {
        return "127.0.0.1:" + server.getLocalPort();
    }

    /**
     * The raw data a reader takes from a card: its 8-byte serial, the base text under a key
     * stream of the serial, and the XOR of the text.
     */
    public static byte[] seal(byte[] serial, byte[] text) {
        byte[] raw = new byte[RAW_LENGTH];
        System.arraycopy(serial, 0, raw, 0, 8);
        for (int i = 0; i < 256; i++) {
            raw[8 + i] = (byte) (text[i] ^ key(serial, i));
            raw[RAW_LENGTH - 1] ^= text[i];
        }
        return raw;
    }

    private static int key(byte[] serial, int i) {
        return serial[i % 8] * 13 + i * 7;
    }

    private static byte[] unseal(byte[] raw) {
        if (raw.length != RAW_LENGTH) {
            return null;
        }
        byte[] text = new byte[256];
        byte check = 0;
        for (int i = 0; i < 256; i++) {
            text[i] = (byte) (raw[8 + i] ^ key(raw, i));
            check ^= text[i];
        }
        boolean known = text[249] == 0 && " JI".indexOf(text[248]) >= 0;
        return check == raw[RAW_LENGTH - 1] && known ? text : null;
    }

    private void accept() {
        try {
            while (true) {
                Socket s = server.accept();
                new Thread(() -> serve(s), "dk-decode-client").start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void serve(Socket s) {
        try (s) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true) {
                byte[] raw = new byte[in.readUnsignedShort()];
                for (int got = 0; got < raw.length; ) {
                    int n = Math.min(DKCloudID.BLOCK, raw.length - got);
                    in.readFully(raw, got, n);
                    got += n;
                    out.writeShort(got);
                    out.flush();
                }
                byte[] text = unseal(raw);
                out.write(text == null ? 1 : 0);
                if (text != null) {
                    out.write(text);
                }
                out.flush();
            }
        } catch (IOException e) {
            // the client has gone
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}

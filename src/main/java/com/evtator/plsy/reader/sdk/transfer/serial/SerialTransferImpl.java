package com.evtator.plsy.reader.sdk.transfer.serial;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.evtator.plsy.reader.sdk.transfer.common.StreamTransferImpl;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Serial transfer: a tty opened as files at the given baud rate, or, with baud rate 0, the local
 * socket at the given path (the SAM service of read mode 2).
 */
public class SerialTransferImpl extends StreamTransferImpl {
    // The open tty's two files, or the socket alone.
    private Closeable mIn;
    private Closeable mOut;

    /**
     * @param name tty path, or the local socket path when baudrate is 0
     * @return 0：成功 -1：失败
     */
    @Override
    public int open(String name, int baudrate) {
        close();
        try {
            if (baudrate == 0) {
                LocalSocket socket = new LocalSocket();
                mIn = socket;
                socket.connect(new LocalSocketAddress(name, LocalSocketAddress.Namespace.FILESYSTEM));
                start(socket.getInputStream(), socket.getOutputStream(), "SerialTransferImpl-recv");
                return 0;
            }
            // The tty is set to the baud rate and raw before it is opened.
            Process stty = new ProcessBuilder("stty", "-F", name, String.valueOf(baudrate), "raw", "-echo")
                    .redirectErrorStream(true).start();
            if (stty.waitFor() != 0) {
                return -1;
            }
            FileInputStream in = new FileInputStream(name);
            mIn = in;
            FileOutputStream out = new FileOutputStream(name);
            mOut = out;
            start(in, out, "SerialTransferImpl-recv");
        } catch (IOException | InterruptedException e) {
            close();
            return -1;
        }
        return 0;
    }

    @Override
    public int close() {
        stop();
        for (Closeable c : new Closeable[]{mIn, mOut}) {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mIn = null;
        mOut = null;
        return 0;
    }
}

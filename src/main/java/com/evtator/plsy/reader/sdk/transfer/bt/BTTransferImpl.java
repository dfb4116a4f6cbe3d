package com.evtator.plsy.reader.sdk.transfer.bt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.evtator.plsy.reader.sdk.transfer.common.TransferImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Classic Bluetooth transfer over an RFCOMM SPP socket. A receive thread moves what the reader
 * sends into a 4 KiB buffer that recv() drains; send() drops unread data first, as BleTransfer does.
 */
public class BTTransferImpl extends TransferImpl {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothSocket mSocket;
    private OutputStream mOut;
    private Thread mRecvThread;
    private final ByteBuffer mRecvBuf = ByteBuffer.allocate(1024 * 4);

    @Override
    public int open(BluetoothDevice dev) {
        if (dev == null) {
            return -1;
        }
        try {
            mSocket = dev.createRfcommSocketToServiceRecord(SPP_UUID);
            mSocket.connect();
            mOut = mSocket.getOutputStream();
            final InputStream in = mSocket.getInputStream();
            mRecvThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    receive(in);
                }
            }, "BTTransferImpl-recv");
            mRecvThread.start();
        } catch (IOException e) {
            close();
            return -106;
        }
        return 0;
    }

    private void receive(InputStream in) {
        byte[] buf = new byte[1024];
        try {
            int n;
            while ((n = in.read(buf)) > 0) {
                synchronized (mRecvBuf) {
                    // Bytes beyond the buffer's room are dropped.
                    mRecvBuf.put(buf, 0, Math.min(n, mRecvBuf.remaining()));
                    mRecvBuf.notifyAll();
                }
            }
        } catch (IOException e) {
            // the socket closed
        }
    }

    @Override
    public int close() {
        try {
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (mRecvThread != null) {
            mRecvThread.interrupt();
        }
        mSocket = null;
        mOut = null;
        return 0;
    }

    @Override
    public int send(byte[] data) {
        if (data == null || mOut == null) {
            return -1;
        }
        synchronized (mRecvBuf) {
            mRecvBuf.clear();
        }
        if (isDebug()) {
            mReadCardTimes = 0;
            printBytesArr("send", data, data.length);
        }
        try {
            mOut.write(data);
            mOut.flush();
        } catch (IOException e) {
            return -2;
        }
        return data.length;
    }

    /**
     * Method 0 returns at once (the non-blocking mode); any other waits up to getRecvTimeout().
     * Returns as soon as any bytes are there, or -25 when none came.
     */
    @Override
    public int recv(byte[] data, int method) {
        if (data == null) {
            return -1;
        }
        long end = System.currentTimeMillis() + (method == 0 ? 0 : getRecvTimeout());
        synchronized (mRecvBuf) {
            try {
                while (mRecvBuf.position() == 0) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) {
                        return -25;
                    }
                    mRecvBuf.wait(left);
                }
            } catch (InterruptedException e) {
                return -25;
            }
            mRecvBuf.flip();
            int n = Math.min(mRecvBuf.remaining(), data.length);
            mRecvBuf.get(data, 0, n);
            mRecvBuf.compact();
            if (isDebug()) {
                printBytesArr("recv", data, n);
            }
            return n;
        }
    }

    @Override
    public int recv(byte[] data) {
        return recv(data, getRecvTimeout());
    }
}

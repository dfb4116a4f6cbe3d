package com.evtator.plsy.reader.sdk.transfer.common;

import com.evtator.plsy.reader.sdk.common.ErrorCode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Transfer over an input and an output stream. A receive thread moves what the reader sends into a
 * 4 KiB buffer that recv() drains; send() drops unread data first, as BleTransfer does.
 */
public class StreamTransferImpl extends TransferImpl {
    private OutputStream mOut;
    private Thread mRecvThread;
    private final ByteBuffer mRecvBuf = ByteBuffer.allocate(1024 * 4);

    /** Starts receiving from in; send() writes to out. */
    protected void start(final InputStream in, OutputStream out, String name) {
        mOut = out;
        mRecvThread = new Thread(new Runnable() {
            @Override
            public void run() {
                receive(in);
            }
        }, name);
        mRecvThread.setDaemon(true);
        mRecvThread.start();
    }

    /** Ends the receive thread; the subclass closes its streams. */
    protected void stop() {
        if (mRecvThread != null) {
            mRecvThread.interrupt();
        }
        mRecvThread = null;
        mOut = null;
    }

    // Polls rather than blocking in read(), so that stop() ends this thread even where closing
    // the stream would not wake a blocked read (a tty).
    private void receive(InputStream in) {
        byte[] buf = new byte[1024];
        try {
            while (!Thread.currentThread().isInterrupted()) {
                int n = in.available();
                if (n == 0) {
                    Thread.sleep(2);
                    continue;
                }
                n = in.read(buf, 0, Math.min(n, buf.length));
                if (n < 0) {
                    break;
                }
                synchronized (mRecvBuf) {
                    // Bytes beyond the buffer's room are dropped.
                    mRecvBuf.put(buf, 0, Math.min(n, mRecvBuf.remaining()));
                    mRecvBuf.notifyAll();
                }
            }
        } catch (IOException | InterruptedException e) {
            // the stream closed
        }
    }

    @Override
    public int send(byte[] data) {
        OutputStream out = mOut;
        if (data == null || out == null) {
            return ErrorCode.ErrCodeCommon_E_ObjIsNull;
        }
        synchronized (mRecvBuf) {
            mRecvBuf.clear();
        }
        if (isDebug()) {
            mReadCardTimes = 0;
            printBytesArr("send", data, data.length);
        }
        try {
            out.write(data);
            out.flush();
        } catch (IOException e) {
            return ErrorCode.ErrCodeCommon_E_WriteDataFail;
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
            return ErrorCode.ErrCodeCommon_E_ObjIsNull;
        }
        long end = System.currentTimeMillis() + (method == 0 ? 0 : getRecvTimeout());
        synchronized (mRecvBuf) {
            try {
                while (mRecvBuf.position() == 0) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) {
                        return ErrorCode.ErrCodeCommon_E_ReadDataFail;
                    }
                    mRecvBuf.wait(left);
                }
            } catch (InterruptedException e) {
                // Kept for the caller, whose polling loop ends on it.
                Thread.currentThread().interrupt();
                return ErrorCode.ErrCodeCommon_E_ReadDataFail;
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

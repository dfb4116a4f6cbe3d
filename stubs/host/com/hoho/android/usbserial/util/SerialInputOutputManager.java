package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.util.Arrays;

/**
 * usb-serial replacement (stand-in for the library served only outside our registries): a thread
 * that reads the port and hands each read to the listener, until stop() or a read error.
 */
public class SerialInputOutputManager implements Runnable {
    private static final int READ_TIMEOUT = 200;

    public enum State {
        STOPPED,
        RUNNING,
        STOPPING
    }

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort mPort;
    private final Listener mListener;
    private int mReadBufferSize = 4096;
    private volatile State mState = State.STOPPED;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        mPort = port;
        mListener = listener;
    }

    public void setReadBufferSize(int bufferSize) {
        mReadBufferSize = bufferSize;
    }

    /** Starts the reading thread; does nothing unless STOPPED. */
    public synchronized void start() {
        if (mState != State.STOPPED) {
            return;
        }
        mState = State.RUNNING;
        new Thread(this, "SerialInputOutputManager").start();
    }

    /** Asks the thread to end after its current read. */
    public synchronized void stop() {
        if (mState == State.RUNNING) {
            mState = State.STOPPING;
        }
    }

    public State getState() {
        return mState;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[mReadBufferSize];
        try {
            while (mState == State.RUNNING) {
                int len = mPort.read(buffer, READ_TIMEOUT);
                if (len > 0) {
                    mListener.onNewData(Arrays.copyOf(buffer, len));
                }
            }
        } catch (Exception e) {
            if (mState == State.RUNNING) {
                mState = State.STOPPING;
                mListener.onRunError(e);
            }
        } finally {
            mState = State.STOPPED;
        }
    }
}

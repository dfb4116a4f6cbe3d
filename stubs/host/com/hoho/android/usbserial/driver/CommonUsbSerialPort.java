package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.IOException;

/**
 * usb-serial replacement (stand-in for the library served only outside our registries): the bulk
 * IN/OUT transfers shared by ports; a driver's open() sets the connection and the endpoints.
 */
public abstract class CommonUsbSerialPort implements UsbSerialPort {
    protected final UsbDevice mDevice;
    protected UsbDeviceConnection mConnection;
    protected UsbEndpoint mReadEndpoint;
    protected UsbEndpoint mWriteEndpoint;
    private int mWriteBufferSize = 16 * 1024;

    protected CommonUsbSerialPort(UsbDevice device) {
        mDevice = device;
    }

    @Override
    public boolean isOpen() {
        return mConnection != null;
    }

    /** Largest bulk OUT transfer that write() sends at once. */
    public void setWriteBufferSize(int bufferSize) {
        mWriteBufferSize = bufferSize;
    }

    @Override
    public void write(byte[] src, int timeout) throws IOException {
        if (mConnection == null) {
            throw new IOException("Port not open");
        }
        int offset = 0;
        while (offset < src.length) {
            int len = Math.min(src.length - offset, mWriteBufferSize);
            int n = mConnection.bulkTransfer(mWriteEndpoint, src, offset, len, timeout);
            if (n <= 0) {
                throw new SerialTimeoutException("Write timed out after " + offset + " of " + src.length + " bytes");
            }
            offset += n;
        }
    }

    @Override
    public int read(byte[] dest, int timeout) throws IOException {
        if (mConnection == null) {
            throw new IOException("Port not open");
        }
        long start = System.currentTimeMillis();
        int n = mConnection.bulkTransfer(mReadEndpoint, dest, dest.length, timeout);
        if (n >= 0) {
            return n;
        }
        // The transfer gives -1 both for a timeout and for a lost device; only the timeout takes its time.
        if (System.currentTimeMillis() - start < timeout / 2) {
            throw new IOException("USB read failed");
        }
        return 0;
    }
}

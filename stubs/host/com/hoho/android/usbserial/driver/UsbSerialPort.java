package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * usb-serial replacement (stand-in for the library served only outside our registries): one
 * serial port of a USB device.
 */
public interface UsbSerialPort {
    int PARITY_NONE = 0;

    boolean isOpen();

    /** Claims the port's interfaces on a connection the caller opened (and closes). */
    void open(UsbDeviceConnection connection) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    /** Writes all of src; a part not taken within timeout ms throws SerialTimeoutException. */
    void write(byte[] src, int timeout) throws IOException;

    /** One read of up to dest.length bytes: the count, 0 when none came within timeout ms. */
    int read(byte[] dest, int timeout) throws IOException;

    /** Releases the interfaces; the connection stays the caller's. */
    void close() throws IOException;
}

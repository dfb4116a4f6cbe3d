package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * usb-serial replacement (stand-in for the library served only outside our registries): a CDC ACM
 * device with one port. The port uses the CDC data interface (bulk IN + OUT) and the control
 * interface, or a single interface that holds the bulk pair.
 */
public class CdcAcmSerialDriver implements UsbSerialDriver {
    private static final int REQUEST_TYPE = 0x21; // class request to an interface, host to device
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int DTR_RTS = 0x03;
    private static final int CONTROL_TIMEOUT = 5000;

    private final UsbDevice mDevice;
    private final UsbSerialPort mPort;

    public CdcAcmSerialDriver(UsbDevice device) {
        mDevice = device;
        mPort = new CdcAcmSerialPort(device);
    }

    @Override
    public UsbDevice getDevice() {
        return mDevice;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(mPort);
    }

    class CdcAcmSerialPort extends CommonUsbSerialPort {
        private UsbInterface mControlInterface;
        private UsbInterface mDataInterface;

        CdcAcmSerialPort(UsbDevice device) {
            super(device);
        }

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (mConnection != null) {
                throw new IOException("Already open");
            }
            UsbInterface control = null, data = null;
            for (int i = 0; i < mDevice.getInterfaceCount(); i++) {
                UsbInterface intf = mDevice.getInterface(i);
                if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && control == null) {
                    control = intf;
                } else if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA && data == null) {
                    data = intf;
                }
            }
            if (data == null && mDevice.getInterfaceCount() == 1) {
                data = mDevice.getInterface(0);
            }
            if (data == null) {
                throw new IOException("No CDC data interface");
            }
            if (control == null) {
                control = data;
            }
            UsbEndpoint in = null, out = null;
            for (int i = 0; i < data.getEndpointCount(); i++) {
                UsbEndpoint ep = data.getEndpoint(i);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = in == null ? ep : in;
                } else {
                    out = out == null ? ep : out;
                }
            }
            if (in == null || out == null) {
                throw new IOException("No bulk IN/OUT endpoint pair");
            }
            if (!connection.claimInterface(control, true)
                    || (data != control && !connection.claimInterface(data, true))) {
                throw new IOException("Could not claim the interfaces");
            }
            mControlInterface = control;
            mDataInterface = data;
            mReadEndpoint = in;
            mWriteEndpoint = out;
            mConnection = connection;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // CDC line coding: stop bits 0 = 1, 1 = 1.5, 2 = 2
            byte stop = (byte) (stopBits == 1 ? 0 : stopBits == 2 ? 2 : 1);
            byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                    (byte) (baudRate >> 24), stop, (byte) parity, (byte) dataBits};
            control(SET_LINE_CODING, 0, coding);
            control(SET_CONTROL_LINE_STATE, DTR_RTS, null);
        }

        private void control(int request, int value, byte[] buf) throws IOException {
            if (mConnection == null) {
                throw new IOException("Port not open");
            }
            int len = buf == null ? 0 : buf.length;
            if (mConnection.controlTransfer(REQUEST_TYPE, request, value, mControlInterface.getId(),
                    buf, len, CONTROL_TIMEOUT) < 0) {
                throw new IOException("Control request 0x" + Integer.toHexString(request) + " failed");
            }
        }

        @Override
        public void close() throws IOException {
            if (mConnection == null) {
                return;
            }
            mConnection.releaseInterface(mControlInterface);
            if (mDataInterface != mControlInterface) {
                mConnection.releaseInterface(mDataInterface);
            }
            mConnection = null;
        }
    }
}

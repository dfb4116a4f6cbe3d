package com.calvaria.devices.idr;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in: the USB network ID-card reader (iDR212, iDR213, W211, W211-N1): the reader's MCU and a
 * network module behind one USB device shown as a CDC ACM port. Interface 0 (communication class,
 * one interrupt endpoint) is what the SDK's USB transfer drives as a HID control reader: the MCU
 * answers over the control pipe (UsbLink). Interface 1 (CDC data, a bulk pair) carries the module's
 * frames: 55 AA, a 2-byte little-endian length (payload and checksum), the payload, the XOR of all
 * before it. The host's queries carry no command byte, so the module answers each by where the flow
 * is: module status (0x01), then the platform parameters (0x09: the platform's address and port).
 * Connect (0x02) is answered, and for a link through the host followed by ready (0x0A); the host's
 * link notices are answered 0x0B when it has linked the platform and disconnected (0x05) when the
 * link is gone. After a connect of type 2 (the module links itself) queries get the connection
 * status (0x03). relay() sends reader data (0x04) up for the platform and returns the platform's
 * answer as the host relays it back; unplug() pulls the reader out.
 */
public class NetworkReader extends UsbLink.Device {
    private static final int DATA_IN = 0x82;
    private static final int DATA_OUT = 0x02;
    private static final byte MODEL = 1;
    private static final byte ONLINE = 1;
    private static final byte THROUGH_HOST = 1;
    private static final byte BY_MODULE = 2;

    public final UsbDevice device;
    private final String platformHost;
    private final int platformPort;
    private final BlockingQueue<byte[]> fromPlatform = new LinkedBlockingQueue<>();
    private boolean statusSent;
    private boolean parasSent;
    private boolean moduleLink;
    private boolean linked;

    /** Attaches the reader under its model name; the platform is at platformHost:platformPort. */
    public NetworkReader(String model, IdCardReader mcu, String platformHost, int platformPort) {
        super(UsbLink.Kind.HID_CTRL, mcu);
        this.platformHost = platformHost;
        this.platformPort = platformPort;
        int bulk = UsbConstants.USB_ENDPOINT_XFER_BULK;
        device = attach(model, kind.vid, kind.pid,
                UsbLink.intf(0, UsbConstants.USB_CLASS_COMM, new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 10)),
                UsbLink.intf(1, UsbConstants.USB_CLASS_CDC_DATA, new UsbEndpoint(DATA_IN, bulk, 64, 0),
                        new UsbEndpoint(DATA_OUT, bulk, 64, 0)));
    }

    @Override
    protected synchronized void out(int endpoint, byte[] data) {
        if (endpoint != DATA_OUT) {
            super.out(endpoint, data);
            return;
        }
        if (data.length < 5 || data[0] != 0x55 || data[1] != (byte) 0xAA || xor(data, data.length) != 0) {
            return;
        }
        byte[] p = Arrays.copyOfRange(data, 4, data.length - 1);
        if (p.length == 0) {
            query();
        } else if (p[0] == 0x02) {
            moduleLink = p[1] == BY_MODULE;
            send(new byte[]{0x02, 0, p[1]});
            if (!moduleLink) {
                send(new byte[]{0x0A, 0});
            }
        } else if (p[0] == 0x04) {
            fromPlatform.add(Arrays.copyOfRange(p, 1, p.length));
        }
    }

    private void query() {
        if (!statusSent) {
            statusSent = true;
            send(new byte[]{0x01, 0x01, MODEL, ONLINE});
        } else if (moduleLink) {
            send(new byte[]{0x03, 0, 0, BY_MODULE});
        } else if (!parasSent) {
            parasSent = true;
            byte[] host = platformHost.getBytes(StandardCharsets.US_ASCII);
            send(ByteBuffer.allocate(7 + host.length).put(new byte[]{0x09, 0, 0, THROUGH_HOST, 0,
                    (byte) platformPort, (byte) (platformPort >> 8)}).put(host).array());
        } else {
            linked = !linked;
            send(new byte[]{linked ? (byte) 0x0B : 0x05, 0});
        }
    }

    /** Sends reader data up for the platform; returns the platform's answer relayed back (null after 5 s). */
    public byte[] relay(byte[] data) throws InterruptedException {
        byte[] p = new byte[data.length + 1];
        p[0] = 0x04;
        System.arraycopy(data, 0, p, 1, data.length);
        send(p);
        return fromPlatform.poll(5, TimeUnit.SECONDS);
    }

    /** Pulls the reader out: it leaves the UsbManager and its bulk transfers fail at once. */
    public void unplug() {
        unplugged = true;
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).removeUsbDevice(device);
    }

    private void send(byte[] payload) {
        byte[] f = new byte[payload.length + 5];
        f[0] = 0x55;
        f[1] = (byte) 0xAA;
        f[2] = (byte) (payload.length + 1);
        f[3] = (byte) ((payload.length + 1) >> 8);
        System.arraycopy(payload, 0, f, 4, payload.length);
        f[f.length - 1] = xor(f, f.length - 1);
        queue(DATA_IN, f);
    }

    private static byte xor(byte[] b, int n) {
        byte x = 0;
        for (int i = 0; i < n; i++) {
            x ^= b[i];
        }
        return x;
    }
}

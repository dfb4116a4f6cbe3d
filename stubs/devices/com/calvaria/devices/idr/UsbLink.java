package com.calvaria.devices.idr;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in: the USB side of the ID-card reader stand-in, a Robolectric shadow of
 * UsbDeviceConnection (register with {@code @Config(shadows = UsbLink.class)}). attach() builds the
 * reader's USB device and adds it to the UsbManager. What the host sends goes to the reader; its
 * replies come back as IN data in 64-byte reports: on the bulk IN endpoint (USB), as a 7-byte
 * header and the rest on two endpoint pairs (OLDSAM), by GET_REPORT on the control pipe (HID
 * control), or on the interrupt IN endpoint (HID interrupt, once the reader took the USB/HID
 * switch; until then it reports over the control pipe). A read with nothing to report waits out its
 * timeout and gives -1, as the platform's transfers do. hold() lets another owner hold a device's
 * interfaces, so claims on them fail.
 */
@Implements(UsbDeviceConnection.class)
public class UsbLink extends ShadowUsbDeviceConnection {
    /** The reader kinds: vendor and product id, endpoints on interface 0 (IN 0x81, OUT 0x01, IN 0x82, OUT 0x02). */
    public enum Kind {
        USB(0x0400, 0xC35A, 2, false), OLDSAM(0x0400, 0xC35A, 4, false), HID_CTRL(0x0425, 0x8159, 1, true),
        HID_INT(0x0425, 0x8159, 2, true), OTHER(0x0483, 0x5750, 2, false);

        final int vid;
        final int pid;
        final int endpoints;
        final boolean hid;

        Kind(int vid, int pid, int endpoints, boolean hid) {
            this.vid = vid;
            this.pid = pid;
            this.endpoints = endpoints;
            this.hid = hid;
        }
    }

    /** The control pipe's key among the IN queues. */
    static final int CONTROL = 0;
    private static final int REPORT = 64;
    private static final int OLDSAM_HEADER = 7;
    private static final Map<String, Device> DEVICES = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT = new AtomicInteger(2);

    @RealObject
    private UsbDeviceConnection connection;
    private final Set<Integer> claimed = new HashSet<>();

    /** Attaches a reader of the given kind and product name; returns its USB device. */
    public static UsbDevice attach(Kind kind, String product, IdCardReader reader) {
        UsbEndpoint[] eps = new UsbEndpoint[kind.endpoints];
        for (int i = 0; i < eps.length; i++) {
            eps[i] = new UsbEndpoint((i % 2 == 0 ? UsbConstants.USB_DIR_IN : 0) | (i / 2 + 1), kind.hid
                    ? UsbConstants.USB_ENDPOINT_XFER_INT : UsbConstants.USB_ENDPOINT_XFER_BULK, REPORT, 1);
        }
        int cls = kind.hid ? UsbConstants.USB_CLASS_HID : UsbConstants.USB_CLASS_VENDOR_SPEC;
        return new Device(kind, reader).attach(product, kind.vid, kind.pid, intf(0, cls, eps));
    }

    static UsbInterface intf(int id, int cls, UsbEndpoint... eps) {
        UsbInterface intf = new UsbInterface(id, 0, "if" + id, cls, 0, 0);
        intf.setEndpoints(eps);
        return intf;
    }

    private Device device() {
        UsbDevice usb = ReflectionHelpers.getField(connection, "mDevice");
        return DEVICES.get(usb.getDeviceName());
    }

    /** Another owner holds the device's interfaces: claims on them fail from now on. */
    public static void hold(UsbDevice usb) {
        DEVICES.get(usb.getDeviceName()).held = true;
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        if (device().held) {
            return false;
        }
        synchronized (claimed) {
            claimed.add(intf.getId());
        }
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        synchronized (claimed) {
            return claimed.remove(intf.getId());
        }
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint ep, byte[] buf, int len, int timeout) {
        return bulkTransfer(ep, buf, 0, len, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint ep, byte[] buf, int off, int len, int timeout) {
        synchronized (claimed) {
            if (claimed.isEmpty() || device().unplugged) {
                return -1;
            }
        }
        if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
            return device().in(ep.getAddress(), buf, off, len, timeout);
        }
        device().out(ep.getAddress(), Arrays.copyOfRange(buf, off, off + len));
        return len;
    }

    /** HID SET_REPORT (0x21/0x09) and GET_REPORT (0xA1/0x01); other class requests (CDC line coding) are taken. */
    @Implementation
    protected int controlTransfer(int type, int request, int value, int index, byte[] buf, int len, int timeout) {
        if (type == 0xA1 && request == 0x01) {
            return device().in(CONTROL, buf, 0, len, timeout);
        }
        if (type == 0x21 && request == 0x09) {
            device().out(CONTROL, Arrays.copyOf(buf, len));
        }
        return type == 0x21 ? len : -1;
    }

    /** The device end: it takes OUT data and queues IN data for each pipe. */
    public static class Device {
        protected final Kind kind;
        protected final IdCardReader reader;
        private final Map<Integer, BlockingQueue<byte[]>> in = new ConcurrentHashMap<>();
        private volatile boolean held;
        /** Pulled out: bulk transfers fail at once. */
        protected volatile boolean unplugged;

        protected Device(Kind kind, IdCardReader reader) {
            this.kind = kind;
            this.reader = reader;
        }

        protected UsbDevice attach(String product, int vid, int pid, UsbInterface... interfaces) {
            UsbConfiguration cfg = new UsbConfiguration(1, "c", 0x80, 50);
            cfg.setInterfaces(interfaces);
            String path = "/dev/bus/usb/001/" + NEXT.getAndIncrement();
            UsbDevice usb = new UsbDevice.Builder(path, vid, pid, 0, 0, 0, "Calvaria", product, "1.0",
                    new UsbConfiguration[]{cfg}, "0001", false, false, false, false, false)
                    .build(new IUsbSerialReader.Stub() {
                        @Override
                        public String getSerial(String packageName) {
                            return "0001";
                        }
                    });
            DEVICES.put(path, this);
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class))
                    .addOrUpdateUsbDevice(usb, true);
            return usb;
        }

        /** OUT data on an endpoint (CONTROL: a SET_REPORT) reaches the reader; its reply is queued. */
        protected void out(int endpoint, byte[] data) {
            int pipe = kind == Kind.HID_CTRL || kind == Kind.HID_INT && !reader.switched ? CONTROL : 0x81;
            byte[] reply = reader.receive(data, data.length);
            int at = 0;
            if (kind == Kind.OLDSAM && reply.length > 0) {
                at = Math.min(OLDSAM_HEADER, reply.length);
                queue(pipe, Arrays.copyOf(reply, at));
                pipe = 0x82;
            }
            for (; at < reply.length; at += REPORT) {
                queue(pipe, Arrays.copyOfRange(reply, at, kind.hid ? at + REPORT : Math.min(reply.length, at + REPORT)));
            }
        }

        protected void queue(int pipe, byte[] data) {
            in.computeIfAbsent(pipe, p -> new LinkedBlockingQueue<>()).add(data);
        }

        int in(int pipe, byte[] buf, int off, int len, int timeout) {
            try {
                byte[] data = in.computeIfAbsent(pipe, p -> new LinkedBlockingQueue<>()).poll(timeout, TimeUnit.MILLISECONDS);
                if (data == null) {
                    return -1;
                }
                int n = Math.min(len, data.length);
                System.arraycopy(data, 0, buf, off, n);
                return n;
            } catch (InterruptedException e) {
                return -1;
            }
        }
    }
}

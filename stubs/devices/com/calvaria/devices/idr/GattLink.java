package com.calvaria.devices.idr;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in: the GATT side of the ID-card reader stand-in (register with
 * {@code @Config(shadows = GattLink.class)}). The reader's service has a write and a notify
 * characteristic; each write goes to the reader, and its reply comes back as notifications in
 * MTU-sized pieces. A descriptor write (turning notifications on) completes a little after
 * discovery, as on a device, and the link refuses other writes until then.
 */
@Implements(BluetoothGatt.class)
public class GattLink extends ShadowBluetoothGatt {
    static final UUID SERVICE = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
    static final UUID NOTIFY = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
    static final UUID WRITE = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    @RealObject
    private BluetoothGatt gatt;
    private IdCardReader reader;
    private BluetoothGattCharacteristic notify;
    private int mtu = 23;
    private volatile BluetoothGattDescriptor pending;

    /**
     * Lets device be reached over GATT as reader. The link comes up from another thread once the
     * thread that called connectGatt waits for it, as a real link comes up a little later. With
     * no reader, notifications cannot be enabled.
     */
    public static void serve(BluetoothDevice device, IdCardReader reader) {
        shadowOf(device).setGattConnectionInterceptor(g -> {
            GattLink link = Shadow.extract(g);
            link.reader = reader;
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            link.notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            link.notify.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(link.notify);
            service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            link.addDiscoverableService(service);
            if (reader != null) {
                link.allowCharacteristicNotification(link.notify);
            }
            Thread caller = Thread.currentThread();
            new Thread(() -> {
                while (caller.getState() != Thread.State.TIMED_WAITING && caller.isAlive()) {
                    Thread.onSpinWait();
                }
                link.notifyConnection(device.getAddress());
                BluetoothGattDescriptor d = link.pending;
                if (d != null) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                    link.pending = null;
                    link.getGattCallback().onDescriptorWrite(link.gatt, d, BluetoothGatt.GATT_SUCCESS);
                }
            }).start();
        });
    }

    @Implementation
    protected boolean requestMtu(int mtu) {
        this.mtu = mtu;
        return super.requestMtu(mtu);
    }

    @Implementation
    protected boolean writeDescriptor(BluetoothGattDescriptor d) {
        pending = d;
        return true;
    }

    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic ch) {
        return pending == null && (reader == null ? super.writeCharacteristic(ch) : deliver(ch.getValue()));
    }

    @Implementation
    protected int writeCharacteristic(BluetoothGattCharacteristic ch, byte[] value, int writeType) {
        return reader == null ? super.writeCharacteristic(ch, value, writeType)
                : deliver(value) ? BluetoothStatusCodes.SUCCESS : BluetoothStatusCodes.ERROR_UNKNOWN;
    }

    private boolean deliver(byte[] value) {
        byte[] reply = reader.receive(value, value.length);
        for (int i = 0; i < reply.length; i += mtu - 3) {
            byte[] piece = Arrays.copyOfRange(reply, i, Math.min(reply.length, i + mtu - 3));
            notify.setValue(piece);
            getGattCallback().onCharacteristicChanged(gatt, notify, piece);
        }
        return true;
    }
}

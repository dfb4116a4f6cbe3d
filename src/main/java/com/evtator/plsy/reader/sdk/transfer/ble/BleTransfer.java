/*
 * Drives a single GATT connection. open() starts connectGatt and waits on objOpenResultWait while
 * the callbacks run connect, MTU request, service discovery and notification setup, each step
 * starting the next. Any callback path that ends this chain notifies the waiting thread, and
 * open() judges success only by whether mGatt was set. After that, write() pushes one chunk to the
 * write characteristic, notification payloads are appended to byteBufAck on the callback thread,
 * and read() takes them out. mCharacteristicWrite serves as both the connected flag and the lock
 * for write() and close().
 */
package com.evtator.plsy.reader.sdk.transfer.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Wraps one BLE GATT link to the reader. open() blocks until services are found and the
 * notify descriptor is written, or 5 s pass.
 * Notifications pile up in a 4 KiB buffer that read() drains.
 */
public class BleTransfer {
    private static final String TAG = BleTransfer.class.getSimpleName();

    /**
     * Negative codes returned by open() and write(), so callers can tell them apart from a byte
     * count of zero or more.
     */
    protected static final int ERR_NO_CONNECTION = -1;
    protected static final int ERR_WRITE_FAILED = -2;
    protected static final int ERR_READ_FAILED = -3;

    /**
     * The service and the two characteristics matched by UUID in onServicesDiscovered.
     */
    private static final UUID RNT_UUID_SERVICE = UUID
            .fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
    private static final UUID RNT_UUID_NOTIFY = UUID
            .fromString("49535343-1E4D-4BD9-BA61-23C647249616");
    private static final UUID RNT_UUID_WRITE = UUID.
            fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
    /**
     * The standard Client Characteristic Configuration descriptor (0x2902), written to turn on
     * notifications at the device.
     */
    private static final UUID UUID_CLIENT_CHARACTERISTIC_DESCRIPTOR = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothManager mBleManager;
    private BluetoothGatt mGatt;
    private BluetoothAdapter mBtAdapter;
    private BluetoothGattCharacteristic mCharacteristicWrite;
    private BluetoothGattCharacteristic mCharacteristicNotify;
    private Context mContext;
    /**
     * Largest payload for one write(). The default of 20 is the default ATT MTU of 23 less the
     * 3-byte ATT header, and onMtuChanged raises it.
     */
    private int iMaxWriteSize = 20;
    /**
     * When set, disconnect cleanup runs on this handler's thread instead of the Bluetooth callback
     * thread.
     */
    private Handler mHandler;

    private BluetoothGattCallback mBtGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt,
                                            int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // Only a successful connect moves the chain forward: requesting the MTU leads to
            // onMtuChanged, which starts discovery.
            if (BluetoothProfile.STATE_CONNECTED == newState
                    && status == BluetoothGatt.GATT_SUCCESS) {
                // Asks for an MTU of 200; if it is granted, writes grow to 197 bytes.
                gatt.requestMtu(200);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // On a drop, the service cache is cleared before the client is closed, so the next
                // connection discovers services again.
                if (mHandler != null) {
                    Log.i(TAG, "- handler post msg ");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshDeviceCache(gatt);
                            if (gatt != null) {
                                gatt.close();
                            }
                        }
                    });
                } else {
                    refreshDeviceCache(gatt);
                    if (gatt != null) {
                        gatt.close();
                    }
                }

                // Wakes a waiting open() so it does not sit out the timeout.
                synchronized (objOpenResultWait) {
                    objOpenResultWait.notify();
                }

            } else {
                // Other outcomes, including connected with a non-success status, also end the wait
                // without setting mGatt.
                synchronized (objOpenResultWait) {
                    objOpenResultWait.notify();
                }
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Log.i(TAG, "- onMtuChanged " + status + " " + mtu);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The ATT write payload is the MTU less its 3-byte header, so an MTU of 200 gives
                // 197.
                iMaxWriteSize = mtu - 3;
            }
            // Discovery runs even if the MTU request failed, and the write size then stays at 20.
            gatt.discoverServices();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            boolean ret = false;
            // Set when a notify descriptor write has been started, so that onDescriptorWrite, not
            // this method, releases open().
            boolean cccWriting = false;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                List<BluetoothGattService> uuidList = gatt.getServices();
                Iterator<BluetoothGattService> itUuidLst = uuidList.iterator();
                while (itUuidLst.hasNext()) {
                    BluetoothGattService gattSvrc = itUuidLst.next();

                    if (gattSvrc.getUuid().compareTo(RNT_UUID_SERVICE) == 0) {
                        List<BluetoothGattCharacteristic> listCharacteristics = gattSvrc
                                .getCharacteristics();
                        Iterator<BluetoothGattCharacteristic> itCharacteristics = listCharacteristics
                                .iterator();
                        while (itCharacteristics.hasNext()) {
                            BluetoothGattCharacteristic characteristic = itCharacteristics
                                    .next();

                            if (characteristic.getUuid().compareTo(
                                    RNT_UUID_NOTIFY) == 0) {
                                List<BluetoothGattDescriptor> listDescriptor = characteristic
                                        .getDescriptors();
                                if (listDescriptor != null
                                        && listDescriptor.size() > 0) {
                                    // Writes enable-notification to every descriptor of the notify
                                    // characteristic; with |= the flag is true if any of the
                                    // writes started.
                                    for (BluetoothGattDescriptor item : listDescriptor) {
                                        item.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                        cccWriting |= gatt.writeDescriptor(item);
                                    }
                                } else {
                                    // Without a descriptor list, the code looks up the 0x2902
                                    // descriptor directly.
                                    BluetoothGattDescriptor descriptor = characteristic
                                            .getDescriptor(UUID_CLIENT_CHARACTERISTIC_DESCRIPTOR);
                                    if (descriptor != null) {
                                        descriptor
                                                .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                        cccWriting = gatt.writeDescriptor(descriptor);
                                    }
                                }

                                // This only makes the local stack deliver onCharacteristicChanged;
                                // the descriptor write is what asks the device to send. The
                                // characteristic is kept only if this local step succeeds.
                                boolean enableNotifyRet = gatt
                                        .setCharacteristicNotification(
                                                characteristic, true);
                                if (enableNotifyRet) {
                                    mCharacteristicNotify = characteristic;
                                }
                            } else if (characteristic.getUuid().compareTo(
                                    RNT_UUID_WRITE) == 0) {
                                mCharacteristicWrite = characteristic;
                                int type = mCharacteristicWrite.getWriteType();
                                mCharacteristicWrite.setWriteType(type);
                            }
                        }
                    }
                }

                // Both characteristics must be found before mGatt is published, and mGatt is what
                // open() checks.
                ret = ((mCharacteristicNotify != null) && (mCharacteristicWrite != null));
                if (ret) {
                    mGatt = gatt;
                }
            }

            // Notified on failure too, so open() does not wait out the full 5 s. On success with a
            // descriptor write under way, onDescriptorWrite notifies instead: the link takes no
            // other write until that one completes.
            if (!ret || !cccWriting) {
                synchronized (objOpenResultWait) {
                    objOpenResultWait.notify();
                }
            }

            super.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                      int status) {
            // Releases open() once the notify descriptor write finishes, whatever its status;
            // open() then looks only at mGatt.
            synchronized (objOpenResultWait) {
                objOpenResultWait.notify();
            }
            super.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Runs on the Bluetooth callback thread; each payload is appended under the buffer
            // lock.
            byte[] val = characteristic.getValue();
            put(val);
            super.onCharacteristicChanged(gatt, characteristic);
        }
    };

    /**
     * Monitor that open() waits on; each callback that ends the connect sequence notifies it.
     */
    private Object objOpenResultWait = new Object();
    /**
     * Stays in write mode between calls: put() appends, and read() flips, takes, then compacts
     * back.
     */
    private ByteBuffer byteBufAck = ByteBuffer.allocate(1024 * 4);

    public BleTransfer(Context context) {
        mBleManager = (BluetoothManager) context
                .getSystemService(Context.BLUETOOTH_SERVICE);
        // Turns the adapter on if it is off. enable() returns before the adapter is up, so it may
        // still be starting when open() runs.
        mBtAdapter = mBleManager.getAdapter();
        if (mBtAdapter != null && !mBtAdapter.isEnabled()) {
            mBtAdapter.enable();
        }
        mContext = context;
    }


    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    // Calls the hidden BluetoothGatt.refresh() to clear the cached GATT services.
    private boolean refreshDeviceCache(final BluetoothGatt gatt) {
        try {
            if (gatt != null) {
                // Any exception, such as the method being absent, is printed and yields false.
                final Method refresh = gatt.getClass().getMethod("refresh");
                if (refresh != null) {
                    return (Boolean) refresh.invoke(gatt);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public int open(BluetoothDevice device) {
        // Back to the 20-byte default until this link's onMtuChanged reports.
        iMaxWriteSize = 20;
        // Nothing of an earlier link counts for this one.
        mGatt = null;
        mCharacteristicWrite = null;
        mCharacteristicNotify = null;

        if (device == null) {
            return ERR_NO_CONNECTION;
        }
        int ret = 0;
        BluetoothGatt gatt;
        // From Android M the LE transport is requested explicitly for the connection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gatt = device.connectGatt(mContext, false, mBtGattCallback,
                    BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(mContext, false, mBtGattCallback);
        }

        synchronized (objOpenResultWait) {
            try {
                // Waits at most 5000 ms. A notify from the callback chain ends the wait early, and
                // an interrupt is printed and treated like a wake-up.
                objOpenResultWait.wait(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // mGatt is set only by onServicesDiscovered after both characteristics were found, so null
        // means discovery failed or did not finish in time.
        if (mGatt == null) {
            ret = ERR_WRITE_FAILED;
            // write() and close() take a set write characteristic for a link.
            mCharacteristicWrite = null;
            mCharacteristicNotify = null;
            // The disconnect callback then clears the cache and closes this gatt.
            gatt.disconnect();
        }

        return ret;
    }

    private void put(byte[] byteBuf) {
        synchronized (byteBufAck) {
            // ByteBuffer.put throws BufferOverflowException when a payload is larger than the
            // space left in the 4 KiB buffer.
            byteBufAck.put(byteBuf);
        }
    }

    /**
     * Copies up to len bytes of what has arrived into buf and returns the count, or 0 if nothing
     * has arrived; it never blocks. For example, with 30 bytes buffered and len 16 it returns 16
     * and leaves 14 for the next call.
     */
    public int read(byte[] buf, int len) {
        synchronized (byteBufAck) {
            // flip exposes the bytes from 0 to the last appended one; compact then moves unread
            // bytes to the front and restores append mode for put().
            byteBufAck.flip();
            int dataLen = byteBufAck.remaining();
            int dataRecvLen = 0;

            if (dataLen > 0) {
                int needLen = (dataLen > len) ? len : dataLen;
                byte[] buf2 = new byte[needLen];
                byteBufAck.get(buf2);
                System.arraycopy(buf2, 0, buf, 0, needLen);
                dataRecvLen = needLen;
            }
            byteBufAck.compact();

            return dataRecvLen;
        }
    }

    /**
     * Sends cmdLen bytes from outData as one characteristic write and returns cmdLen once the
     * stack accepts it; callers keep each chunk within getMaxWriteLenOnce().
     */
    public int write(byte[] outData, int cmdLen) {
        // Read once into a local so the lock object cannot become null between the check and the
        // synchronized block; inside the lock the field is checked again in case close() ran
        // first.
        BluetoothGattCharacteristic characteristicWrite = mCharacteristicWrite;
        if (characteristicWrite == null) {
            return ERR_NO_CONNECTION;
        }

        synchronized (characteristicWrite) {
            if (mCharacteristicWrite == null) {
                return ERR_NO_CONNECTION;
            }

            // Discards unread notification bytes before the new command goes out.
            byteBufAck.clear();

            byte[] buf = new byte[cmdLen];
            System.arraycopy(outData, 0, buf, 0, cmdLen);

            mCharacteristicWrite.setValue(buf);
            // false means the stack did not accept the write, for example while another GATT
            // operation is pending; true does not mean the device has received it.
            if (!mGatt.writeCharacteristic(mCharacteristicWrite)) {
                return ERR_WRITE_FAILED;
            }
        }
        return cmdLen;
    }

    /**
     * Does nothing when no link is set up. Otherwise it disconnects, and the disconnect callback
     * closes the gatt; the cleared fields make later write() calls return ERR_NO_CONNECTION.
     */
    public void close() {
        BluetoothGattCharacteristic characteristicWrite = mCharacteristicWrite;
        if (characteristicWrite == null) {
            return;
        }

        synchronized (characteristicWrite) {
            if (mCharacteristicWrite == null) {
                return;
            }

            mGatt.disconnect();
            mGatt = null;
            mCharacteristicWrite = null;
            mCharacteristicNotify = null;
        }
    }

    /**
     * The size used to split sends: 20 until the MTU exchange succeeds, then the MTU minus 3.
     */
    public int getMaxWriteLenOnce() {
        return iMaxWriteSize;
    }

    /**
     * Logs buf as uppercase hex, two digits per byte.
     */
    private void print(String tag, byte[] buf) {
        int len = buf.length;

        String pre = "";

        for (int i = 0; i < len; i++) {
            pre += String.format("%02X", buf[i]);
        }

        Log.i(TAG, tag + " " + pre);
    }
}

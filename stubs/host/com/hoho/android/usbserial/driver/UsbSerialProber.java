package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * usb-serial replacement (stand-in for the library served only outside our registries): finds the
 * attached devices that a ProbeTable names and gives each its driver.
 */
public class UsbSerialProber {
    private final ProbeTable mTable;

    public UsbSerialProber(ProbeTable table) {
        mTable = table;
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager manager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : manager.getDeviceList().values()) {
            Class<? extends UsbSerialDriver> cls = mTable.findDriver(device.getVendorId(), device.getProductId());
            if (cls == null) {
                continue;
            }
            try {
                drivers.add(cls.getConstructor(UsbDevice.class).newInstance(device));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("No driver for " + device.getDeviceName(), e);
            }
        }
        return drivers;
    }
}

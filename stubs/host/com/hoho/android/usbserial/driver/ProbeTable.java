package com.hoho.android.usbserial.driver;

import java.util.HashMap;
import java.util.Map;

/**
 * usb-serial replacement (stand-in for the library served only outside our registries): which
 * driver serves which vendor/product id.
 */
public class ProbeTable {
    private final Map<Integer, Class<? extends UsbSerialDriver>> mDrivers = new HashMap<>();

    public ProbeTable addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass) {
        mDrivers.put(vendorId << 16 | productId, driverClass);
        return this;
    }

    Class<? extends UsbSerialDriver> findDriver(int vendorId, int productId) {
        return mDrivers.get(vendorId << 16 | productId);
    }
}

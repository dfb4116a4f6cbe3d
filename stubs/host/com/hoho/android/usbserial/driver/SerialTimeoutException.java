package com.hoho.android.usbserial.driver;

import java.io.IOException;

/**
 * usb-serial replacement (stand-in for the library served only outside our registries): a write
 * the device did not take in time.
 */
public class SerialTimeoutException extends IOException {
    public SerialTimeoutException(String message) {
        super(message);
    }
}

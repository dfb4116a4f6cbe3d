package com.dk.uartnfc.Exception;

/**
 * The reader did not answer in time (or its port is not open).
 */
public class DeviceNoResponseException extends Exception {
    public DeviceNoResponseException(String message) {
        super(message);
    }
}

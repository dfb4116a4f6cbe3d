/*
 * Wraps a BTReader: the constructor passes the reader's frame to setFrame, and opening and closing
 * the port go straight to the reader.
 */
package com.evtator.plsy.reader.sdk.bt;

import android.bluetooth.BluetoothDevice;

import com.evtator.plsy.reader.sdk.common.CommonImpl;

/**
 * 经典蓝牙（RFCOMM SPP）读卡器
 */
public class BTImpl extends CommonImpl {
    private BTReader mReader;

    public BTImpl() {
        mReader = new BTReader();
        this.setFrame(mReader.getFrame());
    }

    /**
     * Returns the frame's open error, or checkAuth's result once the link is open.
     */
    public int SDT_OpenPort(BluetoothDevice device) {
        return mReader.openDevice(device);
    }

    public int SDT_ClosePort() {
        return mReader.closeDevice();
    }
}

package com.evtator.plsy.reader.sdk.bt;

import android.bluetooth.BluetoothDevice;

import com.evtator.plsy.reader.sdk.common.CommonReader;
import com.evtator.plsy.reader.sdk.frame.bt.BTFrameImpl;

public class BTReader extends CommonReader {

    public BTReader() {
        mFrame = new BTFrameImpl();
    }

    /**
     * Authorised as BleReader's readers are: by the MCU version, or by the SAM id for nameless and
     * IDR230 readers.
     */
    public int openDevice(BluetoothDevice device) {
        int ret = mFrame.open(device);
        if (ret < 0) {
            return ret;
        }
        String name = device.getName();
        return checkAuth(name != null && !name.toUpperCase().startsWith("IDR230"));
    }

    public int closeDevice() {
        return mFrame.close();
    }
}

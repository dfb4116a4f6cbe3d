/*
 * Exposes a Bluetooth reader through SDT_ and RTN_ style calls by handing each one to a BleReader.
 * The reader's frame object is also passed to CommonImpl at construction. The PSAM slot chosen in
 * RTN_PSAMCard_ATRS is remembered, so later command and power-off calls address the same card.
 */
package com.evtator.plsy.reader.sdk.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import com.evtator.plsy.reader.sdk.common.CommonImpl;

import java.util.Arrays;

public class BleImpl extends CommonImpl {
    private final static String TAG = "BleImpl";
    private BleReader mReader;
    /**
     * Starts at slot 1, so send and power-off calls made before any ATR call go to slot 1.
     */
    private byte mPsamCardId = 1;

    public BleImpl(Context context) {
        mReader = new BleReader(context);
        this.setFrame(mReader.getFrame());
    }

    public int SDT_OpenPort(BluetoothDevice device){
        return mReader.openDevice(device);
    }

    public int SDT_OpenPort(BluetoothDevice device, Handler handler){
        return mReader.openDevice(device, handler);
    }

    public int SDT_ClosePort(){
        return mReader.closeDevice();
    }

    public int RTN_PSAMCard_ATRS(byte psamIdx, byte Vsam, byte FiDi, byte[] atr){
        mPsamCardId = psamIdx;
        return mReader.PSAMReadATR(psamIdx, Vsam, FiDi, atr);
    }

    public int RTN_PSAMCard_SendCmd(byte[] cmd,int length,byte[] info,int timeout){
        // Arrays.copyOf sends only the first length bytes of cmd, and pads with zeros if length
        // exceeds cmd.length.
        return mReader.PSAMSendCMD(mPsamCardId, Arrays.copyOf(cmd, length), info);
    }

    public int RTN_PSAMCard_PowerOff(){
        return mReader.PSAMPowerOff(mPsamCardId);
    }

    public int RTN_GetBatteryLevel() { return mReader.getBatteryLevel();}
}

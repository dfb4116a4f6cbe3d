/*
 * Pairs the shared frame encoding and decoding with a Bluetooth LE transport built from the
 * Android context, and passes a Handler to that transport. All framing logic is inherited.
 */
package com.evtator.plsy.reader.sdk.frame.ble;

import android.content.Context;
import android.os.Handler;

import com.evtator.plsy.reader.sdk.frame.common.CommonFrameImpl;
import com.evtator.plsy.reader.sdk.transfer.ble.BleTransferImpl;

public class BleFrameImpl extends CommonFrameImpl {
    private static final String TAG = "BleFrameImpl";

    public BleFrameImpl(Context context) {
        super();
        mTrans = new BleTransferImpl(context);
    }

    public void setHandler(Handler handler) {
        ((BleTransferImpl) mTrans).setHandler(handler);
    }
}

/*
 * Frame layer over a classic Bluetooth RFCOMM transfer, set as mTrans once the base constructor
 * has run.
 */
package com.evtator.plsy.reader.sdk.frame.bt;

import com.evtator.plsy.reader.sdk.frame.common.CommonFrameImpl;
import com.evtator.plsy.reader.sdk.transfer.bt.BTTransferImpl;

public class BTFrameImpl extends CommonFrameImpl {

    public BTFrameImpl() {
        super();
        mTrans = new BTTransferImpl();
    }
}

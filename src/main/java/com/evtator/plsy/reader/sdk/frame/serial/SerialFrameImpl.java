/*
 * Frame layer whose transfer is SerialTransferImpl, a tty or local socket stream, set as mTrans
 * after the base constructor.
 */
package com.evtator.plsy.reader.sdk.frame.serial;

import com.evtator.plsy.reader.sdk.frame.common.CommonFrameImpl;
import com.evtator.plsy.reader.sdk.transfer.serial.SerialTransferImpl;

public class SerialFrameImpl extends CommonFrameImpl {

    public SerialFrameImpl() {
        super();
        mTrans = new SerialTransferImpl();
    }
}

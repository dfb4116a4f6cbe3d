/*
 * Frame layer over USBTransferImpl, built like the Bluetooth and serial frames except that it also
 * switches on setUseReportSizeWhenRecv before any use.
 */
package com.evtator.plsy.reader.sdk.frame.usb;

import com.evtator.plsy.reader.sdk.frame.common.CommonFrameImpl;
import com.evtator.plsy.reader.sdk.transfer.usb.USBTransferImpl;

/**
 * USB帧层：经USBTransferImpl收发，每次接收一个完整的64字节报告
 */
public class USBFrameImpl extends CommonFrameImpl {
	private static final String TAG = "USBFrameImpl";

	public USBFrameImpl() {
		super();
		mTrans = new USBTransferImpl();
		// USBTransferImpl.recv拒绝小于一个报告的缓存(-12)
		setUseReportSizeWhenRecv(true);
	}
}

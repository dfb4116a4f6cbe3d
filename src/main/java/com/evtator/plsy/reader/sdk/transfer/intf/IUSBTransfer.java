/*
 * Adds getting and setting the USB reader type to the transfer contract.
 */
package com.evtator.plsy.reader.sdk.transfer.intf;

import com.evtator.plsy.reader.sdk.transfer.usb.ReaderType;

/**
 * USB传输层接口：读卡器类型
 */
public interface IUSBTransfer extends ITransfer {
	public void setTempReaderType(ReaderType readerType);
	public ReaderType getReaderType();
}

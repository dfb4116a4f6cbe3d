/*
 * Names five USB reader kinds; the constants carry no data or behaviour.
 */
package com.evtator.plsy.reader.sdk.transfer.usb;

/**
 * USB读卡器类型。名称含"USB"的是批量传输读卡器，HID_CTRL走控制管道，HID_INT走中断端点
 */
public enum ReaderType {
	UNKNOWN,
	USB,
	USB_OLDSAM,
	HID_CTRL,
	HID_INT
}

/*
 * Transport contract a frame layer drives: an open overload for each link kind (Bluetooth device,
 * USB device, name plus integer), then send and recv of raw bytes, plus debug and receive-timeout
 * setters.
 */
package com.evtator.plsy.reader.sdk.transfer.intf;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * 传输层接口：打开、关闭设备，收发字节
 */
public interface ITransfer {
	public boolean isDebug();
	public void setDebug(boolean isDebug);
	public void setTempRecvTimeout(int tmp_ms);
	public int open(BluetoothDevice dev);
	public int open(UsbManager usbmgr, UsbDevice dev);
	public int open(String name, int param);
	public int close();
	public int send(byte[] data);
	public int recv(byte[] data);
	public int recv(byte[] data, int method);
}

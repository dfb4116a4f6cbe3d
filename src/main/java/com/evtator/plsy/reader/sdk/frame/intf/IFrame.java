/*
 * Defines the framing layer a reader drives: open a link over Bluetooth, USB or a named port at a
 * baud rate, send and receive byte frames in three formats, A, B and C, then close it.
 */
package com.evtator.plsy.reader.sdk.frame.intf;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.evtator.plsy.reader.sdk.transfer.intf.ITransfer;

public interface IFrame 
{
	public int open(BluetoothDevice BTDevice);
	public int open(UsbManager manager, UsbDevice device);
	/**
	 * SerialReader opens through this form, and in one mode it passes a local socket path with
	 * baud rate 0.
	 */
	public int open(String strPortName,int nBaudRate);
	public int close();
	/**
	 * 表明要调用的接口是哪一个(A类)
	 * @param sendBuf
	 */
	abstract public int typeASendFrame(byte[] sendBuf);
    abstract public int typeASendFrame(byte[] sendBuf,boolean has_len_header);
    abstract public int typeBSendFrame(byte[] sendBuf);
    abstract public int typeCSendFrame(byte[] sendBuf);
	abstract public int typeARecvFrame(byte[] recvBuf);
	abstract public int typeBRecvFrame(byte[] recvBuf,boolean verify);
	abstract public int typeBRecvFrame(byte[] recvBuf);
	abstract public int typeCRecvFrame(byte[] recvBuf);
	abstract public boolean isDebug();
    abstract public void setDebug(boolean enable);
    abstract public ITransfer getTrans();
    abstract public int setReadPackInterval(int interval);
}

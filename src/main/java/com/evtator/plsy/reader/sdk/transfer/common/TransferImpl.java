package com.evtator.plsy.reader.sdk.transfer.common;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.evtator.plsy.reader.sdk.common.ErrorCode;
import com.evtator.plsy.reader.sdk.common.ReaderLog;
import com.evtator.plsy.reader.sdk.transfer.intf.ITransfer;

/**
 * 传输层默认实现类，所有实现传输层接口的类必须直接或者间接继承此类
 *
 */
public class TransferImpl implements ITransfer {

	/**
	 * Tag for the debug log lines written by this class.
	 */
	private static final String TAG = "TransferImpl";
	
	/**通讯超时时间*/
	public int DEF_RECV_TIMEOUT = 5000;
	/**发送超时时间*/
	public int mSendTimeout = DEF_RECV_TIMEOUT;
	/**接收超时时间*/
	public int mRecvTimeout = DEF_RECV_TIMEOUT;
	/**临时通讯超时时间*/
	private int mTmpRecvTimeout = 0;
	/**是否是调试模式*/
	private boolean isDebug = false;
	/**
	 * Sequence number that printBytesArr puts in front of each line. It only advances while debug
	 * is on. USBTransferImpl.send resets it to 0, so a reply is numbered after its command.
	 */
	public long mReadCardTimes = 0;
	

	/**
	 * 打印有读卡次数序号的byte数组
	 *
	 * @param tittle 打印数组前打印tittle字符串
	 * @param data 要打印的byte数组
	 * @param len 要打印的字节数
	 */
	public void printBytesArr(String tittle, byte[] data, int len) {
		// Nothing is formatted unless debug is on. When it is, data must hold at least len bytes
		// or the loop throws.
		if(isDebug) {
			
			// Post-increment, so the first line after a reset is numbered 0.
			String retStr = mReadCardTimes++ + " " + tittle + "(" + len + ") : ";
			for (int i = 0; i < len; i++) {
				retStr += String.format("%02x", data[i]);
			}
			Log.e(TAG, retStr);
		}
	}
	
	/**
	 * 打印byte数组
	 *
	 * @param tittle 打印数组前打印tittle字符串
	 * @param data 要打印的byte数组
	 * @param len 要打印的字节数
	 */
	public void printBytes(String tittle, byte[] data, int len) {
		if(isDebug) {
			
			String retStr = tittle + "(" + len + ") : ";
			for (int i = 0; i < len; i++) {
				retStr += String.format("%02x", data[i]);
			}
			Log.e(TAG, retStr);
		}
	}
	
	
	
	/**
	 * 是否是debug模式
	 * 
	 * @return true:是debug模式 false：非debug模式
	 */
	@Override
	public boolean isDebug() {
		return isDebug;
	}
	
	/**
	 * 设置为debug模式，在此模式下，收发的数据会打印到日志 默认是非debug模式
	 *
	 * @param isDebug true:设置为debug模式，false：非debug模式
	 */
	@Override
	public void setDebug(boolean isDebug) {
		this.isDebug = isDebug;
	}

	/**
	 * 写日志
	 *
	 * @param logStr 日志内容
	 */
	public void writeLog(String logStr) {
		// Only in debug mode is the text passed to the shared ReaderLog instance.
		if (isDebug()) {
			ReaderLog.getInstance().writeLog(logStr);
		}
	}
	

	/**设置临时通讯超时时间*/
	@Override
	public void setTempRecvTimeout(int tmp_ms) {
		// Holds until set again; 0 goes back to mRecvTimeout.
		mTmpRecvTimeout = tmp_ms;
	}
	
	/**获取通讯超时时间*/
	public int getRecvTimeout() {
        return mTmpRecvTimeout > 0 ? mTmpRecvTimeout : mRecvTimeout;
	}
	
	/**
	 * 打开蓝牙设备
	 *
	 * @param dev 蓝牙设备
	 * @return 0：成功 负值：失败 
	 */
	@Override
	public int open(BluetoothDevice dev) {
		// The base class returns ErrCodeCommon_E_NotSupported from every open, close, send and
		// recv. A subclass overrides only the operations its medium supports and keeps it for the rest.
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}
	
	/**
	 * 打开设备，设备可为USB设备
	 *
	 * @param usbmgr USBManager
	 * @param dev USB设备
	 * @return 0：成功 负值：失败 
	 */
	@Override
	public int open(UsbManager usbmgr, UsbDevice dev) {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}
	
	/**
	 * 打开网络连接
	 *
	 * @param ip ip地址
	 * @param port 端口号
	 * @return 0：成功 负值：失败 
	 */
	@Override
	public int open(String ip, int port) {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}
	
	/**
	 * 关闭打开的设备
	 *
	 * @return 0：成功 负值：失败 
	 */
	@Override
	public int close() {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}
	
	/**
	 * 发送byte类型的数据到打开的设备
	 *
	 * @param data 要发送到设备上的数据
	 * @return >0：发送成功的字节数  负值：失败 
	 */
	@Override
	public int send(byte[] data) {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}
	
	/**
	 * 从打开的设备获取byte类型的数据
	 *
	 * @param data 从设备上读取的数据
	 * @return >0：读取成功的字节数  负值：失败 
	 */
	@Override
	public int recv(byte[] data) {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}
	

	/**
	 * 从设备获取数据
	 *
	 * @param data 从设备上读取的数据
	 * @param method 接收方式，由子类定义
	 * @return >0：读取成功的字节数  负值：失败
	 */
	@Override
	public int recv(byte[] data, int method) {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}

}

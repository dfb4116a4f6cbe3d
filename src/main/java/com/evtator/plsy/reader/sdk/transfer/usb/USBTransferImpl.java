/*
 * Moves command frames between the reader SDK and a USB card reader over Android's USB host API.
 * open picks one of four reader types from the device's vendor and product IDs and the endpoint
 * count of interface 0, claims that interface and keeps the connection. send and recv then pass
 * data through sendFrame and recvFrame, which choose bulk or control transfers and endpoint
 * indices by that type. A temporary reader type that is not UNKNOWN overrides the detected type
 * for every frame until it is set back. open must succeed before any transfer, and close clears
 * the connection and interface so later frames return ErrCodeCommon_E_ObjIsNull.
 */
package com.evtator.plsy.reader.sdk.transfer.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.util.Log;

import com.evtator.plsy.reader.sdk.common.ErrorCode;
import com.evtator.plsy.reader.sdk.transfer.common.TransferImpl;
import com.evtator.plsy.reader.sdk.transfer.intf.IUSBTransfer;

/**
 * 实现USB传输接口
 * 
 * 
 */
public class USBTransferImpl extends TransferImpl implements IUSBTransfer {

	private static final String TAG = "USBTransferImpl";

	/** USB HID Report包大小 */
	private final int REPORT_SIZE = 64;

	/** 默认的USB设备VID */
	private final int USB_VID = 0x0400;
	/** 默认的USB设备PID */
	private final int USB_PID = 0xC35A;
	/** 默认的HID设备VID */
	private final int HID_VID = 0x0425;
	/** 默认的HID设备PID */
	private final int HID_PID = 0x8159;

	/** 默认的接口超时时间 */
	private final int DEF_INT_TIMEOUT = 1000;
	/** 默认的控制管道超时时间 */
	private final int DEF_CTRL_TIMEOUT = 2000;

	/** 发送超时时间 */
	private int mSendTimeout = DEF_INT_TIMEOUT;
	private UsbDeviceConnection mConnection;
	private UsbInterface mInterface;
	/**
	 * Set by open; if the IDs match but the endpoint count fits no case, it keeps its earlier
	 * value (UNKNOWN on a fresh instance), and then sendFrame and recvFrame take their default
	 * branch and return 0.
	 */
	private ReaderType mReaderType = ReaderType.UNKNOWN;
	/** 临时读卡器类型，优先启用 */
	private ReaderType mTmpReaderType = ReaderType.UNKNOWN;

	/** 通讯失败时的重试次数 */
	private final int RETRY_READ_TIMES = 1;

	/**
	 * 打开设备，设备可为USB设备
	 *
	 * @param usbmgr
	 *            USBManager
	 * @param dev
	 *            USB设备
	 * @return 0：成功 负值：失败
	 */
	@Override
	public int open(UsbManager usbmgr, UsbDevice dev) {
		if (usbmgr == null || dev == null) {
			Log.e(TAG, "UsbManager(" + usbmgr + "), \r\nUsbDevice(" + dev + ")");
			return ErrorCode.ErrCodeCommon_E_ObjIsNull;
		}

		int count = dev.getInterfaceCount();
		if (count <= 0) {
			Log.e(TAG, "GetInterfaceCount error, count:" + count);
			return ErrorCode.ErrCodeUSB_E_UNWANTED_INTERFACE_COUNT;
		} else {
			// Only interface 0 is examined and claimed; its endpoint count tells the reader
			// variants apart below.
			mInterface = dev.getInterface(0);

			int vid = dev.getVendorId();
			int pid = dev.getProductId();
			int epCnt = mInterface.getEndpointCount();
			if (vid == USB_VID && pid == USB_PID) {
				if (epCnt == 2) {
					mReaderType = ReaderType.USB;
				} else if (epCnt == 4) {
					mReaderType = ReaderType.USB_OLDSAM;
				}
			} else if (vid == HID_VID && pid == HID_PID) {
				if (epCnt == 1) {
					mReaderType = ReaderType.HID_CTRL;
					// Only the control-pipe variant changes mRecvTimeout, from the inherited 5000
					// ms to 2000 ms, and the new value stays on this instance after close.
					mRecvTimeout = DEF_CTRL_TIMEOUT;
				} else if (epCnt == 2) {
					mReaderType = ReaderType.HID_INT;
				}
			} else {
				// An unmatched VID/PID returns before openDevice, so nothing is open or claimed
				// and nothing needs closing.
				mInterface = null;
				return ErrorCode.ErrCodeUSB_E_VID_PID_NOT_MATCH;
			}

			UsbDeviceConnection connection = usbmgr.openDevice(dev);

			// Passing true forces the claim, detaching a kernel driver bound to the interface if
			// needed.
			if (connection != null && connection.claimInterface(mInterface, true)) {

				if (isDebug()) {
					Log.d(TAG, "open SUCCESS:mReaderType is " + mReaderType.toString());
				}

				mConnection = connection;

				// On success, returns 1 when the type's string contains "USB" (USB, USB_OLDSAM)
				// and 0 for HID_CTRL and HID_INT.
				return mReaderType.toString().contains("USB") ? 1 : 0;
			}

			if (isDebug()) {
				Log.e(TAG, "open FAIL");
			}

			// The device opened but the claim failed, so its connection is closed before the
			// fields are cleared.
			if (connection != null) {
				connection.close();
			}

		}
		// Without a connection the interface is cleared too, so sendFrame and recvFrame refuse (-1).
		mInterface = null;
		mConnection = null;

		return ErrorCode.ErrCodeCommon_E_OPEN_FAIL;
	}

	/**
	 * 关闭打开的设备
	 *
	 * @return 0：成功 负值：失败
	 */
	@Override
	public int close() {
		if (mConnection != null) {
			// Releases the interface before closing the connection; close returns 0 even when
			// nothing was open.
			mConnection.releaseInterface(mInterface);
			mConnection.close();
			mInterface = null;
			mConnection = null;
		}

		return 0;
	}

	/**
	 * 给USB设备发送一帧数据
	 * 
	 * @param buffer
	 *            数据
	 * @param isHeader
	 *            是否是指令头
	 * @return >0：发送成功的字节数 负值：失败
	 */
	private synchronized int sendFrame(byte[] buffer, boolean isHeader) {
		if (mInterface == null) {
			return ErrorCode.ErrCodeCommon_E_ObjIsNull;
		}

		if (buffer == null) {
			return ErrorCode.ErrCodeCommon_E_ObjIsNull;
		}

		int ret = 0;

		// The temporary type, set through setTempReaderType, takes precedence over the detected
		// type whenever it is not UNKNOWN.
		ReaderType tmpType = mReaderType;

		if (!mTmpReaderType.equals(ReaderType.UNKNOWN)) {
			tmpType = mTmpReaderType;
		}

		String method = "";

		printBytes("toSend", buffer, buffer.length);

		switch (tmpType) {
		case USB:
			UsbEndpoint epOut = mInterface.getEndpoint(1);
			method = "bulkTransfer";
			// Uses endpoint index 1 for output. mSendTimeout here is this class's private 1000 ms
			// field, which hides the inherited public one.
			ret = mConnection.bulkTransfer(epOut, buffer, buffer.length, mSendTimeout);
			break;
		case USB_OLDSAM:
			// The old SAM variant writes its 7-byte header through endpoint 1 and the remaining
			// bytes through endpoint 3.
			epOut = mInterface.getEndpoint(isHeader ? 1 : 3);
			method = "bulkTransfer";
			ret = mConnection.bulkTransfer(epOut, buffer, buffer.length, mSendTimeout);
			break;
		case HID_CTRL:
			method = "controlTransfer";
			// The control-pipe variant writes the whole frame as a class request on the default
			// control endpoint instead of a bulk endpoint.
			ret = mConnection.controlTransfer(0x21, 0x09, 0x200, 0x0000, buffer, buffer.length, mSendTimeout);
			break;
		case HID_INT:
			epOut = mInterface.getEndpoint(1);
			method = "bulkTransfer";
			ret = mConnection.bulkTransfer(epOut, buffer, buffer.length, mSendTimeout);
			break;

		default:
			break;

		}

		// Every negative transfer result becomes ErrCodeCommon_E_WriteDataFail; a 0 from the
		// default branch is returned unchanged.
		if (ret < 0) {
			ret = ErrorCode.ErrCodeCommon_E_WriteDataFail;

			if (isDebug()) {
				Log.e(TAG, "sendFrame call " + method + " ret=" + ret);
			}
		}

		return ret;
	}

	/**
	 * 从USB设备读取一帧数据
	 * 
	 * @param buffer
	 *            数据
	 * @param isHeader
	 *            是否是指令头
	 * @return >0：读取成功的字节数 负值：失败
	 */
	private synchronized int recvFrame(byte[] buffer, boolean isHeader) {
		if (mInterface == null) {
			return ErrorCode.ErrCodeCommon_E_ObjIsNull;
		}

		int ret = 0;

		ReaderType tmpType = mReaderType;
		String method = "";

		if (!mTmpReaderType.equals(ReaderType.UNKNOWN)) {
			tmpType = mTmpReaderType;
		}

		// Resolved for each frame, so a temporary receive timeout above 0 replaces mRecvTimeout
		// for every read while it is set.
		int recvTimeout = getRecvTimeout();

		switch (tmpType) {

		case USB:
			UsbEndpoint epIn = mInterface.getEndpoint(0);
			method = "bulkTransfer";
			ret = mConnection.bulkTransfer(epIn, buffer, buffer.length, recvTimeout);
			break;
		case USB_OLDSAM:
			// The header read uses endpoint 0 and the body read endpoint 2, matching sendFrame's 1
			// and 3.
			epIn = mInterface.getEndpoint(isHeader ? 0 : 2);
			method = "bulkTransfer";
			ret = mConnection.bulkTransfer(epIn, buffer, buffer.length, recvTimeout);
			break;
		case HID_CTRL:
			if (isHeader) {
				// Waits 1 ms before a header read on the control pipe.
				SystemClock.sleep(1);
			}
			method = "controlTransfer";
			ret = mConnection.controlTransfer(0xA1, 0x01, 0x100, 0x0000, buffer, buffer.length, recvTimeout);

			break;
		case HID_INT:
			epIn = mInterface.getEndpoint(0);
			method = "bulkTransfer";
			ret = mConnection.bulkTransfer(epIn, buffer, buffer.length, recvTimeout);
			break;

		default:
			break;
		}

		if (ret < 0) {

			if (isDebug()) {
				Log.e(TAG, "recvFrame call " + method + " ret=" + ret + ",retry_times=" + RETRY_READ_TIMES);
			}

			// A raw -3 maps to -18 and any other negative result to -3, so callers can tell the
			// two apart; for example, a raw -1 becomes -3.
			if (ret == -3) {
				ret = -18;
			} else {
				ret = -3;
			}
		}

		return ret;

	}

	/**
	 * 清除数据
	 *
	 */
	private int clear() {
		int count = 0, ret;
		long start = SystemClock.uptimeMillis();

		byte[] tmp = new byte[REPORT_SIZE];
		int timeout = mRecvTimeout;
		// Lowers mRecvTimeout to 10 ms so each drain read returns soon once nothing is pending,
		// then restores it; a temporary timeout above 0 still wins through getRecvTimeout.
		mRecvTimeout = 10;
		while (true) {
			// Reads 64-byte frames until a read returns 0 or a negative code, and sums the bytes
			// only for the log.
			ret = recv(tmp, 0);
			if (ret <= 0) {
				if (count > 0) {
					Log.d(TAG, "clear read " + count + "bytes");
				}
				break;
			}
			count += ret;
		}

		mRecvTimeout = timeout;

		Log.d(TAG, "clear used " + (SystemClock.uptimeMillis() - start) + "ms");

		return 0;
	}

	/**
	 * 发送数据
	 *
	 * @param data
	 *            要发送的数据
	 * @return >0：发送成功的字节数 负值：失败
	 */
	@Override
	public int send(byte[] data) {
		// Data longer than one 64-byte frame is refused, because nothing here splits it.
		if (data.length > REPORT_SIZE) {
			return ErrorCode.ErrCodeCommon_E_InBufferTooLong;
		}

		int dataOff = 0;

		if (ReaderType.USB_OLDSAM.compareTo(mReaderType) == 0) {
			// 老款带SAM卡读写器：先把前7字节作为指令头发送，再发送其余数据
			byte[] tmpArr = new byte[7];
			// For USB_OLDSAM, data must hold at least 7 bytes, or arraycopy throws.
			System.arraycopy(data, 0, tmpArr, 0, 7);

			int tmpRet = sendFrame(tmpArr, true);
			// A short header write returns its count (0 to 6) or its error code, and the body is
			// not sent.
			if (tmpRet < 7) {
				return tmpRet;
			}

			dataOff = 7;
		}

		byte[] frame = new byte[data.length - dataOff];
		System.arraycopy(data, dataOff, frame, 0, frame.length);

		int ret;

		ret = sendFrame(frame, false);

		if (ret < 0) {
			return ret;
		}

		// Adds the header length back so the caller sees the full count, e.g. 20 bytes go out as 7
		// plus 13 and 20 is returned.
		ret += dataOff;

		// Resets the log sequence so this send prints as 0 and the recv frames after it as 1, 2
		// and so on.
		mReadCardTimes = 0;
		printBytesArr("send", data, ret);

		return ret;
	}

	/**
	 * 接收数据
	 *
	 * @param data
	 *            接收的数据
	 * @param method
	 *            大于0时按指令头接收
	 * @return >0：读取成功的字节数 负值：失败
	 */
	@Override
	public int recv(byte[] data, int method) {
		// Data must hold at least 64 bytes, even for a short reply.
		if (data.length < REPORT_SIZE) {
			return ErrorCode.ErrCodeCommon_E_InBufferTooShort;
		}

		boolean isHeader = method > 0;
		int recvLen = 0;
		if (isHeader) {
			// Header reads go through a scratch buffer, so only the received bytes are copied into
			// data and the rest stays untouched; on failure data is not changed.
			byte[] tmpArr = new byte[data.length];
			int tmpRet = recvFrame(tmpArr, true);
			recvLen = tmpRet;
			if (tmpRet > 0) {
				System.arraycopy(tmpArr, 0, data, 0, tmpRet);
			}
		} else {
			recvLen = recvFrame(data, false);
		}

		if (recvLen > 0) {
			printBytesArr("recv", data, recvLen);
		}

		return recvLen;
	}

	/**
	 * 接收数据
	 *
	 * @param data
	 *            接收的数据
	 * @return >0：读取成功的字节数 负值：失败
	 */
	@Override
	public int recv(byte[] data) {
		return recv(data, 0);
	}

	/**
	 * 设置临时读卡器类型
	 * 
	 * @param readerType
	 *            临时使用的读卡器类型
	 */
	@Override
	public void setTempReaderType(ReaderType readerType) {
		// Stays in force until it is set back to UNKNOWN; USBReader.typeASwitchUSBHID sets it and
		// clears it around a single exchange.
		mTmpReaderType = readerType;
	}

	/**
	 * 获取读卡器类型
	 *
	 * @return 读卡器类型
	 */
	@Override
	public ReaderType getReaderType() {
		return mReaderType;
	}

}

/*
 * Wraps a USB card reader behind command-level calls, building fixed-layout request buffers and
 * parsing replies through a USBFrameImpl. openDevice opens the frame and, for an HID_INT reader,
 * sends the switch command using the control-pipe type before running the inherited authorization
 * check. Each command method sends one frame with typeASendFrame and reads one reply with
 * typeARecvFrame, returning at once any negative code from either. typeAReadSV, smartLockOpen and
 * smartLockGetIMEI then map the reply's leading bytes to 0 or an error code. typeASwitchUSBHID
 * sets the transfer's temporary reader type for exactly one exchange and clears it on every path
 * once the send has run.
 */
package com.evtator.plsy.reader.sdk.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import com.evtator.plsy.device.sdk.DeviceInfo;
import com.evtator.plsy.device.sdk.DeviceModel;
import com.evtator.plsy.device.serialcomm.AckCodeA;
import com.evtator.plsy.reader.sdk.common.AuthWay;
import com.evtator.plsy.reader.sdk.common.Common;
import com.evtator.plsy.reader.sdk.common.CommonReader;
import com.evtator.plsy.reader.sdk.common.ErrorCode;
import com.evtator.plsy.reader.sdk.frame.usb.USBFrameImpl;
import com.evtator.plsy.reader.sdk.transfer.intf.IUSBTransfer;
import com.evtator.plsy.reader.sdk.transfer.usb.ReaderType;

/**
 * 对USB读卡模块进行了封装
 *
 */

public class USBReader extends CommonReader {

	private static final String TAG = "USBReader";
	
	private static long mReadCardTimes = 0;

	public USBReader() {
		// mFrame is inherited, and every method here goes through this frame and its transfer.
		mFrame = new USBFrameImpl();
	}

	/**
	 * 打开设备，设备可为USB设备
	 * 
	 * @param usbmgr
	 *            UsbManager
	 * @param dev
	 *            USB设备
	 * @return 0：成功 负值：失败
	 */
	public int openDevice(UsbManager usbmgr, UsbDevice dev) {

		if (Common.authWay.equals(AuthWay.BY_DEVMODEL)
				&& DeviceInfo.getDeviceModel().equals(DeviceModel.UNKNOWN)) {
			// Fails before touching the device when authorization is by device model and the model
			// is unknown.
			return -103;
		}

		int ret = mFrame.open(usbmgr, dev);

		// A non-negative open result, which may be above 0, is returned unless the auth check
		// fails.
		if (ret >= 0) {
			IUSBTransfer mUsbTXImpl = ((IUSBTransfer) mFrame.getTrans());

			if (mUsbTXImpl != null) {
				// HID_INT模式下先切换到HID_CTRL模式
				if (mUsbTXImpl.getReaderType().equals(ReaderType.HID_INT)
						&& typeASwitchUSBHID(ReaderType.HID_CTRL) > 0) {

					// Pauses 10 ms only when the switch exchange returned more than 0 bytes;
					// otherwise opening goes on without the pause.
					SystemClock.sleep(10);

				}

			}

			// checkAuth receives true for the HID reader types and false for USB and USB_OLDSAM; a frame
			// without a USB transfer is checked as an unknown type (true).
			int authRet = checkAuth(mUsbTXImpl == null || !mUsbTXImpl.getReaderType().toString().contains("USB"));

			// A non-zero auth result replaces the open result.
			if (authRet != 0) {
				ret = authRet;
			}
			
		}

		return ret;
	}

	/**
	 * 关闭端口
	 * 
	 * @return 0：成功 负值：失败
	 */
	public int closeDevice() {
		return mFrame.close();
	}

	/**
	 * 获取SV卡SN
	 * 
	 * @param SN
	 *            SV卡编号
	 * 
	 * @return 0：成功 负值：失败
	 */
	public int typeAReadSV(byte[] SN) {
		int ret;
		byte[] send = new byte[16];
		byte[] recv = new byte[64];

		send[0] = 0x04;
		send[1] = 0x00;
		send[2] = (byte) 0xFF;
		send[3] = (byte) 0xFF;

		ret = mFrame.typeASendFrame(send);
		if (ret < 0) {
			return ret;
		}

		ret = mFrame.typeARecvFrame(recv);
		if (ret < 0) {
			return ret;
		}

		// On success, copies 2 bytes from offset 2, so SN needs room for at least 2 bytes.
		if (recv[0] == 0x00 && recv[1] == (byte) 0xFF) {
			System.arraycopy(recv, 2, SN, 0, 2);
			ret = 0;
		} else {
			if (recv[0] == AckCodeA.exception.getValue()) {
				ret = ErrorCode.ErrCodeCommon_E_TypeAResponseAbnormal;
			} else {
				ret = ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
			}
		}

		return ret;
	}

	/**
	 * 打开智能锁
	 * 
	 * @param state
	 *            智能锁状态
	 * @param byte1
	 *            未知数据A
	 * @param byte2
	 *            未知数据B
	 * 
	 * @return 0：成功 负值：失败
	 */
	public int smartLockOpen(int state, byte byte1, byte byte2) {
		int ret;
		byte[] send = new byte[32];
		byte[] recv = new byte[64];

		send[0] = 0x0A;
		send[1] = (byte) 0xB0;
		send[2] = (byte) 0xFF;
		send[3] = 0X01;
		// state is sent little-endian, e.g. 0x01020304 fills send[4..7] with 04 03 02 01.
		send[4] = (byte) ((state >> 0) & 0xff);
		send[5] = (byte) ((state >> 8) & 0xff);
		send[6] = (byte) ((state >> 16) & 0xff);
		send[7] = (byte) ((state >> 24) & 0xff);
		send[8] = byte1;
		send[9] = byte2;

		ret = mFrame.typeASendFrame(send);
		if (ret < 0) {
			return ret;
		}

		ret = mFrame.typeARecvFrame(recv);
		if (ret < 0) {
			return ret;
		}

		if (recv[0] == 0x56 && recv[1] == (byte) 0xFF) {
			ret = 0;
		} else {
			if (recv[0] == 0x71 && recv[1] == (byte) 0xFF) {
				// Error-reply codes 0 to 3 map to -9, -400, -401 and -402; any other reply gives
				// -7.
				switch (recv[2]) {
				case 0x00:
					ret = -9;
					break;
				case 0x01:
					ret = -400;
					break;
				case 0x02:
					ret = -401;
					break;
				case 0x03:
					ret = -402;
					break;
				default:
					ret = -7;
					break;
				}
			} else {
				ret = -7;
			}
		}

		return ret;
	}

	/**
	 * 获取智能锁IMEI(typeB)
	 * 
	 * @param SN
	 *            智能锁编号
	 * 
	 * @return 0：成功 负值：失败
	 */
	public int smartLockGetIMEI(byte[] SN) {
		int ret;
		byte[] send = new byte[32];
		byte[] recv = new byte[64];

		send[0] = 0x04;
		send[1] = (byte) 0xB0;
		send[2] = (byte) 0xFF;
		send[3] = 0x02;

		ret = mFrame.typeASendFrame(send);
		if (ret < 0) {
			return ret;
		}

		ret = mFrame.typeARecvFrame(recv);
		if (ret < 0) {
			return ret;
		}

		if (recv[0] == 0x56 && recv[1] == (byte) 0xFF) {
			// SN needs room for 15 bytes.
			System.arraycopy(recv, 2, SN, 0, 15);
			ret = 0;
		} else {
			// Only error code 0 yields -9 here; every other reply yields -7.
			if (recv[0] == 0x71 && recv[1] == (byte) 0xFF && recv[2] == 0x00) {
				ret = -9;
			} else {
				ret = -7;
			}
		}

		return ret;
	}

	/**
	 * 读取版本号
	 * 
	 * @return 版本号字符串，如果返回null，说明读取失败。
	 */
	public String readVersion() {
		int ret;
		byte[] versionByte = new byte[3];

		String version = null;

		ret = typeAReadVersion(versionByte);

		if (ret == 0) {
			// The bytes are signed, so a part above 0x7F prints as negative, e.g. 0x81 prints as
			// -127.
			version = versionByte[0] + "." + versionByte[1] + "."
					+ versionByte[2];
		}

		return version;
	}
	
	public boolean isConnected() {
		boolean isConnected = false;
		byte[] versionByte = new byte[3];
		// A successful version read serves as the connection test; the version itself is
		// discarded.
		int ret = typeAReadVersion(versionByte);
		if(0 == ret) {
			isConnected = true;
		}
		return isConnected;
	}

	/**
	 * 设置读卡模块模式
	 * 
	 * @return 0:成功 负值：失败
	 */
	public int typeASetBBReaderMode(byte type) {
		IUSBTransfer mUsbTXImpl = ((IUSBTransfer) mFrame.getTrans());

		if (mUsbTXImpl == null) {
			// With no USB transfer, nothing is sent and 0 is returned.
			return 0;
		}

		int ret = 0;
		byte[] send = new byte[4];
		byte[] recv = new byte[64];

		send[0] = 0x04;
		send[1] = 0X69;
		send[2] = (byte) 0xFF;
		send[3] = type;

		ret = mFrame.typeASendFrame(send);

		if (ret < 0) {
			return ret;
		}

		ret = mFrame.typeARecvFrame(recv);

		// The reply is not inspected; typeARecvFrame's byte count or error code is returned as is.
		return ret;
	}

	/**
	 * 以指定的读卡器类型发送USB/HID切换指令
	 * 
	 * @return 0:成功 负值：失败
	 */
	public int typeASwitchUSBHID(ReaderType nowReaderType) {

		IUSBTransfer mUsbTXImpl = ((IUSBTransfer) mFrame.getTrans());
		if (mUsbTXImpl == null) {
			return 0;
		}

		int ret = 0;
		byte[] send = new byte[4];
		byte[] recv = new byte[64];

		send[0] = 0x04;
		send[1] = 0x68;
		send[2] = (byte) 0xFF;
		send[3] = (byte) 0xFF;

		// Both the command and its reply use the given type's transfer method, e.g. HID_CTRL sends
		// over the control pipe even when the detected type is HID_INT.
		mUsbTXImpl.setTempReaderType(nowReaderType);
		ret = mFrame.typeASendFrame(send);

		if (ret < 0) {
			// Cleared on the failure path as well, so later frames use the detected type again.
			mUsbTXImpl.setTempReaderType(ReaderType.UNKNOWN);
			return ret;
		}

		ret = mFrame.typeARecvFrame(recv);
		mUsbTXImpl.setTempReaderType(ReaderType.UNKNOWN);

		// On success, returns the received byte count, which openDevice tests with > 0.
		return ret;
	}

}

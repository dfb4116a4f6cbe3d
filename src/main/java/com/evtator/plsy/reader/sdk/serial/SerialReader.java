/*
 * Drives a card reader through a SerialFrameImpl frame. openDevice reads system properties to
 * choose a serial port or, in mode 2, a local socket, then opens the frame and runs the inherited
 * checkAuth. closeDevice closes the frame and any debug log file. Each command method builds one
 * type A command, sends it and reads one type A reply. It then maps the reply's leading bytes to
 * 0, a payload length or an ErrorCode value, so it needs a frame that is already open.
 */
package com.evtator.plsy.reader.sdk.serial;

import android.util.Log;

import com.evtator.plsy.device.sdk.DeviceInfo;
import com.evtator.plsy.device.sdk.DeviceModel;
import com.evtator.plsy.device.sdk.SystemProperties;
import com.evtator.plsy.device.serialcomm.AckCodeA;
import com.evtator.plsy.device.serialcomm.CmdCodeA;
import com.evtator.plsy.reader.sdk.common.AuthWay;
import com.evtator.plsy.reader.sdk.common.Common;
import com.evtator.plsy.reader.sdk.common.CommonReader;
import com.evtator.plsy.reader.sdk.common.ErrorCode;
import com.evtator.plsy.reader.sdk.frame.serial.SerialFrameImpl;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SerialReader extends CommonReader {
	private static final String TAG = "SerialReader";
	private static final String READER_SERV_SOCKET_PATH = "/tmp/sam_client_sp";
	/**
	 * Created by writeLog on the first debug write and closed by closeDevice; null before that.
	 */
	private FileWriter mLogWriter;

	public SerialReader() {
		mFrame = new SerialFrameImpl();
	}
	
	public int openDevice(String port,int baudrate)
	{
		if(isIs_debug()) Log.d(TAG,"To openDevice("+port+","+baudrate+")");
		int ret = 0;		
		// A value other than "unknown" is parsed as an int: 0 keeps the caller's port, 2 switches
		// to the socket after an auth check, and any other number, including a parsed "-1",
		// returns -500 before anything opens.
		String readcard_mode = SystemProperties.get("persist.readcard_mode", "-1");
		if (readcard_mode.compareTo("unknown") != 0) {
			int cardmode = Integer.parseInt(readcard_mode);
			if (2 == cardmode) {				
				String auth_result = SystemProperties.get("SAM.csqw.auth", "-1");
				int auth_retcode = -1;
				if (auth_result.compareTo("unknown") != 0) {
					auth_retcode = Integer.parseInt(auth_result);
				}
				// Auth results map to distinct codes: -404 gives -507, and any other negative
				// value is shifted by 400, so -3 gives -403. An "unknown" property leaves -1 and
				// gives -401, while zero or positive continues.
				if (-404 == auth_retcode){
					return -507;
				}
				else if(auth_retcode < 0){
					return auth_retcode - 400;
				}
				
				port = READER_SERV_SOCKET_PATH;
				baudrate = 0;
			} else if (cardmode != 0){
				return -500;				
			}
		}
		// When authorization is by device model, an unrecognized model stops the open with -103
		// before the frame is touched.
		if(Common.authWay.equals(AuthWay.BY_DEVMODEL)){
			if(DeviceInfo.getDeviceModel().equals(DeviceModel.UNKNOWN))
				return -103;
		}	
		ret = mFrame.open(port, baudrate);
		if(isIs_debug()) Log.d(TAG,"openDevice ret="+ret);
		if(ret < 0){
			return ret;
		}
		ret = checkAuth(true);
		return ret;
	}	
	
	public int closeDevice()
	{
		// The frame's close result is returned even when closing the log writer fails; that
		// failure is only printed.
		int ret = mFrame.close();
		if (mLogWriter != null) {
			try {
				mLogWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return ret;
	}
	
	private void writeLog(String log) {
		if(isIs_debug()) {
			// The log file is opened lazily under /sdcard with a timestamped name; if that fails,
			// nothing is written and the next debug call tries to open it again.
			if (mLogWriter == null) {
				try {
					String _fileName;
					SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
					String date = sDateFormat.format(new Date(System.currentTimeMillis()));
					_fileName = "/sdcard/" + "serialReader.log_" + date;
					mLogWriter = new FileWriter(_fileName);
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
			}
			try {
				mLogWriter.write(log);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// 关闭非接触操作
	@Override
	public int closeFieldStrength() {
		byte mCommand[] = new byte[32];
		byte mRecvBuf[] = new byte[64];
		int	 ret = 0;
		//Header
		mCommand[0] = 4;
		mCommand[1] = 56;
		mCommand[2] = -1;
		mCommand[3] = -1;
		ret = mFrame.typeASendFrame(mCommand);
		
		if (ret < 0) {
			return ret;
		}
		ret = mFrame.typeARecvFrame(mRecvBuf);
		if (ret < 0) {
			return ret;
		}
		// A reply of 86 then 0xFF means success. The AckCodeA exception code with 0xFF is reported
		// as an abnormal type A response, and anything else as a bad state word.
		if ((mRecvBuf[0] == 86) &&
			(mRecvBuf[1] == -1) ) {
			
			return 0;
		} else if ((mRecvBuf[0] == AckCodeA.exception.getValue()) &&
					(mRecvBuf[1] == -1)) {
			return ErrorCode.ErrCodeCommon_E_TypeAResponseAbnormal;
		}else{
			return ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
		}
	}
	
	public int setSAMPower(int puiCHMsg)
	{
		if(isIs_debug()) Log.d(TAG,"setSAMPower("+puiCHMsg+")");
		byte mCommand[] = new byte[32];
		byte mRecvBuf[] = new byte[64];
		int  ret = 0;
		// Only 0 (power off) and 1 (power on) are accepted, and the check happens before anything
		// is sent.
		if ((puiCHMsg != 0) && (puiCHMsg != 1)) {
			return ErrorCode.ErrCodeCommon_E_SetSAMPowerParamErr;
		}
		
		//Header
		mCommand[0] = 4;
		mCommand[1] = -111;
		mCommand[2] = -1;
		mCommand[3] = (byte)puiCHMsg;
		ret = mFrame.typeASendFrame(mCommand);
		
		if (ret < 0) {
			return ret;
		}
		ret = mFrame.typeARecvFrame(mRecvBuf);
		
		if (ret < 0) {
			return ret;
		}
		if ((mRecvBuf[0] == 86) &&
			(mRecvBuf[1] == -1) ) {
			
			ret = 0;
		} else if ((mRecvBuf[0] == AckCodeA.exception.getValue()) &&
					(mRecvBuf[1] == -1)) {
			ret = ErrorCode.ErrCodeCommon_E_TypeAResponseAbnormal;
		}else{
			ret = ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
		}
		if(isIs_debug()) Log.d(TAG,"ret="+ret);
		return ret;
	}

	public int PSAMReadATR(byte SlotNumber, byte CardType, byte Voltage, byte[] ATR) {
		byte mCommand[] = new byte[32];
		byte mRecvBuf[] = new byte[64];
		int  ret = 0;
		//Header
		mCommand[0] = 6;
		mCommand[1] = (byte) CmdCodeA.psam_atr.getValue();
		mCommand[2] = -1;
		mCommand[3] = SlotNumber;
		mCommand[4] = CardType;
		mCommand[5] = Voltage;
		ret = mFrame.typeASendFrame(mCommand);
		
		if (ret < 0) {
			return ret;
		}
		ret = mFrame.typeARecvFrame(mRecvBuf);
		
		if (ret < 0) {
			return ret;
		}
		
		if ((mRecvBuf[0] == AckCodeA.psam_atr_success.getValue()) &&
			(mRecvBuf[1] == -1) ) {
			// The reply holds two status bytes, then ret - 3 data bytes. For example, ret 12
			// copies 9 bytes from mRecvBuf[2] into ATR and returns 9, while ret 4 or less counts
			// as abnormal.
			if(ret>4)
			{
				ret -= 3;
				if(ATR.length<ret) {
					return ErrorCode.ErrCodeCommon_E_InBufferTooShort;
				}
				System.arraycopy(mRecvBuf, 2, ATR, 0, ret);	 
				return ret;
			}else{
				return ErrorCode.ErrCodeCommon_E_TypeAResponseAbnormal;
			}
		}else{
			return ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
		}
	}
	
	public int PSAMSendCMD(byte SlotNumber, byte[] SendBuf,  byte[] RecvData) {
		byte mCommand[] = new byte[SendBuf.length + TypeAHeader.length + 5];
		// Sized for RecvData.length data bytes plus the 3 framing bytes that the ret - 3 count
		// below strips.
		byte mRecvBuf[] = new byte[3 + RecvData.length];
		int  ret = 0;
		//Header
		mCommand[0] = (byte)(SendBuf.length + 4);
		mCommand[1] = (byte) CmdCodeA.psam_send_cmd.getValue();
		mCommand[2] = -1;
		mCommand[3] = SlotNumber;
		System.arraycopy(SendBuf, 0, mCommand, 4, SendBuf.length);
		ret = mFrame.typeASendFrame(mCommand);
		
		if (ret < 0) {
			return ret;
		}
		ret = mFrame.typeARecvFrame(mRecvBuf);
		
		if (ret < 0) {
			return ret;
		}
		
		if ((mRecvBuf[0] == AckCodeA.psam_send_cmd_success.getValue()) &&
		(mRecvBuf[1] == -1) ) {
			if(ret > 4)
			{
				ret -= 3;
				if(RecvData.length < ret) {
					return ErrorCode.ErrCodeCommon_E_InBufferTooShort;
				}
				System.arraycopy(mRecvBuf, 2, RecvData, 0, ret);	
				return ret;
			}else{
				return ErrorCode.ErrCodeCommon_E_TypeAResponseAbnormal;
			}
		}else{
			return ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
		}
	}

	public int PSAMPowerOff(byte SlotNumber) {
		byte mCommand[] = new byte[32];
		byte mRecvBuf[] = new byte[64];
		int  ret = 0;
		//Header
		mCommand[0] = 4;
		mCommand[1] = (byte) CmdCodeA.psam_poweroff.getValue();
		mCommand[2] = -1;
		mCommand[3] = SlotNumber;
		ret = mFrame.typeASendFrame(mCommand);
		
		if (ret < 0) {
			return ret;
		}
		ret = mFrame.typeARecvFrame(mRecvBuf);
		
		if (ret < 0) {
			return ret;
		}
		
		if ((mRecvBuf[0] == AckCodeA.psam_poweroff_success.getValue()) &&
			(mRecvBuf[1] == -1) ) {
			// Power-off also needs a third byte of 0xFF after the success code and 0xFF; otherwise
			// the reply counts as abnormal.
			if(mRecvBuf[2] ==-1) {
				return 0;
			} else {
				return ErrorCode.ErrCodeCommon_E_TypeAResponseAbnormal;
			}
		}else{
			return ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
		}
	}
	
}

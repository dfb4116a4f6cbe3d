/*
 * Implements the reader interface by passing ID-card, SAM and Type A card calls to a CommonReader
 * and returning its integer status codes unchanged, except where raw bytes are parsed into Info
 * structures. Base-message and fingerprint-message reads can be served from static byte caches
 * keyed by the card's serial number, so a repeated read of the same card skips the device
 * transfer. Both caches share one stored serial, and a fresh read of either kind clears the other,
 * so at most one is marked valid for the stored card. Port, SAM-power, PSAM, smart-lock and
 * several Type A block and value operations return the not-supported code without touching the
 * device.
 */
package com.evtator.plsy.reader.sdk.common;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import com.evtator.plsy.device.serialcomm.SerialComm;
import com.evtator.plsy.reader.sdk.dewlt.DecodePhoto;
import com.evtator.plsy.reader.sdk.frame.intf.IFrame;
import com.evtator.plsy.reader.sdk.intf.IReader;
import com.evtator.plsy.reader.sdk.usb.USBSerialReader;

import java.util.Arrays;


public class CommonImpl implements IReader{
	/**
	 * Performs every device transfer this class makes; it is assigned only in the constructor.
	 */
	private CommonReader mReader = null;
	private static final String TAG = "CommonImpl";
	private boolean isDebug = false;
	
	//for base info cache
	private static byte[] mLastIINSNDN = new byte[SerialComm.LENGTH_ID_SERIAL_NO];
	/**
	 * Static, so every CommonImpl in the process shares it; a non-zero first byte marks it valid,
	 * and its 1300 bytes match the buffer RTN_ReadBaseMsg allocates.
	 */
	private static byte[] mBaseDataCache = new byte[1300];
	/**
	 * Shared and validated the same way as the base cache; 2400 bytes match the buffer
	 * RTN_ReadBaseFPMsg allocates.
	 */
	private static byte[] mFPDataCache = new byte[2400];
	/**
	 * When false, reads go straight to the device and neither cache is read or written.
	 */
	private boolean isUsingCache = true; 
	/**
	 * Stays null until setFrame is called; setDebug and setReadPackInterval skip it while null.
	 */
	private IFrame mFrame = null;
	
	
	public CommonImpl()
	{
		mReader = new CommonReader();
	}
	
	@Override
	public boolean isDebug() {
		return isDebug;
	}
	
	/**
	 * The flag reaches only the frame set at this moment, because setFrame does not forward it, so
	 * call this after setFrame for the frame to log.
	 */
	public void setDebug(boolean enable){
		isDebug = enable;
		if(null != mReader)
			mReader.setIs_debug(enable);
		
		if(null != mFrame)
			mFrame.setDebug(enable);
	}
	
	public void setUsingCache(boolean isUsingCache) {
		this.isUsingCache = isUsingCache;
	}
	
	public boolean isUsingCache() {
		return isUsingCache;
	}
	
	public IFrame getFrame()
	{
		return mFrame;
	}
	
	public void setFrame(IFrame frame)
	{
		mFrame = frame;
		// The reader receives the same frame, so this class and the reader talk through one
		// channel.
		mReader.setFrame(frame);
	}
	
	public int SDT_GetSAMStatus()
	{
		return mReader.GetSamStatus();
	}
	
	public int SDT_GetSAMID(byte[] samid)
	{
		return mReader.GetSamId(samid);
	}
	
	public int SDT_GetSAMIDToStr(Info.SAMIDInfo samidinfo)
	{
		byte[] psamid = new byte[SerialComm.LENGTH_SAM_ID];
		int iRet = mReader.GetSamId(psamid);
		// A positive count from GetSamId means the ID was read; only then is it parsed, otherwise
		// the negative code passes through.
		if (iRet > 0)
			iRet = Common.parseSAMID(samidinfo, psamid);
		return iRet;
	}
	
	public int SDT_FindIDCard(byte[] cid)
	{
		return mReader.findIDCard(cid);
	}

	public int SDT_SelectIDCard(byte[] cid)
	{
		return mReader.selectIDCard(cid);
	}
	
	public int SDT_ReadIINSNDN(byte[] cid)
	{
		return mReader.getIDCardCID(cid);
	}
	
	/**
	 * Returns false for null, for a length other than the stored serial's, and for an all-zero ID.
	 * The all-zero test matters because the stored serial starts as zeros, so an empty ID would
	 * otherwise match before any card was cached.
	 */
	private boolean isSameCard(byte[] cid)
	{
		if(cid != null && cid.length == mLastIINSNDN.length)
		{
			boolean result = false;
			
			for (byte temp : cid) {
				if(temp != 0)
				{
					result = true;
					break;
				}
			}
			if(!result)
				return result;
			
			for(int i = 0; i < mLastIINSNDN.length;++i)
			{
				if(mLastIINSNDN[i] != cid[i])
					return false;
			}
			return true;
		}
		return false;
	}
	
	public int SDT_ReadBaseMsg(byte[] pMsg)
	{
		if(isUsingCache)
		{
			byte[] cid = new byte[SerialComm.LENGTH_ID_SERIAL_NO];
			// The serial is read first, and a positive result means it was obtained; any other
			// result is returned without reading the message.
			int iRet = mReader.getIDCardCID(cid);
			if(iRet > 0)
			{
				// With a 1024-byte pMsg, min_len is 1024, so only that many bytes are served from
				// the cache or stored into it.
				int min_len = (mBaseDataCache.length < pMsg.length) ? mBaseDataCache.length : pMsg.length;
				// A hit needs both the same serial and a valid cache; otherwise the card is read
				// from the device.
				if(isSameCard(cid) && mBaseDataCache[0] != 0)
				{
					System.arraycopy(mBaseDataCache, 0, pMsg, 0, min_len);
					return 0;
				}
				else
				{
					iRet = mReader.ReadBaseMsg(pMsg);
					if(iRet == 0)
					{
						// The stored serial is about to become this card's, so fingerprint data
						// kept for the previous serial is cleared; left in place, it would be
						// served for this card.
						if(mFPDataCache[0] != 0)
							Arrays.fill(mFPDataCache, (byte) 0);
						
						// The serial and data are stored only after a successful read, so a failed
						// read keeps the earlier cache as it was.
						System.arraycopy(cid, 0, mLastIINSNDN, 0, mLastIINSNDN.length);
						System.arraycopy(pMsg, 0, mBaseDataCache, 0, min_len);
					}
					return iRet;
				}
			}
			else
				return iRet;
		}
		else
		{
			return mReader.ReadBaseMsg(pMsg);
		}
	}
	
	public int SDT_ReadBaseFPMsg(byte[] pMsg)
	{
		if(isUsingCache)
		{
			byte[] cid = new byte[SerialComm.LENGTH_ID_SERIAL_NO];
			// Mirrors SDT_ReadBaseMsg, with the fingerprint cache in the base cache's place.
			int iRet = mReader.getIDCardCID(cid);
			if(iRet > 0)
			{
				int min_len = (mFPDataCache.length < pMsg.length) ? mFPDataCache.length : pMsg.length;
				if(isSameCard(cid) && mFPDataCache[0] != 0)
				{
					System.arraycopy(mFPDataCache, 0, pMsg, 0, min_len);
					return 0;
				}
				else
				{
					iRet = mReader.ReadBaseFPMsg(pMsg);
					if(iRet == 0)
					{
						// Clears base data tied to the previous serial for the same reason the
						// base read clears fingerprint data.
						if(mBaseDataCache[0] != 0)
							Arrays.fill(mBaseDataCache, (byte) 0);
						
						System.arraycopy(cid, 0, mLastIINSNDN, 0, mLastIINSNDN.length);
						System.arraycopy(pMsg, 0, mFPDataCache, 0, min_len);
					}
					return iRet;
				}
			}
			else
				return iRet;
		}
		else
		{
			return mReader.ReadBaseFPMsg(pMsg);
		}
	}
	
	public int SDT_ReadNewAppMsg(byte[] pMsg)
	{
		return mReader.ReadNewAppMsg(pMsg);
	}
	
	public int RTN_Authenticate()
	{
		return mReader.Authenticate();
	}
	
	public int RTN_ReadBaseMsg(Info.IDCardInfo idinfoStu)
	{
		// The buffer is as long as the cache, so min_len below copies the whole cache in either
		// direction.
		byte[] pData = new byte[1300];
		int iRet = -1;
		if(isUsingCache)
		{
			int min_len = mBaseDataCache.length;
			byte[] cid = new byte[SerialComm.LENGTH_ID_SERIAL_NO];
			iRet = mReader.getIDCardCID(cid);
			if(iRet > 0)
			{
				if(isSameCard(cid) && mBaseDataCache[0] != 0)
				{
					System.arraycopy(mBaseDataCache, 0, pData, 0, min_len);
					iRet = 0;
				}
				else
				{
					iRet = mReader.ReadBaseMsg(pData);
					if(iRet == 0)
					{
						if(mFPDataCache[0] != 0)
							Arrays.fill(mFPDataCache, (byte) 0);
						
						System.arraycopy(cid, 0, mLastIINSNDN, 0, mLastIINSNDN.length);
						System.arraycopy(pData, 0, mBaseDataCache, 0, min_len);
					}
				}
			}
			else if (iRet == ErrorCode.ErrCodeCommon_E_ResponseStateWordErr)
			{
				// When getIDCardCID returns ErrCodeCommon_E_ResponseStateWordErr, the message
				// is read without the cache. The cache is neither consulted nor updated.
				// SDT_ReadBaseMsg returns that code instead.
				iRet = mReader.ReadBaseMsg(pData);
			}else
				return iRet;
		}
		else
		{
			iRet = mReader.ReadBaseMsg(pData);
		}

		// Reached with 0 from a cache hit, a device read, or the direct read below.
		if(iRet == 0)
		{
			if(isDebug())
			{
				String strInfo="";
				// Only the first 256 bytes are logged, each as lower-case hex; bytes 0x1A and 0x00
				// appear as "0x1a,0x00", with no comma after the last.
				for(int i=0;i<256 ;i++) {
					String pstr="0x"+String.format("%02x", pData[i]);
					strInfo = strInfo + pstr;
					if(i<255) {
						strInfo = strInfo + ",";
					}
				}
				writeLog("baseinfo is:" + strInfo + "\n");
			}
			// The parser's return value, not 0, becomes the result on success.
			return Common.ParseBaseData(pData, idinfoStu);
		}
			
		else
			return iRet;
	}
	
	public int RTN_ReadBaseFPMsg(Info.IDCardInfo idinfoStu)
	{
		// Follows RTN_ReadBaseMsg step for step, with the 2400-byte fingerprint buffer and cache.
		byte[] pData = new byte[2400];
		int iRet = -1;
		if(isUsingCache)
		{
			int min_len = mFPDataCache.length;
			
			byte[] cid = new byte[SerialComm.LENGTH_ID_SERIAL_NO];
			iRet = mReader.getIDCardCID(cid);
			if(iRet > 0)
			{
				if(isSameCard(cid) && mFPDataCache[0] != 0)
				{
					System.arraycopy(mFPDataCache, 0, pData, 0, min_len);
					iRet = 0;
				}
				else
				{
					iRet = mReader.ReadBaseFPMsg(pData);
					if(iRet == 0)
					{
						if(mBaseDataCache[0] != 0)
							Arrays.fill(mBaseDataCache, (byte) 0);
						
						System.arraycopy(cid, 0, mLastIINSNDN, 0, mLastIINSNDN.length);
						System.arraycopy(pData, 0, mFPDataCache, 0, min_len);
					}
				}
			}
			else if(iRet == ErrorCode.ErrCodeCommon_E_ResponseStateWordErr)
			{
				// That code reads directly, as in RTN_ReadBaseMsg.
				iRet = mReader.ReadBaseFPMsg(pData);		
			}
			else
				return iRet;
		}
		else
		{
			iRet = mReader.ReadBaseFPMsg(pData);			
		}
		
		if(iRet == 0)
		{
			if(isDebug())
			{
				String strInfo="";
				// Logs only the first 256 of the 2400 bytes, under the same "baseinfo" label the
				// base read uses.
				for(int i=0;i<256 ;i++) {
					String pstr="0x"+String.format("%02x", pData[i]);
					strInfo = strInfo + pstr;
					if(i<255) {
						strInfo = strInfo + ",";
					}
				}
				writeLog("baseinfo is:" + strInfo + "\n");
			}
			return Common.ParseBaseFPData(pData, idinfoStu);
		}
			
		else
			return iRet;
	}
	
	
	public int RTN_ReadNewAppMsg(Info.MoreAddrInfo addrinfoStu)
	{
		byte[] pData = new byte[284];
		int iRet = mReader.ReadNewAppMsg(pData);
		// Any result below 280, including negative codes, is returned unparsed.
		if (iRet >= 280)
		{
			// The first two bytes form a big-endian length: 0x01 then 0x18 give 1*256 + 24 = 280.
			int iMoreAddrInfoLen = (pData[0] & 0xFF) * 256 + (pData[1] & 0xFF);
			return Common.parseMoreAddrInfo(addrinfoStu, pData, iMoreAddrInfoLen);
		}
		else
			return iRet;
	}

	public int RTN_TypeASearch()
	{
		return mReader.typeAFindCard();
	}

	public int RTN_TypeAReadCID(final byte[] pCID)
	{
		return mReader.typeAReadCID(pCID);
	}
	
	public int RTN_TypeACpuActive()
	{
		return mReader.CPUCardActive();
	}
	
	public int RTN_TypeACpuDeactive()
	{
		return mReader.CPUCardDeactive();
	}
	
	public int RTN_TypeAGetMcuVersion(final byte[] chVersion)
	{
		return mReader.typeAReadVersion(chVersion);
	}
	
	public int RTN_TypeACloseFieldStrength()
	{
		return mReader.closeFieldStrength();
	}

	public int RTN_TypeACpuAPDU(final byte[] pAPDUCmd, byte[] pRspInfo)
	{
		return mReader.CPUCardAPDU(pAPDUCmd,pRspInfo);
	}

	public int RTN_TypeAReadBlockEncy(byte authMode, byte block, byte index, byte[] key, byte[] pOutValue)
	{
		return mReader.ReadBlockEncy(authMode, block, index, key, pOutValue);
	}

	public int RTN_TypeAWriteBlockEncy(byte authMode, byte block, byte index, byte[] key, byte[] pInValue)
	{
		return mReader.WriteBlockEncy(authMode, block, index, key, pInValue);
	}

	public int RTN_TypeAReadBCardCID(byte[] pbCID)
	{
		return mReader.getCIDByACardCMD(pbCID);
	}
	
	public int RTN_TypeAReadUltraLightCard(byte bAddr, byte[] pRspInfo)
	{
		return mReader.readMifareUL(bAddr, pRspInfo);
	}
	
	public int RTN_TypeAWriteUltraLightCard(byte bAddr, byte[] pData)
	{
		return mReader.writeMifareUL(bAddr, pData);
	}
	
	/**
	 * Decodes bytes the caller already holds; no device call is made.
	 */
	public void RTN_DecodeBaseMsg(byte[] pData, Info.IDCardInfo idinfoStu)
	{
		Common.RTN_DecodeBaseMsg(pData, idinfoStu);
	}
	
	/**
	 * Turns photo bytes into a Bitmap through DecodePhoto, independent of the reader state.
	 */
	public Bitmap RTN_DecodeWlt(byte[] pTmpBinZReceiveBuf)
	{
		return DecodePhoto.RTN_DecodeWlt(pTmpBinZReceiveBuf);
	}
	
	public Info.IDCardInfo DecodeBaseMsg(byte[] pData)
	{
		return Common.DecodeBaseMsg(pData);
	}
	
	public Info.IDCardInfo DecodeBaseFPMsg(byte[] pData)
	{
		return Common.DecodeBaseFPMsg(pData);
	}
	
	/**
	 * The port methods have no effect here and always report not-supported, whatever their
	 * arguments.
	 */
	public int SDT_ClosePort() {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}
	
	public int SDT_OpenPort() {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}

	public int SDT_OpenPort(String devPath, int baud) {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}
	
	public int SDT_OpenPort(UsbManager manager, UsbDevice device) {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}

	public int SDT_OpenPort(BluetoothDevice bluetoothdev) {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}
	
	public int SDT_OpenPort(BluetoothDevice bluetoothdev, Handler handler) {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}

	public int RTN_PauseReadcard() {
		return mReader.pauseReadcard();
	}
	
	/**
	 * Writes nothing unless debug is on, so callers need not check the flag themselves.
	 */
	public void writeLog(String log) {
		if(isDebug())
			ReaderLog.getInstance().writeLog(log);
	}
	
	public int setTransferType(int type) {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}
	
	public int setReadPackInterval(int time_ms) {
		// Returns 0 when no frame is set, as if the interval had been applied.
		int result = 0;
		if(null != mFrame)
			result = mFrame.setReadPackInterval(time_ms);
		return result;
	}
	
	public String getSDKVersion()
	{
		return SDKVersion;
	}

	@Override
	public int RTN_TypeABeepLed(int on_time_ms, int off_time_ms, int repeat) {
		return mReader.typeABeepLed(on_time_ms,off_time_ms,repeat);
	}

	@Override
	public int SDT_TypeBBeepLed(int on_time_ms, int off_time_ms, int repeat) {
		return mReader.typeBBeepLed(on_time_ms,off_time_ms,repeat);
	}

	@Override
	public int RTN_SetTransmissionChannel(boolean use) {
		return mReader.typeASetTransmissionChannel(use);
	}

	@Override
	public int RTN_GetBaseMsg(Info.IDCardInfo mIDCardInfo) {
		return mReader.typeBGetBaseMsg(mIDCardInfo);
	}

	@Override
	public int RTN_TypeABeepLedNostop(int on_time_ms, int off_time_ms, int repeat,
			int r_on_time_ms, int r_off_time_ms, int r_on_led_time_ms) {
		return mReader.typeABeepLedNostop(on_time_ms,off_time_ms,repeat,r_on_time_ms,r_off_time_ms,r_on_led_time_ms);
	}

	@Override
	public int RTN_TypeAGetDevCapabilities() {
		return mReader.typeAGetDevCapabilities();
	}

	/**
	 * Ignores the value; getBaudrate still reports not-supported afterwards.
	 */
	@Override
	public void setBaudrate(int baudrate) {
		
	}

	@Override
	public int getBaudrate() {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}

	@Override
	public void setPortName(String portName) {
		
	}

	/**
	 * Always null, since setPortName keeps nothing.
	 */
	@Override
	public String getPortName() {
		return null;
	}

	/**
	 * This method and those after it return not-supported without calling the reader.
	 */
	@Override
	public int smartLockOpen(int block_no, byte key_type, byte key) {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}

	@Override
	public int smartLockGetIMEI(byte[] mSNData) {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}

	@Override
	public int setReaderCallback(USBSerialReader.ReaderCallback callBack) {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}

	@Override
	public int typeASetBBReaderMode(byte mode) {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}

	@Override
	public void SDT_SetPortParam(String portName, int baudrate) {
		
	}

	@Override
	public int RTN_CloseSAM() {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}

	@Override
	public int RTN_OpenSAM() {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}

	@Override
	public int RTN_PSAMCard_ATRS(byte card_type, byte verify_data,
			byte slot, byte[] mATRSInfo) {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}

	@Override
	public int RTN_PSAMCard_PowerOff() {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}

	@Override
	public int RTN_PSAMCard_SendCmd(byte[] pCmd, int iCmdLen,
			byte[] pRspInfo,int Len) {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}

	@Override
	public int RTN_GetBatteryLevel() {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}

	@Override
	public int RTN_ResetSAM() {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}

	@Override
	public int RTN_SetSAMPower(int power) {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}

	@Override
	public int RTN_TypeAAuth(byte mInBlock, byte mKeyAorB,
			byte mInKey, byte[] pInKey) {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}

	@Override
	public int RTN_TypeAChangeValue(byte mode, byte updateAddr,
			byte sourceAddr, byte[] pValue) {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}

	@Override
	public int RTN_TypeACheckProgramCode(byte[] pValue) {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}

	@Override
	public int RTN_TypeAReadBlock(byte block, byte key_type,
			byte[] pResult) {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}

	@Override
	public int RTN_TypeAReadValue(byte block, byte key_type,
			byte[] pResult) {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}

	@Override
	public int RTN_TypeASetMcuSleep() {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}

	@Override
	public int RTN_TypeATransferResume(byte block, byte key_type, byte value) {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}

	@Override
	public int RTN_TypeAWriteBlock(byte block, byte key_type,
			byte[] pCntData) {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}

	@Override
	public int RTN_TypeAWriteControl(byte block, byte key_type,
			byte[] pIndata, byte[] CntData, byte[] newkey) {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}

	@Override
	public int RTN_TypeAWriteValue(byte block, byte key_type,
			byte[] pIndata) {
		return ErrorCode.ErrCodeCommon_E_NotSupported;
	}

}

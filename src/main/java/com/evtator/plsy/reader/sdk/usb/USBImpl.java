package com.evtator.plsy.reader.sdk.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.evtator.plsy.reader.sdk.common.CommonImpl;

/**
 * USB通用实现类
 *
 * 
 */
public class USBImpl extends CommonImpl {

	private static final String TAG = "USBImpl";
	
	/**读卡模块*/
	private USBReader mReader;
	
	/**
	 * The latest transfer type requested; -1 means none has been requested yet.
	 */
	private int type = -1;
	
	/**
	 * Holds the latest callback, also one set before a network reader exists, so it can be applied
	 * whenever a network reader is swapped in.
	 */
	private USBSerialReader.ReaderCallback tmpCallback;
	/**
	 * 构造函数，在构造函数里进行初始化
	 */
	public USBImpl() {
		mReader = new USBReader();
		// The frame must be re-bound whenever mReader is replaced.
		setFrame(mReader.getFrame());
	}
	
	/**
	 * 打开端口，产品名为网络读卡器型号时改用网络读卡器模块
	 * 
	 * @param usbManager UsbManager
	 * @param usbDevice UsbDevice
	 * 
	 * @return 0:成功，负值：失败
	 */
	@Override
	public int SDT_OpenPort(UsbManager usbManager, UsbDevice usbDevice) {
		
		// iDR212 and W211 must match exactly, while iDR213 and W211-N1 may appear anywhere in the
		// name. A null name keeps the USB reader. Once swapped, mReader stays a USBSerialReader
		// for later opens.
		if(usbDevice.getProductName() != null &&
	    		(usbDevice.getProductName().equals("iDR212") 
	    		|| usbDevice.getProductName().contains("iDR213")
	    		|| usbDevice.getProductName().equals("W211")
	    		|| usbDevice.getProductName().contains("W211-N1"))){
			Log.d(TAG, "open network reader");
			mReader = new USBSerialReader();
			
			setFrame(mReader.getFrame());
			
			// Applies the latest transfer type and callback, set before this reader or on a former one.
			if(this.type > -1) {
				((USBSerialReader)mReader).setTransferType(this.type);
			}
			
			if(null != this.tmpCallback) {
				((USBSerialReader)mReader).setCallback(this.tmpCallback);
			}
		}
		
		return mReader.openDevice(usbManager, usbDevice);
	}
	
	/**
	 * 关闭端口
	 * 
	 * @return 0：成功 负值：失败
	 */
	@Override
	public int SDT_ClosePort() {
		return mReader.closeDevice();
	}
	
	/**
	 * 打开智能锁
	 *
	 * @param value 智能锁状态
	 * @param value1 未知数据A
	 * @param value2 未知数据B
	 * 
	 * @return 0：成功 负值：失败
	 */
	@Override
	public int smartLockOpen(int value, byte value1, byte value2) {
		return mReader.smartLockOpen(value, value1, value2);
	}
	
	/**
	 *  获取智能锁IMEI(typeB)
	 *
	 * @param SN 智能锁编号
	 * @return 0：成功	负值：失败
	 */
	@Override
	public int smartLockGetIMEI(byte[] SN) {
		return mReader.smartLockGetIMEI(SN);
	}
	
	/**
	 * 获取程序代号
	 * 
	 * @param programCode 产品识别码
	 * 
	 * @return 0：成功 负值：失败
	 */
	@Override
	public int RTN_TypeACheckProgramCode(byte[] programCode){
		return mReader.typeACheckProgramCode(programCode);
	}
	
	/**
	 * 设置读卡模块模式
	 * 
	 * @param cmdType 模式
	 * 
	 * @return 0:成功 负值：失败
	 */
	@Override
	public int typeASetBBReaderMode(byte cmdType){
		return mReader.typeASetBBReaderMode(cmdType);
	}
	
	/**
	 * 设置读卡器回调
	 * 
	 * @param callback 回调类
	 * 
	 * @return 0:成功 负值：失败
	 */
	@Override
	public int setReaderCallback(USBSerialReader.ReaderCallback callback) {
		if(mReader instanceof USBSerialReader) {
			Log.d(TAG, "setReaderCallback network reader");
			tmpCallback = callback;
			return ((USBSerialReader)mReader).setReaderCallback(callback);
		} else {
			// Until the swap, the callback is only stored and 0 is returned.
			tmpCallback = callback;
		}
		
		return 0;
	}
	
	/**
	 * 设置通讯方式
	 * 
	 * @param type 通讯方式
	 * 
	 * @return 0:成功 负值：失败
	 */
	@Override
	public int setTransferType(int type) {
		if(mReader instanceof USBSerialReader) {
			this.type = type;
			return ((USBSerialReader)mReader).setTransferType(type);
		} else {
			// Until the swap, the type is only stored and 0 is returned.
			this.type = type;
		}
		
		return 0;
	}
}

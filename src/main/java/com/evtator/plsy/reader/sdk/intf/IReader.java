package com.evtator.plsy.reader.sdk.intf;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import com.evtator.plsy.reader.sdk.common.Info;
import com.evtator.plsy.reader.sdk.usb.USBSerialReader;

/**
 * @details: 读卡器驱动接口文档
 */
public interface IReader {
	/**
	 * This is a compile-time constant, so it is copied into callers' class files. Clients keep the
	 * old string until they are rebuilt.
	 */
	public static final String SDKVersion = "V2.8.2";

	/*****************************SDT开头接口**********************************/
	/**
	 * @param	sData 	ID卡数据缓存区,需要不小于2188个字节长度
	 * @return	>=0 ,找到卡， <0,未找到卡
	 *@description SDT_FindIDCard执行完成后，接着执行SDT_SelectIDCard来识别卡.
	 */
	public int SDT_FindIDCard(byte[] sData);

	/**
	 * @param	sData 	ID卡数据缓存区,需要不小于2188个字节长度
	 * @return	成功返回0，失败返回<0
	 *@description 该函数只可在相同的一张卡片进行操作，如卡片改变，需要重新寻卡读卡 
	 */
	public int SDT_SelectIDCard(byte[] sData);

	/**
	 * @param	sData	返回的身份信息
	 * @return	 < 0 错误
	 * @description 调用后返回基本信息
	 */
	public int SDT_ReadBaseMsg(byte[] sData);

	/**
	 * @param	sData	SDT_ReadBaseMsg返回的身份信息
	 * @return	解码后的身份信息
	 */
	public Info.IDCardInfo DecodeBaseMsg(byte[] sData); 
		
	/**
	 * @param	sData	返回的身份信息
	 * @return	 < 0 错误
	 * @description 调用后返回指纹版本的信息
	 */
	public int SDT_ReadBaseFPMsg(byte[] sData);
	
	/**
	 * @param	sData
	 * @return	
	 * @description sData为调用SDT_ReadBaseFPMsg返回的身份信息
	 */
	public Info.IDCardInfo DecodeBaseFPMsg(byte[] sData);
	/**
	 * @param	sData 	1024个字节的数据缓存
	 * @return	 < 0 错误
	 * @description 读32字节IIN号和8字节SN号码，对于有些台标，
	 * 				寻卡必须得到IIN和SN号码,该函数顺带着读取号码并且
	 * 				设置好了选卡.
	 */
	public int SDT_ReadIINSNDN(byte[] sData);

	public int SDT_ReadNewAppMsg(byte[] sData);
	
	/**
	 * @return	>0 找到读卡器  < 0 未找到读卡器
	 * 端口未打开前查找端口是否插有身份证读卡器
	 */
	public int SDT_GetSAMStatus();
	
	/**
	 * @param	szID 	ID卡数据缓存区
	 * @return	成功返回0, 失败返回<0错误码
	 * 得到设备编号
	 */
	public int SDT_GetSAMID(byte[] szID);
	
	/**
	 * @param	szID 	ID卡数据缓存区
	 * @return	成功返回0, 失败返回<0错误码
	 * 得到设备编号字符串
	 */
	public int SDT_GetSAMIDToStr(Info.SAMIDInfo szID);

    /**
     * @return 0成功
     * @description 该函数是用来打开连接上指定端口的读卡器
     */
    public int SDT_OpenPort();

    /**
     * @return
     * @description 该函数用来关闭设备端口
     */
    public int SDT_ClosePort();

    /**
     * @description 该函数用来设置要连接的端口名称、波特率
     */
    public void SDT_SetPortParam(String port, int baud);

    /**
     * These overloads match the three IFrame.open transports: Bluetooth, USB, and port name with
     * baud rate. The Handler variant has no IFrame counterpart.
     */
    public int SDT_OpenPort(BluetoothDevice BTDevice);

    public int SDT_OpenPort(BluetoothDevice BTDevice, Handler mHandler);

    public int SDT_OpenPort(UsbManager manager, UsbDevice device);

    public int SDT_OpenPort(String port, int baud);

    public int getBaudrate();

    public void setBaudrate(int baudrate);

    public String getPortName();

    public void setPortName(String mPortName);

    /**
     * @param: "persist.readcard_mode"的值 0:使用usb取电，1：TTL取电,2:通过uart直连sam模块
     * Method --通过设置值为2时，实例通过sam模块打开接口取电，通过SAM_ATXXX开头的接口进行操作
     */
    public int setTransferType(int transfer_type);

    /**
     * The callback type is nested in USBSerialReader, so every implementation of this interface
     * depends on that class whatever its transport.
     */
    public int setReaderCallback(USBSerialReader.ReaderCallback callback);

    /************************写信息接口**********************************/
    /**
     * @param: 写日志
     * Method --写日志
     */
    public void writeLog(String log);

    /**
     * buf: device sn
     */
    public int smartLockGetIMEI(byte[] buf);

    /**
     * mac:device mac ,  mode: open close . special;
     */
    public int smartLockOpen(int mac, byte mode, byte special);

    public int typeASetBBReaderMode(byte mode);

    /**
     * 读取多地址类卡认证接口函数
     *
     * @return 0满足条件,具体见错误码
     */
    public int RTN_Authenticate();

    /**
     * @param mIDInfo
     * @return 0 信息不符合规 < 0 不是过期卡 > 0 过期卡
     * @description 调用后返回基本的信息
     */
    public int RTN_GetBaseMsg(Info.IDCardInfo mIDInfo);

    /**
     * Results are written into the caller-supplied mIDInfo. DecodeBaseMsg instead returns a new
     * object.
     */
    public void RTN_DecodeBaseMsg(byte[] RTN_BaseMsg, Info.IDCardInfo mIDInfo);

    public int RTN_ReadBaseMsg(Info.IDCardInfo mIDInfo);

    /**
     * @param RTN_WltMsg 照片数据
     * @return 解码后的照片
     * @description 该函数用来将照片数据解码为位图
     */
    public Bitmap RTN_DecodeWlt(byte[] RTN_WltMsg);

    /**
     * @param puiCHMsg
     * @return
     * @description 该函数用来设置SAM口的电压 puiCHMsg:输入参数 01 - sam座上电v 00 - sam座下电
     */
    public int RTN_SetSAMPower(int puiCHMsg);

    public int RTN_GetBatteryLevel();

    public int RTN_TypeASearch();

    /**
     * @param authMode
     * @param block
     * @param keyIndex
     * @param ComKey
     * @return
     * 该函数用来对M1卡进行验证 authMode :验证模式(keya:60，keyb:61)
     * block:校验块地址(以扇区为最小单位，需要认证哪一个扇区则指定此扇区内的任意块)
     * keyIndex:验证所用密码序号(模块密码区序号) ComKey:密码内容(6字节密码)
     */

    public int RTN_TypeAAuth(byte authMode, byte block, byte keyIndex, byte[] ComKey);

    /**
     * @param OnTime
     * @param OffTime
     * @param nBeepTime
     * @return
     * @description 该函数控制读卡器上LED灯交互闪烁,需配合光标移动函数使用 ontime := 灯亮时间 offtime
     *              := 灯灭时间(为0则表示灯常亮) nBeepTime := 鸣响次数(0为不鸣叫)
     */
    public int RTN_TypeABeepLed(int OnTime, int OffTime, int nBeepTime);

    /**
     * @param authMode
     * @param block
     * @param index
     * @param outBuf
     * @param revBuf
     * @return
     * @description 该函数用来校验M1卡上指定块的密码并读取其数据 authMode：验证模式(keya:60，keyb:61)
     *              block：块地址+认证密码标志 index：验证所用密码序号（模块密码序号） outBuf：验证所用密码内容
     *              revBuf保存返回信息的地址 返回：标识密码验证成功失败
     */
    public int RTN_TypeAReadBlockEncy(byte authMode, byte block, byte index, byte[] outBuf, byte[] revBuf);

    /**
     * @param authMode
     * @param block
     * @param index
     * @param outBuf
     * @param revBuf
     * @return 该函数用来校验M1卡上指定块的密码并将指定数据写入对应的块 authMode:验证模式(keya:60，keyb:61)
     *         block:块地址+认证密码标志 index:验证所用密码序号（模块密码序号） outBuf:验证所用密码内容
     *         revBuf:要写入的数据 返回：标识密码验证成功失败
     */
    public int RTN_TypeAWriteBlockEncy(byte authMode, byte block, byte index, byte[] outBuf, byte[] revBuf);

    /**
     * @param authMode
     * @param block
     * @param revBuf
     * @return 该函数用来读取M1卡上指定块的信息的数据
     */
    public int RTN_TypeAReadBlock(byte authMode, byte block, byte[] revBuf);

    public int RTN_TypeAReadCID(byte[] RTN_Cid);

    /**
     * @param authMode
     * @param block
     * @param revBuf
     * @return 该函数用来写入数据到 authMode:验证模式(keya:60，keyb:61)
     *         block:块地址+认证密码标志 revBuf:要写入的数据 返回：标识密码验证成功失败
     */
    public int RTN_TypeAWriteBlock(byte authMode, byte block, byte[] revBuf);

    /**
     * 该函数用来改变M1卡指定块数值 authMode:块验证模式 block:块地址+认证密码标志 comkey:要操作的密码内容 Value:操作值
     */
    public int RTN_TypeAChangeValue(byte authMode, byte block, byte comkey, byte[] Value);

    public int RTN_TypeAReadValue(byte authMode, byte block, byte[] resualt);

    public int RTN_TypeAWriteValue(byte authMode, byte block, byte[] Value);

    /************************扩展接口**********************************/
    public int RTN_TypeAReadUltraLightCard(byte block, byte[] revBuf);

    public int RTN_TypeAWriteUltraLightCard(byte blockAddr, byte[] revBuf);

    /**
     * @param authMode
     * @param block
     * @param keyA
     * @param Control
     * @param keyB
     * @return
     * @description 该函数用来修改指定块的读写密码
     */
    public int RTN_TypeAWriteControl(byte authMode, byte block, byte[] keyA, byte[] Control, byte[] keyB);

    /**
     * @param modeKeyType
     * @param block
     * @param KeyValue
     * @return
     * @description 该函数 用来验证密钥并将指定块的密钥转到指定区域
     */
    public int RTN_TypeATransferResume(byte modeKeyType, byte block, byte KeyValue);

    /**
     * @param info
     * @return
     * @description 该函数用来读取追加地址信息
     */
    public int RTN_ReadNewAppMsg(Info.MoreAddrInfo info);

    public int RTN_TypeACloseFieldStrength();

    public int RTN_TypeABeepLedNostop(int ontime, int offtime, int flashtime, int beeptime, int intervaltime,
                                      int beepnums);

    public int RTN_TypeASetMcuSleep();

    public int RTN_TypeAGetDevCapabilities();

    public int RTN_TypeAGetMcuVersion(byte[] buffermuc_version);

    /************************扩展接口**********************************/

    /**
     * @param CpuApdu
     * @param RecvData
     * @return 该函数发送APDU指令到CPU卡并接收返回信息 CpuApdu:要发送的APDU指令
     *         RecvData:保存CPU卡返回数据
     */
    public int RTN_TypeACpuAPDU(byte[] CpuApdu, byte[] RecvData);

    public int RTN_TypeACpuActive();

    public int RTN_TypeACpuDeactive();

    public int RTN_TypeACheckProgramCode(byte[] code);

    /**
     * @param RTN_Cid
     * @return
     * @description 该函数用来读取B卡的CID号
     */
    public int RTN_TypeAReadBCardCID(byte[] RTN_Cid);

    /**
     * @param CH_KindNum
     * @return
     * @description 该函数用来设置传输通道
     */
    public int RTN_SetTransmissionChannel(boolean CH_KindNum);

    /**
     * @param mIDInfo
     * @return
     * @description 该函数用来读取含指纹的身份信息
     */
    public int RTN_ReadBaseFPMsg(Info.IDCardInfo mIDInfo);

    /**
     * @return
     * @description 该函数用来暂停寻卡
     */
    public int RTN_PauseReadcard();

    /**
     * @return
     * @description 该函数用来对SAM卡进行复位
     */
    public int RTN_ResetSAM();

    public int RTN_OpenSAM();

    public int RTN_CloseSAM();

    /**
     * @param SlotNumber
     * @param CardType
     * @param Voltage
     * @param ATR
     * @return
     * @description 该函数用来对SAM卡进行复位 SlotNumber: 1 SAM卡(该参数为固定值)
     *              CardType:8标准卡
     */
    public int RTN_PSAMCard_ATRS(byte SlotNumber, byte CardType, byte Voltage, byte[] ATR);

    /**
     * @param SendBuf  发送的APDU
     * @param SendLen  发送APDU长度
     * @param RecvData 返回APDU
     * @param RevLen   预计返回APDU的长度
     * @return
     * @description 该函数用来发送数据到SAM卡并返回数据
     */
    public int RTN_PSAMCard_SendCmd(byte[] SendBuf, int SendLen, byte[] RecvData,int RevLen);

    /**
     * @return
     * @description 给sam卡下电
     */

    public int RTN_PSAMCard_PowerOff();

    public int SDT_TypeBBeepLed(int ontime, int offtime, int beeptime);

    public String getSDKVersion();

    /**
     * IFrame declares its own isDebug/setDebug pair with the same shape.
     */
    public boolean isDebug();

    public void setDebug(boolean debug);

    public boolean isUsingCache();

    public void setUsingCache(boolean enable);

    /**
     * Same signature as IFrame.setReadPackInterval.
     */
    public int setReadPackInterval(int interval);
}

/*
 * Builds reader commands, sends them through mFrame and maps the replies to result codes. Type B
 * frames carry a 2-byte length, CLA, INS, data and an XOR checksum, and their replies begin with
 * three status bytes of which only the third is checked; type A frames carry a 1-byte length, a
 * command code and 0xFF, and replies must begin with the expected ack code and 0xFF. The command
 * methods send through typeBCommand or typeACommand, which refuse until checkAuth has authorised
 * the current frame; checkAuth itself uses the unchecked exchange methods. Many commands clamp
 * with Math.min(…, 0), so success reads as 0.
 */
package com.evtator.plsy.reader.sdk.common;

import com.evtator.plsy.device.sdk.DeviceInfo;
import com.evtator.plsy.device.sdk.DeviceModel;
import com.evtator.plsy.device.serialcomm.AckCodeA;
import com.evtator.plsy.device.serialcomm.CmdCodeA;
import com.evtator.plsy.device.serialcomm.SerialComm;
import com.evtator.plsy.reader.sdk.frame.intf.IFrame;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * 读卡模块的命令：类型B（身份证SAM，应答以SW1 SW2 SW3开头）和类型A（读卡器MCU，
 * 命令为 [长度, 命令码, 0xFF, 数据...]，应答为 [应答码, 0xFF, 数据...]）。
 * 各读卡器类提供自己的帧层，并在打开设备后经checkAuth授权读卡器。
 */
public class CommonReader {
	protected static final byte[] TypeAHeader = new byte[]{0x55, (byte) 0xAA};

	/** 类型B：读卡器提示（SAM命令码之外） */
	protected static final int TYPEB_CLA_BEEP_LED = 0x13;
	/** 类型A命令码：CmdCodeA和各读卡器类未列出的命令 */
	protected static final int CMD_CPU_ACTIVE = 0x10;
	protected static final int CMD_CPU_APDU = 0x11;
	protected static final int CMD_CPU_DEACTIVE = 0x12;
	protected static final int CMD_M1_READ_ENCY = 0x20;
	protected static final int CMD_M1_WRITE_ENCY = 0x21;
	protected static final int CMD_UL_READ = 0x22;
	protected static final int CMD_UL_WRITE = 0x23;
	protected static final int CMD_PAUSE_READCARD = 0x40;
	protected static final int CMD_SET_CHANNEL = 0x41;
	protected static final int CMD_DEV_CAPABILITIES = 0x42;
	protected static final int CMD_CHECK_PROGRAM_CODE = 0x43;
	/** 通用的成功应答码 */
	private static final int ACK_OK = AckCodeA.search_card_success.getValue();

	/**
	 * The lone parameter of argument-less type A commands, giving 4-byte frames such as [0x04,
	 * cmd, 0xFF, 0xFF].
	 */
	private static final byte[] NO_PARAM = {(byte) 0xFF};
	/**
	 * Receive buffer for each type B reply; ReadNewAppMsg also uses this size for its scratch
	 * buffer.
	 */
	private static final int TYPEB_RECV_SIZE = 2400;
	private static final int TYPEA_RECV_SIZE = 640;

	/** 已通过checkAuth的帧，经同一帧的各CommonReader共用 */
	private static final Set<IFrame> sAuthorisedFrames =
			Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<IFrame, Boolean>()));

	/**
	 * Authorisation is keyed on this object, so after setFrame swaps it, commands return the
	 * not-authorised error until checkAuth passes on the new frame or it was authorised through
	 * another reader.
	 */
	protected IFrame mFrame = null;
	private boolean is_debug = false;

	public IFrame getFrame() {
		return mFrame;
	}

	public void setFrame(IFrame frame) {
		mFrame = frame;
	}

	public boolean isIs_debug() {
		return is_debug;
	}

	public void setIs_debug(boolean debug) {
		is_debug = debug;
	}

	/**
	 * 读卡器授权：按终端型号授权时型号须已知（否则-103）；读卡器须自证，
	 * byMcuVersion为true时应答MCU版本命令（否则-104），为false时应答SAM编号（否则-105）。
	 * 授权记在帧上，经该帧的读卡命令在授权之前返回-16
	 *
	 * @return 0：已授权 负值：拒绝
	 */
	protected int checkAuth(boolean byMcuVersion) {
		// Removing first means a failed re-check leaves the frame unauthorised even if it had
		// passed before.
		sAuthorisedFrames.remove(mFrame);
		int ret;
		// Refused without sending anything when authorisation is by device model and DeviceInfo
		// finds no listed model.
		if (Common.authWay.equals(AuthWay.BY_DEVMODEL)
				&& DeviceInfo.getDeviceModel().equals(DeviceModel.UNKNOWN)) {
			ret = ErrorCode.ErrCodeCommon_E_UnauthBymodel;
		} else if (byMcuVersion) {
			// Uses the unchecked exchange, since typeACommand would refuse a frame not yet
			// authorised; any non-negative reply length counts as proof.
			ret = typeAExchange(CmdCodeA.get_mcu_ver.getValue(), NO_PARAM, AckCodeA.get_mcu_ver_success.getValue(),
					new byte[SerialComm.LENGTH_MCU_VER]) >= 0
					? ErrorCode.SUCCESS : ErrorCode.ErrCodeCommon_E_UnauthByMcuversion;
		} else {
			// Asks for the SAM id with the same CLA and INS as GetSamId; the reply must carry at
			// least one data byte, and one longer than LENGTH_SAM_ID fails with the buffer error.
			ret = typeBExchange(0x12, 0xFF, new byte[0], SerialComm.ACK_SUCCESS, new byte[SerialComm.LENGTH_SAM_ID]) > 0
					? ErrorCode.SUCCESS : ErrorCode.ErrCodeCommon_E_UnauthBySamid;
		}
		// Only a success adds the frame, to the static set every reader sharing that frame
		// consults.
		if (ret == ErrorCode.SUCCESS) {
			sAuthorisedFrames.add(mFrame);
		}
		return ret;
	}

	/******************************** 类型B ********************************/

	/**
	 * 发送类型B命令（长度、CLA、INS、数据、校验），SW3为okSW3时把应答数据拷入out
	 *
	 * @return 应答数据长度；未授权为-16，out不够长为-12，SW3不符按swError
	 */
	protected int typeBCommand(int cla, int ins, byte[] data, byte okSW3, byte[] out) {
		if (!sAuthorisedFrames.contains(mFrame)) {
			return ErrorCode.ErrCodeCommon_E_AUTH_DEVICE_FAIL;
		}
		return typeBExchange(cla, ins, data, okSW3, out);
	}

	private int typeBExchange(int cla, int ins, byte[] data, byte okSW3, byte[] out) {
		// len counts CLA, INS, data and the checksum byte but not the 2-byte length in front, so
		// an empty command gives len 3 and a 5-byte frame.
		int len = data.length + 3;
		byte[] send = new byte[len + 2];
		send[0] = (byte) (len >> 8);
		send[1] = (byte) len;
		send[2] = (byte) cla;
		send[3] = (byte) ins;
		System.arraycopy(data, 0, send, 4, data.length);
		// The last byte starts at 0 and ends as the XOR of all bytes before it, length bytes
		// included: [00 03 11 FF] gives 0x03 ^ 0x11 ^ 0xFF = 0xED.
		for (int i = 0; i < send.length - 1; i++) {
			send[send.length - 1] ^= send[i];
		}
		// A negative send or receive result is the frame layer's error and is returned as is.
		int ret = mFrame.typeBSendFrame(send);
		if (ret < 0) {
			return ret;
		}
		byte[] recv = new byte[TYPEB_RECV_SIZE];
		ret = mFrame.typeBRecvFrame(recv);
		if (ret < 0) {
			return ret;
		}
		// Fewer than three bytes leaves no room for SW1 to SW3.
		if (ret < 3) {
			return ErrorCode.ErrCodeCommon_E_DataLen;
		}
		// Only SW3 is compared; SW1 and SW2 are not checked.
		if (recv[2] != okSW3) {
			return swError(recv[2]);
		}
		// Too small an out copies nothing; unlike typeAExchange, type B does not truncate.
		if (out.length < ret - 3) {
			return ErrorCode.ErrCodeCommon_E_InBufferTooShort;
		}
		System.arraycopy(recv, 3, out, 0, ret - 3);
		return ret - 3;
	}

	/**
	 * Any SW3 other than the three card-step failures maps to the generic state-word error.
	 */
	private static int swError(byte sw3) {
		switch (sw3) {
			case SerialComm.FIND_B_FAIL:
				return ErrorCode.ErrCodeCommon_E_FindBCardFail;
			case SerialComm.SELECT_B_FAIL:
				return ErrorCode.ErrCodeCommon_E_SelectBCardFail;
			case SerialComm.READ_B_FAIL:
				return ErrorCode.ErrCodeCommon_E_ReadBCardFail;
			default:
				return ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
		}
	}

	/**
	 * @return 1：SAM正常 负值：失败
	 */
	public int GetSamStatus() {
		// The empty out buffer means a reply carrying data after the status bytes fails with the
		// buffer error; success returns SUCCESS_TYPE_BB, not a length.
		int ret = typeBCommand(0x11, 0xFF, new byte[0], SerialComm.ACK_SUCCESS, new byte[0]);
		return ret < 0 ? ret : ErrorCode.SUCCESS_TYPE_BB;
	}

	/**
	 * @return SAM编号的字节数（16） 负值：失败
	 */
	public int GetSamId(byte[] samid) {
		return typeBCommand(0x12, 0xFF, new byte[0], SerialComm.ACK_SUCCESS, samid);
	}

	/**
	 * @return 0：找到卡 负值：失败，无卡为-19
	 */
	public int findIDCard(byte[] cid) {
		// Success is signalled by FIND_ID_CARD_SUCCESS rather than ACK_SUCCESS; Math.min turns any
		// data length into 0.
		return Math.min(typeBCommand(0x20, 0x01, new byte[0], SerialComm.FIND_ID_CARD_SUCCESS, cid), 0);
	}

	/**
	 * @param cid 收8字节卡序列号
	 * @return 0：成功 负值：失败，选卡失败为-20
	 */
	public int selectIDCard(byte[] cid) {
		return Math.min(typeBCommand(0x20, 0x02, new byte[0], SerialComm.ACK_SUCCESS, cid), 0);
	}

	/**
	 * 读卡序列号（选卡之后）
	 *
	 * @return 序列号字节数（8） 负值：失败，SAM不支持时为-7
	 */
	public int getIDCardCID(byte[] cid) {
		return typeBCommand(0x30, 0x05, new byte[0], SerialComm.ACK_SUCCESS, cid);
	}

	/**
	 * @param pMsg 收SerialComm.LENGTH_BASE_MSG字节：文字长度、照片长度、文字、照片
	 * @return 0：成功 负值：失败，读卡失败为-21
	 */
	public int ReadBaseMsg(byte[] pMsg) {
		// pMsg must hold the whole reply, or nothing is copied and the buffer error is returned.
		return Math.min(typeBCommand(0x30, 0x01, new byte[0], SerialComm.ACK_SUCCESS, pMsg), 0);
	}

	/**
	 * @param pMsg 收文字长度、照片长度、指纹长度、文字、照片、指纹
	 */
	public int ReadBaseFPMsg(byte[] pMsg) {
		return Math.min(typeBCommand(0x30, 0x10, new byte[0], SerialComm.ACK_SUCCESS, pMsg), 0);
	}

	/**
	 * @param pMsg 收2字节长度（高字节在前）和追加住址
	 * @return 写入pMsg的字节数 负值：失败
	 */
	public int ReadNewAppMsg(byte[] pMsg) {
		// Reads into a scratch buffer so the 2-byte length can go in front, the layout
		// Common.parseMoreAddrInfo expects: 140 data bytes give pMsg[0] = 0x00, pMsg[1] = 0x8C and
		// a return of 142.
		byte[] addr = new byte[TYPEB_RECV_SIZE];
		int ret = typeBCommand(0x30, 0x03, new byte[0], SerialComm.ACK_SUCCESS, addr);
		if (ret < 0) {
			return ret;
		}
		if (pMsg.length < ret + 2) {
			return ErrorCode.ErrCodeCommon_E_InBufferTooShort;
		}
		pMsg[0] = (byte) (ret >> 8);
		pMsg[1] = (byte) ret;
		System.arraycopy(addr, 0, pMsg, 2, ret);
		return ret + 2;
	}

	/**
	 * 寻卡并选卡，之后可读卡
	 */
	public int Authenticate() {
		// cid receives find's reply data and is then reused as select's output; select runs only
		// after find succeeds.
		byte[] cid = new byte[SerialComm.LENGTH_ID_SERIAL_NO];
		int ret = findIDCard(cid);
		return ret < 0 ? ret : selectIDCard(cid);
	}

	/**
	 * 读基本信息并判断有效期
	 *
	 * @return 0：信息不符合规（读卡或解析失败） 负值：不是过期卡 正值：过期卡
	 */
	public int typeBGetBaseMsg(Info.IDCardInfo info) {
		byte[] data = new byte[SerialComm.LENGTH_BASE_MSG];
		// Read and parse failures both collapse to 0, so the specific error code is lost.
		if (ReadBaseMsg(data) != 0 || Common.ParseBaseData(data, info) != 0) {
			return 0;
		}
		if (info.endDate.equals("长期")) {
			return -1;
		}
		// An end date other than eight digits cannot be compared and counts as non-conforming.
		if (!info.endDate.matches("\\d{8}")) {
			return 0;
		}
		// Both strings are yyyyMMdd digits, so string order is date order: an end date before
		// today returns 1, today or later -1. Today comes from the device clock and default time
		// zone; Locale.US keeps the digits ASCII.
		String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
		return info.endDate.compareTo(today) < 0 ? 1 : -1;
	}

	public int typeBBeepLed(int on_time_ms, int off_time_ms, int repeat) {
		// Sends three big-endian shorts, so 200, 100, 3 become 00 C8 00 64 00 03; the empty out
		// buffer rejects any reply data.
		return Math.min(typeBCommand(TYPEB_CLA_BEEP_LED, 0xFF, shorts(on_time_ms, off_time_ms, repeat),
				SerialComm.ACK_SUCCESS, new byte[0]), 0);
	}

	/******************************** 类型A ********************************/

	/**
	 * 发送类型A命令，应答码为ack时把应答数据拷入out（至多out.length字节）
	 *
	 * @return 应答数据长度；未授权为-16，异常应答为-9，其他应答为-7
	 */
	protected int typeACommand(int cmd, byte[] param, int ack, byte[] out) {
		if (!sAuthorisedFrames.contains(mFrame)) {
			return ErrorCode.ErrCodeCommon_E_AUTH_DEVICE_FAIL;
		}
		return typeAExchange(cmd, param, ack, out);
	}

	private int typeAExchange(int cmd, byte[] param, int ack, byte[] out) {
		// The length byte counts itself, cmd, 0xFF and the parameters: NO_PARAM gives 4.
		byte[] send = new byte[param.length + 3];
		send[0] = (byte) send.length;
		send[1] = (byte) cmd;
		send[2] = (byte) 0xFF;
		System.arraycopy(param, 0, send, 3, param.length);
		int ret = mFrame.typeASendFrame(send);
		if (ret < 0) {
			return ret;
		}
		byte[] recv = new byte[TYPEA_RECV_SIZE];
		ret = mFrame.typeARecvFrame(recv);
		if (ret < 0) {
			return ret;
		}
		// A reply shorter than 2 bytes, with the wrong ack code, or without 0xFF after it fails;
		// the exception ack codes give the abnormal-response error, any other the state-word
		// error.
		if (ret < 2 || recv[0] != (byte) ack || recv[1] != (byte) 0xFF) {
			AckCodeA code = AckCodeA.valueOf(recv[0]);
			return code == AckCodeA.exception || code == AckCodeA.exception_ctrl_beep_led
					|| code == AckCodeA.exception_typea
					? ErrorCode.ErrCodeCommon_E_TypeAResponseAbnormal
					: ErrorCode.ErrCodeCommon_E_ResponseStateWordErr;
		}
		// Copies at most out.length bytes but returns the full payload length, so callers can spot
		// truncation by comparing it with their buffer.
		System.arraycopy(recv, 2, out, 0, Math.min(ret - 2, out.length));
		return ret - 2;
	}

	/**
	 * @param version 收版本号的前version.length字节（共6字节）
	 * @return 0：成功 负值：失败
	 */
	public int typeAReadVersion(byte[] version) {
		// A shorter version buffer just receives fewer bytes, and the clamp hides the length.
		return Math.min(typeACommand(CmdCodeA.get_mcu_ver.getValue(), NO_PARAM,
				AckCodeA.get_mcu_ver_success.getValue(), version), 0);
	}

	public int typeAFindCard() {
		return Math.min(typeACommand(CmdCodeA.search_card.getValue(), NO_PARAM,
				AckCodeA.search_card_success.getValue(), new byte[0]), 0);
	}

	/**
	 * @return 卡号字节数 负值：失败
	 */
	public int typeAReadCID(byte[] cid) {
		return typeACommand(CmdCodeA.read_sn.getValue(), NO_PARAM, AckCodeA.read_sn_success.getValue(), cid);
	}

	/**
	 * 以类型A命令读身份证（B卡）卡号
	 *
	 * @return 卡号字节数 负值：失败
	 */
	public int getCIDByACardCMD(byte[] cid) {
		// Expects the generic success ack rather than an ack of its own.
		return typeACommand(CmdCodeA.send_bcard_info.getValue(), NO_PARAM, ACK_OK, cid);
	}

	public int CPUCardActive() {
		return Math.min(typeACommand(CMD_CPU_ACTIVE, NO_PARAM, ACK_OK, new byte[0]), 0);
	}

	public int CPUCardDeactive() {
		return Math.min(typeACommand(CMD_CPU_DEACTIVE, NO_PARAM, ACK_OK, new byte[0]), 0);
	}

	/**
	 * @return 应答APDU的字节数 负值：失败，APDU过长为-11
	 */
	public int CPUCardAPDU(byte[] apdu, byte[] rsp) {
		// Keeps the single length byte at or below 127: a 124-byte APDU gives 127 and passes, a
		// 125-byte one is refused before sending.
		if (apdu.length + 3 > Byte.MAX_VALUE) {
			return ErrorCode.ErrCodeCommon_E_APDULengthTooLong;
		}
		return typeACommand(CMD_CPU_APDU, apdu, ACK_OK, rsp);
	}

	/**
	 * 以伪APDU（SerialComm.CMD_CLOSE_FIELD）关闭射频场
	 */
	public int closeFieldStrength() {
		byte[] rsp = new byte[16];
		int ret = CPUCardAPDU(SerialComm.CMD_CLOSE_FIELD, rsp);
		if (ret < 0) {
			return ret;
		}
		// Success needs the reply's last two bytes to be the status word 90 00.
		return ret >= 2 && rsp[ret - 2] == (byte) 0x90 && rsp[ret - 1] == 0
				? ErrorCode.SUCCESS : ErrorCode.ErrCodeCommon_E_TypeAResponseAbnormal;
	}

	/**
	 * 以key校验M1卡的块并读出16字节到data
	 */
	public int ReadBlockEncy(byte authMode, byte block, byte index, byte[] key, byte[] data) {
		// Parameters are authMode, block and index, then the key bytes.
		return Math.min(typeACommand(CMD_M1_READ_ENCY, concat(new byte[]{authMode, block, index}, key),
				ACK_OK, data), 0);
	}

	public int WriteBlockEncy(byte authMode, byte block, byte index, byte[] key, byte[] data) {
		// Same parameters as the read, followed by the data to write; any reply data is discarded.
		return Math.min(typeACommand(CMD_M1_WRITE_ENCY, concat(new byte[]{authMode, block, index}, key, data),
				ACK_OK, new byte[0]), 0);
	}

	public int readMifareUL(byte addr, byte[] data) {
		return Math.min(typeACommand(CMD_UL_READ, new byte[]{addr}, ACK_OK, data), 0);
	}

	public int writeMifareUL(byte addr, byte[] data) {
		return Math.min(typeACommand(CMD_UL_WRITE, concat(new byte[]{addr}, data), ACK_OK, new byte[0]), 0);
	}

	public int pauseReadcard() {
		return Math.min(typeACommand(CMD_PAUSE_READCARD, NO_PARAM, ACK_OK, new byte[0]), 0);
	}

	public int typeABeepLed(int on_time_ms, int off_time_ms, int repeat) {
		return Math.min(typeACommand(CmdCodeA.ctrl_beep_led.getValue(), shorts(on_time_ms, off_time_ms, repeat),
				AckCodeA.ctrl_beep_led_success.getValue(), new byte[0]), 0);
	}

	public int typeABeepLedNostop(int on_time_ms, int off_time_ms, int repeat,
			int r_on_time_ms, int r_off_time_ms, int r_on_led_time_ms) {
		// Six big-endian shorts, 12 parameter bytes, under the same command and ack as
		// typeABeepLed.
		return Math.min(typeACommand(CmdCodeA.ctrl_beep_led.getValue(), shorts(on_time_ms, off_time_ms, repeat,
				r_on_time_ms, r_off_time_ms, r_on_led_time_ms), AckCodeA.ctrl_beep_led_success.getValue(),
				new byte[0]), 0);
	}

	public int typeASetTransmissionChannel(boolean use) {
		return Math.min(typeACommand(CMD_SET_CHANNEL, new byte[]{(byte) (use ? 1 : 0)}, ACK_OK, new byte[0]), 0);
	}

	/**
	 * @return 能力字节 负值：失败
	 */
	public int typeAGetDevCapabilities() {
		// A one-byte buffer keeps only the first payload byte, returned unsigned from 0 to 255; a
		// success with no payload also returns 0.
		byte[] caps = new byte[1];
		int ret = typeACommand(CMD_DEV_CAPABILITIES, NO_PARAM, ACK_OK, caps);
		return ret < 0 ? ret : caps[0] & 0xFF;
	}

	/**
	 * @return 程序代号的字节数 负值：失败
	 */
	public int typeACheckProgramCode(byte[] code) {
		return typeACommand(CMD_CHECK_PROGRAM_CODE, NO_PARAM, ACK_OK, code);
	}

	/** 每个值2字节，高字节在前 */
	private static byte[] shorts(int... values) {
		// Each value is cut to its low 16 bits, high byte first: 70000 (0x11170) is sent as 0x11
		// 0x70.
		byte[] b = new byte[values.length * 2];
		for (int i = 0; i < values.length; i++) {
			b[2 * i] = (byte) (values[i] >> 8);
			b[2 * i + 1] = (byte) values[i];
		}
		return b;
	}

	private static byte[] concat(byte[]... parts) {
		// Two passes: total the lengths, then copy the parts in order.
		int len = 0;
		for (byte[] part : parts) {
			len += part.length;
		}
		byte[] all = new byte[len];
		len = 0;
		for (byte[] part : parts) {
			System.arraycopy(part, 0, all, len, part.length);
			len += part.length;
		}
		return all;
	}
}

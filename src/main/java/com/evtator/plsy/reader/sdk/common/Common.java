/*
 * Turns the bytes a reader returns into Info objects. The base-message parsers skip the length
 * header, check that a full 256-byte text block is present, pick a field layout from the card type
 * stored near the block's end, and decode each field as trimmed UTF-16LE text. SAM ids are five
 * little-endian numbers formatted into one string, and appended addresses are cut into fixed-size
 * entries. authWay is read by CommonReader.checkAuth, so changing it affects readers authorised
 * afterwards.
 */
package com.evtator.plsy.reader.sdk.common;

import com.evtator.plsy.device.serialcomm.SerialComm;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 身份证数据的解析：基本信息（2字节文字长度、2字节照片长度[、2字节指纹长度]，高字节在前，
 * 随后256字节UCS-2LE文字），SAM编号，追加住址
 */
public class Common {
	/**
	 * 读卡器授权方式，默认由读卡器自证
	 */
	public static AuthWay authWay = AuthWay.BY_READER;

	private static final int TEXT_LEN = 256;

	/** GB 3304 民族代码 01-56 */
	private static final String[] NATIONS = {"汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝", "壮", "布依",
			"朝鲜", "满", "侗", "瑶", "白", "土家", "哈尼", "哈萨克", "傣", "黎", "傈僳", "佤", "畲", "高山",
			"拉祜", "水", "东乡", "纳西", "景颇", "柯尔克孜", "土", "达斡尔", "仫佬", "羌", "布朗", "撒拉",
			"毛南", "仡佬", "锡伯", "阿昌", "普米", "塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克", "德昂",
			"保安", "裕固", "京", "塔塔尔", "独龙", "鄂伦春", "赫哲", "门巴", "珞巴", "基诺"};

	/**
	 * 16字节SAM编号：两个2字节数、三个4字节数，均低字节在前
	 */
	public static int parseSAMID(Info.SAMIDInfo info, byte[] samid) {
		// Each field is padded to at least its digit width, so 5 prints as "05" and 12345 in a
		// %010d slot as "0000012345"; samid must hold 16 bytes or indexing throws.
		info.samID = String.format("%02d.%02d-%08d-%010d-%010d", le(samid, 0, 2), le(samid, 2, 2),
				le(samid, 4, 4), le(samid, 8, 4), le(samid, 12, 4));
		return ErrorCode.SUCCESS;
	}

	/**
	 * Starting from the last byte, each step shifts left by 8, so the byte at off ends up lowest:
	 * {0x34, 0x12} gives 0x1234 = 4660. A long keeps 4-byte values unsigned.
	 */
	private static long le(byte[] data, int off, int len) {
		long value = 0;
		for (int i = len - 1; i >= 0; i--) {
			value = (value << 8) | (data[off + i] & 0xFF);
		}
		return value;
	}

	/**
	 * SDT_ReadBaseMsg的数据：文字从第4字节起
	 */
	public static int ParseBaseData(byte[] pData, Info.IDCardInfo info) {
		return parseText(pData, 4, info);
	}

	/**
	 * SDT_ReadBaseFPMsg的数据：多2字节指纹长度，文字从第6字节起
	 */
	public static int ParseBaseFPData(byte[] pData, Info.IDCardInfo info) {
		return parseText(pData, 6, info);
	}

	/**
	 * The result code is dropped; on short data parseText returns before writing, so info keeps
	 * its previous values.
	 */
	public static void RTN_DecodeBaseMsg(byte[] pData, Info.IDCardInfo info) {
		ParseBaseData(pData, info);
	}

	/**
	 * @return 解析结果，数据不完整时为null
	 */
	public static Info.IDCardInfo DecodeBaseMsg(byte[] pData) {
		// A fresh info per call, so a failed parse yields null rather than a half-filled object.
		Info.IDCardInfo info = new Info.IDCardInfo();
		return ParseBaseData(pData, info) == ErrorCode.SUCCESS ? info : null;
	}

	public static Info.IDCardInfo DecodeBaseFPMsg(byte[] pData) {
		Info.IDCardInfo info = new Info.IDCardInfo();
		return ParseBaseFPData(pData, info) == ErrorCode.SUCCESS ? info : null;
	}

	/**
	 * 按第248-249字节的卡类型选布局：居民身份证（空白）、'J'卡、'I'卡；其他字母按居民身份证的布局
	 */
	private static int parseText(byte[] p, int off, Info.IDCardInfo info) {
		// Declared text length, high byte first: 0x01 0x00 gives 256. Larger values pass, but only
		// the first 256 text bytes are read.
		int textLen = ((p[0] & 0xFF) << 8) | (p[1] & 0xFF);
		if (textLen < TEXT_LEN || p.length < off + TEXT_LEN) {
			return ErrorCode.ErrCodeCommon_E_DataLen;
		}
		// Blank type bytes (trim drops NUL and spaces) mean a resident card 'C'; otherwise the two
		// bytes are read low byte first as a char, so 0x49 0x00 gives 'I'.
		char type = text(p, off + 248, 2).isEmpty() ? 'C' : (char) le(p, off + 248, 2);
		info.cardType = type;
		info.startDate = text(p, off + 188, 16);
		info.endDate = text(p, off + 204, 16);
		// Returns early so the shared layout below cannot overwrite these fields; nation and
		// address are left untouched.
		if (type == 'I') {
			info.englishName = text(p, off, 120);
			info.gender = gender(text(p, off + 120, 2));
			info.id = text(p, off + 122, 30);
			info.agencyCode = text(p, off + 152, 6);
			info.name = text(p, off + 158, 30);
			info.birthday = text(p, off + 220, 16);
			info.agency = text(p, off + 240, 8);
			return ErrorCode.SUCCESS;
		}
		info.name = text(p, off, 30);
		info.gender = gender(text(p, off + 30, 2));
		// 'J' cards keep the raw 2-character text at offset 238; other cards map a numeric code
		// through NATIONS.
		info.nation = type == 'J' ? text(p, off + 238, 4) : nation(text(p, off + 32, 4));
		info.birthday = text(p, off + 36, 16);
		info.address = text(p, off + 52, 70);
		info.id = text(p, off + 122, 36);
		info.agency = text(p, off + 158, 30);
		return ErrorCode.SUCCESS;
	}

	/**
	 * len bytes become len/2 characters; trim strips the space or NUL padding of fixed-width
	 * fields.
	 */
	private static String text(byte[] data, int off, int len) {
		return new String(data, off, len, StandardCharsets.UTF_16LE).trim();
	}

	private static String gender(String code) {
		return code.equals("1") ? "男" : code.equals("2") ? "女" : code;
	}

	private static String nation(String code) {
		// Only all-digit codes are parsed: "01" gives 汉, while "97" or non-digit text comes back
		// as the raw code.
		int n = code.matches("\\d+") ? Integer.parseInt(code) : 0;
		return n >= 1 && n <= NATIONS.length ? NATIONS[n - 1] : code;
	}

	/**
	 * pData: 2字节长度（高字节在前）后接len字节追加住址
	 */
	public static int parseMoreAddrInfo(Info.MoreAddrInfo info, byte[] pData, int len) {
		if (len < 0 || len > pData.length - 2) {
			return ErrorCode.ErrCodeCommon_E_DataLen;
		}
		List<String> addresses = new ArrayList<>();
		// Only whole entries are read: with entry size L and len = 2L + 5, two entries are read
		// and the last 5 bytes ignored. The len argument, not the header bytes in pData, sets the
		// count.
		for (int i = 0; i + SerialComm.LENGTH_MORE_ADDR <= len; i += SerialComm.LENGTH_MORE_ADDR) {
			String address = text(pData, 2 + i, SerialComm.LENGTH_MORE_ADDR);
			if (!address.isEmpty()) {
				addresses.add(address);
			}
		}
		info.addresses = addresses.toArray(new String[0]);
		return ErrorCode.SUCCESS;
	}
}

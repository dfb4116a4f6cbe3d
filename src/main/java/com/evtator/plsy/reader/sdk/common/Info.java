/*
 * Plain result holders that Common fills and callers read. String fields start as "" and the
 * address array as zero-length, so a field a card layout skips reads empty rather than null.
 */
package com.evtator.plsy.reader.sdk.common;

/**
 * 读卡结果的数据结构
 */
public class Info {

	/**
	 * 身份证信息，由Common按卡类型解析基本信息文字得到
	 */
	public static class IDCardInfo {
		/** 卡类型：67('C')居民身份证，74('J')港澳台居住证，73('I')外国人永久居留证，其他为卡上的字母 */
		public int cardType;
		/** 姓名；'I'卡为中文姓名 */
		public String name = "";
		/** 'I'卡的英文姓名 */
		public String englishName = "";
		/**
		 * 男 or 女 for codes 1 and 2, otherwise the raw code.
		 */
		public String gender = "";
		/** 民族；'J'卡为签发次数 */
		public String nation = "";
		public String birthday = "";
		/**
		 * Left empty by the 'I' layout.
		 */
		public String address = "";
		/** 公民身份号码；'I'卡为证件号码 */
		public String id = "";
		/** 签发机关；'I'卡为签发机关代码 */
		public String agency = "";
		/** 'I'卡的国籍代码 */
		public String agencyCode = "";
		public String startDate = "";
		/** 有效期截止日期，yyyyMMdd 或 "长期" */
		public String endDate = "";
	}

	/**
	 * SAM编号，形如 05.01-20200101-0000012345-0987654321
	 */
	public static class SAMIDInfo {
		public String samID = "";
	}

	/**
	 * 追加住址，每条70字节，不含空白条目
	 */
	public static class MoreAddrInfo {
		public String[] addresses = new String[0];
	}

	/**
	 * 网络读卡器的参数和状态
	 */
	public static class ReaderParas {
		public byte isConnected;
		public byte connectType;
		public byte connectionType;
		public byte cat1Model;
		public byte cat1Status;
		public byte useCache;
		public int port;
		public String platformUrl = "";
		public byte[] authData = new byte[256];
	}
}

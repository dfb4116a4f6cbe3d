/*
 * Defines the integer status codes the reader SDK returns: 0 and 1 signal success, and each
 * failure is a negative value in a band offset from a zero base. Common errors take -1 to -28 and
 * -100 to -108, USB errors start at -200, CCID at -300, smart-lock at -400 and
 * serial/authorization at -500, so the band tells a caller which layer failed.
 */
package com.evtator.plsy.reader.sdk.common;

public class ErrorCode {
	public static final int SUCCESS = 0;
	/**
	 * The only success value besides 0; a test of ret < 0 for failure accepts both, but a test of
	 * ret == 0 does not.
	 */
	public static final int SUCCESS_TYPE_BB = 1;
	
	/**
	 * Every code is derived from this base, so changing it shifts all of them and breaks callers
	 * that compare against literal numbers.
	 */
	private static final int ErrCodeCommonBase = 0;
	public static final int ErrCodeCommon_E_ObjIsNull = ErrCodeCommonBase - 1;
	public static final int ErrCodeCommon_E_WriteDataFail = ErrCodeCommonBase - 2;
	public static final int ErrCodeCommon_E_WaitResponseTimeOut = ErrCodeCommonBase - 3;
	public static final int ErrCodeCommon_E_CheckHeaderFail = ErrCodeCommonBase - 4;
	public static final int ErrCodeCommon_E_ReadMoreDataFail = ErrCodeCommonBase - 5;
	public static final int ErrCodeCommon_E_ChecksumErr = ErrCodeCommonBase - 6;
	/**
	 * Equals -7; CommonImpl's parsing base and fingerprint reads still read the card directly when
	 * the serial query returns this code.
	 */
	public static final int ErrCodeCommon_E_ResponseStateWordErr = ErrCodeCommonBase - 7;
	public static final int ErrCodeCommon_E_NotFindCard = ErrCodeCommonBase - 8;
	public static final int ErrCodeCommon_E_TypeAResponseAbnormal = ErrCodeCommonBase - 9;
	public static final int ErrCodeCommon_E_SetSAMPowerParamErr = ErrCodeCommonBase - 10;
	public static final int ErrCodeCommon_E_APDULengthTooLong = ErrCodeCommonBase - 11;
	public static final int ErrCodeCommon_E_InBufferTooShort = ErrCodeCommonBase - 12;
	public static final int ErrCodeCommon_E_UnwantedRemainLen = ErrCodeCommonBase - 13;
	public static final int ErrCodeCommon_E_DataLen = ErrCodeCommonBase - 14;
	/**
	 * CommonImpl returns this for every operation it does not handle.
	 */
	public static final int ErrCodeCommon_E_NotSupported = ErrCodeCommonBase - 15;
	public static final int ErrCodeCommon_E_AUTH_DEVICE_FAIL = ErrCodeCommonBase - 16;
	public static final int ErrCodeCommon_E_InvalidParam = ErrCodeCommonBase - 17;
	public static final int ErrCodeCommon_E_ReadHeaderFail = ErrCodeCommonBase - 18;
	public static final int ErrCodeCommon_E_FindBCardFail = ErrCodeCommonBase - 19;
	public static final int ErrCodeCommon_E_SelectBCardFail = ErrCodeCommonBase - 20;
	public static final int ErrCodeCommon_E_ReadBCardFail = ErrCodeCommonBase - 21;
	public static final int ErrCodeCommon_E_BCardAuthSAM_AFail = ErrCodeCommonBase - 22;
	public static final int ErrCodeCommon_E_SAM_AAuthBCardFail = ErrCodeCommonBase - 23;
	public static final int ErrCodeCommon_E_InBufferTooLong = ErrCodeCommonBase - 24;
	public static final int ErrCodeCommon_E_ReadDataFail = ErrCodeCommonBase - 25;
	public static final int ErrCodeCommon_E_ReadASectorFail = ErrCodeCommonBase - 26;
	public static final int ErrCodeCommon_E_SetProgramCodeFail = ErrCodeCommonBase - 27;
	public static final int ErrCodeCommon_E_GetProgramCodeFail = ErrCodeCommonBase - 28;
	/**
	 * The second common band starts at -100, leaving -29 to -99 free for further common codes
	 * before the two bands would meet.
	 */
	public static final int ErrCodeCommon_E_SectorNoErr = ErrCodeCommonBase - 100;
	public static final int ErrCodeCommon_E_BlockNoErr = ErrCodeCommonBase - 101;
	public static final int ErrCodeCommon_E_EncyTypeErr = ErrCodeCommonBase - 102;
	public static final int ErrCodeCommon_E_UnauthBymodel = ErrCodeCommonBase - 103;
	public static final int ErrCodeCommon_E_UnauthByMcuversion = ErrCodeCommonBase - 104;
	public static final int ErrCodeCommon_E_UnauthBySamid = ErrCodeCommonBase - 105;
	public static final int ErrCodeCommon_E_OPEN_FAIL = ErrCodeCommonBase - 106;
	public static final int ErrCodeCommon_E_NOT_FOUND_READER = ErrCodeCommonBase - 107;
	public static final int ErrCodeCommon_E_WrongAuthCode = ErrCodeCommonBase - 108;
	
	/**
	 * CCID codes use the band base itself and then step down by one, so
	 * ErrCodeCCID_E_SCARD_TRANSMIT is -307.
	 */
	private static final int ErrCodeCCID_E_BASE = ErrCodeCommonBase - 300;
	public static final int ErrCodeCCID_E_INIT_FAIL = ErrCodeCCID_E_BASE;
	public static final int ErrCodeCCID_E_SCARD_ESTABLISH_CONTEXT = ErrCodeCCID_E_BASE - 1;
	public static final int ErrCodeCCID_E_SCARD_LIST_READERS = ErrCodeCCID_E_BASE - 2;
	public static final int ErrCodeCCID_E_SCARD_CONNECT = ErrCodeCCID_E_BASE - 3;
	public static final int ErrCodeCCID_E_NAME_NOT_MATCH = ErrCodeCCID_E_BASE - 4;
	public static final int ErrCodeCCID_E_SCARD_DISCONNECT = ErrCodeCCID_E_BASE - 5;
	public static final int ErrCodeCCID_E_SCARD_RELEASE_CONTEXT = ErrCodeCCID_E_BASE - 6;
	public static final int ErrCodeCCID_E_SCARD_TRANSMIT = ErrCodeCCID_E_BASE - 7;
	
	/**
	 * USB codes take -200 and -201; new ones must stay above -300 to keep clear of the CCID band.
	 */
	private static final int ErrCodeUSB_E_BASE = ErrCodeCommonBase - 200;
	public static final int ErrCodeUSB_E_UNWANTED_INTERFACE_COUNT = ErrCodeUSB_E_BASE;
	public static final int ErrCodeUSB_E_VID_PID_NOT_MATCH = ErrCodeUSB_E_BASE - 1;
	
	/**
	 * Serial and authorization codes run from -500 to -508, the lowest band defined.
	 */
	private static final int ErrCodeSerial_E_BASE = ErrCodeCommonBase - 500;
	public static final int ErrCodeSerial_E_UNSUPPORTED_READ_MODE = ErrCodeSerial_E_BASE;
	public static final int ErrCodeSerial_E_AUTH_CODE_INVALID = ErrCodeSerial_E_BASE - 1;
	public static final int ErrCodeSerial_E_AUTH_CODE_BE_USED = ErrCodeSerial_E_BASE - 2;
	public static final int ErrCodeSerial_E_AUTH_CODE_BE_TAKED = ErrCodeSerial_E_BASE - 3;
	public static final int ErrCodeSerial_E_AUTH_CODE_EXPIRED = ErrCodeSerial_E_BASE - 4;
	public static final int ErrCodeSerial_E_AUTH_TIMEOUT = ErrCodeSerial_E_BASE - 5;
	public static final int ErrCodeSerial_E_SOFTWARE_NEED_UPDATE = ErrCodeSerial_E_BASE - 6;
	public static final int ErrCodeSerial_E_CONNECT_FAILED = ErrCodeSerial_E_BASE - 7;
	public static final int ErrCodeSerial_E_UNKNOW  = ErrCodeSerial_E_BASE - 8;
	
	/**
	 * Smart-lock codes take -400 to -402, although CommonImpl answers its smart-lock calls with
	 * the not-supported code instead.
	 */
	private static final int ErrCodeSmartLock_E_BASE = ErrCodeCommonBase - 400;
	public static final int ErrCodeSmartLock_E_NOT_IN_WHITELIST = ErrCodeSmartLock_E_BASE;
	public static final int ErrCodeSmartLock_E_EXPIRE = ErrCodeSmartLock_E_BASE - 1;
	public static final int ErrCodeSmartLock_E_UNAUTH = ErrCodeSmartLock_E_BASE - 2;
}

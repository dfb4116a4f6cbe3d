package com.evtator.plsy.reader.sdk.common;

/**
 * 读卡器授权方式：BY_READER 由读卡器自证（MCU版本或SAM编号），BY_DEVMODEL 按终端型号
 */
public enum AuthWay {
	BY_READER,
	BY_DEVMODEL
}

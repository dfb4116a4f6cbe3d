package com.evtator.plsy.reader.sdk.common;

import android.util.Log;

/**
 * 读卡日志：调试模式下各层的日志行都经由此类输出
 */
public class ReaderLog {
	private static final String TAG = "ReaderLog";
	private static final ReaderLog instance = new ReaderLog();

	public static ReaderLog getInstance() {
		return instance;
	}

	public void writeLog(String log) {
		Log.d(TAG, log);
	}

	/**
	 * The first len bytes as upper-case hex pairs, e.g. {0x55, 0xAA} gives "55AA".
	 */
	public static String toHexString(byte[] data, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len && i < data.length; i++) {
			sb.append(String.format("%02X", data[i]));
		}
		return sb.toString();
	}
}

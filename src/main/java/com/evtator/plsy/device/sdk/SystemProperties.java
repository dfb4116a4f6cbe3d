/*
 * Returns a system property, or def when it is unset, through android.os.SystemProperties.
 */
package com.evtator.plsy.device.sdk;

/**
 * 读取系统属性
 */
public class SystemProperties {
	public static String get(String key, String def) {
		return android.os.SystemProperties.get(key, def);
	}
}

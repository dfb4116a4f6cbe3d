package com.evtator.plsy.device.sdk;

import android.os.Build;

/**
 * 终端信息
 */
public class DeviceInfo {
	/**
	 * The terminal's model, by Build.MODEL; a model DeviceModel does not list is UNKNOWN.
	 */
	public static DeviceModel getDeviceModel() {
		for (DeviceModel model : DeviceModel.values()) {
			if (model != DeviceModel.UNKNOWN && model.name().equalsIgnoreCase(Build.MODEL)) {
				return model;
			}
		}
		return DeviceModel.UNKNOWN;
	}
}

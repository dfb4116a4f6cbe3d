/*
 * Terminal models that DeviceInfo matches against Build.MODEL by name, ignoring case.
 */
package com.evtator.plsy.device.sdk;

/**
 * 终端型号
 */
public enum DeviceModel {
	/**
	 * The result when no name matches.
	 */
	UNKNOWN
}

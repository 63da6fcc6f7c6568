/*
 * Holds the report key names for device usage, test reports and the test blaster id, plus a
 * default status of 0. Each instance keeps only its owning DeviceManager.
 */
package com.elvora.control.core;

public class ReportKeys {
// ---------------------------------------------------------------------------------------------------------
	public static final String DEVICE_USAGE_KEY = "DeviceUsage";
	public static final String TEST_REPORT_KEY = "TestReport";
	public static final String TEST_BLASTER_ID_KEY = "TestBlasterId";
	public static final int DEFAULT_STATUS = 0;

	final DeviceManager owner;

	public ReportKeys(DeviceManager owner) {
		this.owner = owner;
	}

} // end of class

/*
 * Holds the setting key names used to store device entries, MAC address, serial number, version
 * and file version, along with a version string. Each instance only keeps a reference to its
 * DeviceManager.
 */
package com.elvora.control.core;

/**
 * Key names used for device settings.
 */
public class DeviceKeys {
// ---------------------------------------------------------------------------------------------------------
	public static final String DEVICES_KEY = "DEVICES";
	public static final String MAC_KEY = "MAC";
	public static final String SN_KEY = "SN";
	public static final String VER_KEY = "VER";
	public static final String FILEVER_KEY = "FILEVER";

	public static final String CURRENT_VERSION = "1.0.1";
	
	final DeviceManager owner;

	public DeviceKeys(DeviceManager owner) {
		this.owner = owner;
	}

} // end of class

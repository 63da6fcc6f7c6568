/*
 * Holds the sync setting key names. Only TIMESTAMP_KEY is public, so the other four can be used
 * only inside this class. Each instance keeps a reference to its owning DeviceManager.
 */
package com.elvora.control.core;

/**
 * Key names used for sync settings.
 */
public class SyncKeys {
// ---------------------------------------------------------------------------------------------------------
	private static final String SYNC_KEY = "SYNC";
	private static final String ONLINE_SYNC_KEY = "ONLINESYNC";
	private static final String BLASTER_KEY = "BLASTER";
	private static final String IP_KEY = "IP";
	public static final String TIMESTAMP_KEY = "TIMESTAMP";
	
	final DeviceManager owner;

	public SyncKeys(DeviceManager owner) {
		this.owner = owner;
	}

} // end of class

/*
 * Sets the manager's syncTime from NTP, falling back to the device clock when the fetch returns 0.
 */
package com.elvora.control.core;

import com.elvora.quickset.ntp.NtpClient;

import java.util.Date;

class SyncTimeThread extends Thread {
	final DeviceManager manager;
	
	SyncTimeThread(DeviceManager manager) {
		super();
		this.manager = manager;
	}
	
	@Override
	public void run() {
		manager.syncTime = NtpClient.fetchTime();
		if (manager.syncTime == 0) manager.syncTime = System.currentTimeMillis();
		manager.logger.developer("Sync time = " + new Date(manager.syncTime).toGMTString());
	}

}

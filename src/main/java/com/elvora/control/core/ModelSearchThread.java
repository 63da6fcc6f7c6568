/*
 * Records when a model search happened, using the local clock first and then NTP time when the
 * stored search time is still zero. If NTP fails, it starts the manager's time-sync thread, unless
 * one already exists, to keep trying. Settings are saved only when the search time was zero, and
 * it always clears the manager's onlineSyncRunning flag at the end.
 */
package com.elvora.control.core;

import com.elvora.quickset.ntp.NtpClient;

import java.util.Date;

class ModelSearchThread extends Thread {
	final DeviceManager manager;
	
	ModelSearchThread(DeviceManager manager) {
		super();
		this.manager = manager;
	}

// ---------------------------------------------------------------------------------------------------------

	@Override
	public void run() {
		manager.syncTime = System.currentTimeMillis();
		manager.logger.developer("Set Model search time: " + new Date(manager.syncTime).toGMTString());

		// A nonzero searchTime counts as already set, so no NTP call or save happens and syncTime
		// keeps the local clock value.
		if (manager.searchTime == 0) {
			manager.searchTime = NtpClient.fetchTime();
			// if available, override the request time by ntp time
			manager.logger.developer("Set last Model search time: " + new Date(manager.searchTime).toGMTString());

			if (manager.searchTime != 0) {
				manager.syncTime = manager.searchTime; // ntp time
			} else {
				// if fetch time was unsuccessful, launch sync thread
				if (manager.syncThread == null) {
					manager.startSyncThread();
				}
			}
			
			manager.saveSettings();
		}
		// Cleared on every path through run, so another sync can start.
		manager.onlineSyncRunning = false;
	}

}

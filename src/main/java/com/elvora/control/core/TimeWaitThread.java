/*
 * Retries NTP time in the background until it succeeds, the thread is interrupted or the manager
 * asks it to stop. It then stores the result as the manager's search time and saves settings.
 * Between attempts, including while the network is down, it waits ten minutes on its own monitor.
 */
package com.elvora.control.core;

import com.elvora.quickset.ntp.NtpClient;

class TimeWaitThread extends Thread {
	final DeviceManager manager;
	
	TimeWaitThread(DeviceManager manager) {
		super();
		this.manager = manager;
	}
	
// ---------------------------------------------------------------------------------------------------------

	@Override
	public void run() {
		try {
			long start = System.currentTimeMillis();
			long searchStart = 0;
			long retry = 0;
			
			while(!this.isInterrupted() && !manager.stopRequested) {
				if(QSApp.checkNetworkAvailable()) {
					searchStart = NtpClient.fetchTime();
					// Stored before the success check, so a failed fetch leaves searchTime at 0.
					manager.searchTime = searchStart;
					if(searchStart > 0) {
						// shift the ntp time back by the time spent waiting
						retry = System.currentTimeMillis() - start;
						if(retry > 0) {
							manager.searchTime = searchStart - retry;
						}
						manager.saveSettings();
						break;
					}
				}
				
				// If ntp has not been updated, sleep for 10 minutes
				synchronized(this) {
					// The catch sets the interrupt flag again, which the exception had cleared, so
					// the loop condition sees it and ends.
					try { wait(DeviceManager.tenMinutesMillis); }
					catch(InterruptedException e) { interrupt(); }
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			manager.logger.logException(e);
		}
		
		// Runs after a normal exit and after a caught exception, so the manager can start a new
		// sync thread later.
		manager.syncThread = null;
	}

}

package com.elvora.control.core;

class OnlineSyncThread extends Thread {
	final DeviceManager manager;
	
	OnlineSyncThread(DeviceManager manager) {
		super();
		this.manager = manager;
	}

	/* Thread to check for and run the Online Sync.
	 * After a one minute delay, the check is done once every 60 minutes.
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		try {
			Thread.sleep(60000);
		} catch (InterruptedException e) {
			e.printStackTrace();
			// Kept, so the loop below sees it and ends.
			interrupt();
		}
	
		manager.logger.developer("Online Sync Manager thread started");
		while(true) {
			try {
				if (!Thread.interrupted()) {
					if (manager.isOnlineSyncDue() && QSApp.isRegistered()) {
						manager.runOnlineSync();
					} else {
						manager.logger.developer("Online Sync Manager: sync not required");
					}
					Thread.sleep(DeviceManager.oneHourMillis);
				} else {
					throw new InterruptedException();
				}
			} catch (InterruptedException ie) {
				manager.logger.developer("Online Sync Manager thread interrupted");
				break;
			} catch (Exception e) {
				e.printStackTrace();
				manager.logger.logException(e);
			}
		}
	}

}

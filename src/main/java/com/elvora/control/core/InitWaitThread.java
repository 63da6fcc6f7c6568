/*
 * Waits in the background until the service has started and the DeviceManager reports ready,
 * checking every 20 ms. It then marks the manager class as initialized and calls notifySetupReady.
 * That call also happens when the wait times out after 30 seconds or the manager stops running.
 */
package com.elvora.control.core;

class InitWaitThread extends Thread {
	final DeviceManager manager;
	
	InitWaitThread(DeviceManager manager) {
		super();
		this.manager = manager;
	}
	
	@Override
	public void run() {
		try {
			long startTime = System.currentTimeMillis();
			long currentTime = 0;
			
			while(!DeviceManager.initialized && manager.running) {
				Thread.sleep(20);
				if(QuickSetService.isServiceStarted()) {
					if(manager.ready) {
						DeviceManager.initialized = true;
						break;
					}
				}
				
				currentTime = System.currentTimeMillis() - startTime;
				if(currentTime > 30000) {
					manager.logger.debug(" --- Timeout on initialization after 30000ms");
					break;
				}
			}
			
			// Reached after success, timeout or manager shutdown, so listeners are told setup has
			// ended even when initialization did not finish.
			manager.notifySetupReady();
		}
		catch(Exception e) {
			e.printStackTrace();
			manager.logger.logException(e);
		}
		finally {
			// Clears the manager's reference whatever the outcome, so a new init thread can be
			// started.
			manager.initThread = null;
		}
	}

}

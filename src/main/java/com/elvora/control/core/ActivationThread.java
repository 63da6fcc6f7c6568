/*
 * Registers the user with an online activation service and then submits a system report, on a
 * background thread that retries every 30 seconds. Each pass checks the network, blocks until the
 * service has started or DeviceManager is initialised, and calls QuickSetApi.createUser. A zero
 * result builds the system info, submits it with the returned ueiRc, and marks the app registered
 * and saves settings. The loop ends when the report succeeds, after three rejected activations, or
 * on interrupt, and the finally block clears app.configThread.
 */
package com.elvora.control.core;

import com.elvora.quickset.online.CreateUserResponse;
import com.elvora.quickset.online.QuickSetApi;
import com.elvora.quickset.online.ReportApi;
import com.elvora.quickset.online.SubmitReportResponse;

class ActivationThread
	extends Thread
{
	final QSApp app;
	
	/**
	 * Read at the top of each pass, so setting it false from outside stops the thread only after
	 * the current 30-second wait; it is also cleared after the third rejected activation.
	 */
	public boolean running = true;
	
	ActivationThread(QSApp app) {
		this.app = app;
	}

	@Override
	public void run() {
		try {
			// Counts only non-null responses with a nonzero result; a null response or a missing
			// user id never counts, so those cases retry every 30 seconds with no limit.
			int retryCount = 0;
			while ((!isInterrupted()) && running) {
				app.log.debug("Activation Thread: checking internet connection...");
				if (QSApp.checkNetworkAvailable()) {
					// Polls every 500 ms with no timeout until either the service has started or
					// DeviceManager is initialised, or the thread is interrupted.
					while (!(QuickSetService.isServiceStarted() || DeviceManager.isInitialized()))
					{
						try {
							sleep(500);
						} catch (Exception e) {
							// Interrupted: the thread ends.
							return;
						}
					}
					// A null or empty user id is only logged, and the loop keeps waiting and
					// checking it.
					if (app.userId != null && app.userId.length() > 0)
					{
						app.log.developer("Activation Thread: calling activation web service: " + app.activationUrl + ", " + app.oemId + ", " + app.productId + ", " + app.userId);

						CreateUserResponse createUserResponse = QuickSetApi.createUser(
								app.activationUrl, 
								app.oemId, 
								app.productId, 
								app.userId);
						
						app.log.developer("---- calling CreateUser...");
						if (createUserResponse != null) {
							app.log.developer("---- calline CreateUser: " + createUserResponse.CreateUserResult);
						} else {
							app.log.developer("---- calline CreateUser: null");
						}
						
						if (createUserResponse != null && createUserResponse.CreateUserResult == 0) {
							app.log.debug("Online activation: authentication passed");
	
							String report = app.buildSystemInfo();
	
							SubmitReportResponse reportResponse =
									ReportApi.submitReport(app.reportingUrl, "SystemInfo", 0, "SystemReport", "TestBlasterId", report, createUserResponse.ueiRc);
							
							app.log.developer("System info: " + report);
	
							// Registration is saved as soon as activation passes, whatever the
							// report returns; if the report fails or is null, the loop goes on and
							// createUser is called again on the next pass.
							app.registered = true;
							app.saveSettings();
							
							if (reportResponse != null && reportResponse.SubmitReportResult == 0) {
								app.log.debug("Online report success: " + reportResponse.SubmitReportResult);
								break;
							} else if (reportResponse != null) {
								app.log.debug("Online report failed: " + reportResponse.SubmitReportResult);
							}
						} else if (createUserResponse != null) {
							app.log.debug("Online activation: retry");
							retryCount++;
							// Example: three nonzero results on three passes take retryCount to 3,
							// which stops the thread.
							if (retryCount >= 3) {
								app.log.error("Activation failed due to no valid user info!");
								running = false;
								break;
							}
							app.log.debug("Activation Thread: online activation failed: " + createUserResponse.CreateUserResult);
						} else {
							app.log.debug("Activation Thread: online activation failed");
						}

					} else {
						app.log.error("Invalid user Id");
					}
				}
				// Waits on this thread object for up to 30 seconds; a notify on it wakes the loop
				// early, and an interrupt throws InterruptedException into the outer catch, which
				// ends the thread.
				synchronized (this) {
					wait(30000);
				}
			}
		} catch (Exception e) {
			app.log.error("Activation failed.");
		}finally {
			app.log.debug("Activation Thread finished");
			// Runs on every exit path, including the early return from the inner sleep, so app
			// never keeps a reference to this finished thread.
			app.configThread = null;
		}
	}
}

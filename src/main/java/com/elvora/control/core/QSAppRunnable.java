/*
 * Calls app.startConfigThread on whichever thread runs it, printing and logging any exception
 * instead of letting it escape.
 */
package com.elvora.control.core;

class QSAppRunnable
	implements Runnable
{
	final QSApp app;
	
	QSAppRunnable(QSApp app) {
		this.app = app;
	}
	
	@Override
	public void run() {
		try {
			app.startConfigThread();
		} catch (Exception e) {
			e.printStackTrace();
			app.log.logException(e);
		}
	}
}

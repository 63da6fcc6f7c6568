/*
 * Calls the controller's activation check on its own thread so the caller does not block; any
 * exception is written to the file log.
 */
package com.elvora.control;

import com.elvora.filelog.FileLogger;

class ServiceWorkerThread extends Thread {

    final Service service;

    ServiceWorkerThread(Service service) {
        this.service = service;
    }

    @Override
    public void run() {
        try {
            // The result is discarded; only the call itself matters.
            service.controller.isActivated();
        } catch (Exception e) {
            FileLogger.getInstance().error(e.toString());
        }
    }
}

/*
 * Runs as a timer task that unbinds the owning Service's control service. It catches every
 * exception so that a failure is only logged.
 */
package com.elvora.control;

import android.util.Log;

import java.util.TimerTask;

class ServiceTimerTask extends TimerTask {

    final Service service;

    ServiceTimerTask(Service service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.logger.debug("Internal timer expired...");
        try {
            // An exception escaping a TimerTask would cancel the whole Timer, so it is caught and
            // logged here.
            service.unbindControlService();
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("UEI.SmartControl", ex.toString());
        }
    }

}

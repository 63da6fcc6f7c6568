/*
 * Keeps the owning Service's binder field in step with the Android binding. onServiceConnected
 * stores the bound binder and onServiceDisconnected clears it to null, so code reading
 * service.boundBinder must handle null.
 */
package com.elvora.control;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Implementation artifacts of the Service class

class ServiceBindingListener implements ServiceConnection {

    final Service service;

    ServiceBindingListener(Service service) {
        this.service = service;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder boundService) {
        service.boundBinder = boundService;
        service.logger.debug("Internal service binding...");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // Android calls this when the connection is lost, not on a normal unbind.
        service.boundBinder = null;
    }
}

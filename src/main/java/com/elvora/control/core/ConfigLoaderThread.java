/*
 * Runs the setup's removeUnusedCodes on a separate thread so the caller does not wait for it.
 */
package com.elvora.control.core;

class ConfigLoaderThread extends Thread {

    final SetupBinder setup;

    ConfigLoaderThread(SetupBinder setup) {
        this.setup = setup;
    }

    @Override
    public void run() {
        setup.removeUnusedCodes();
    }
}

/*
 * Runs one blaster discovery pass on a background thread. It starts discovery, waits five seconds,
 * stops it, hands the found devices to the blaster and then refreshes the setup's blaster list.
 */
package com.elvora.control.core;

import com.elvora.driver.UeiDiscovery;

class BlasterDiscoveryThread extends Thread {

    final SetupBinder setup;

    BlasterDiscoveryThread(SetupBinder setup) {
        this.setup = setup;
    }

    @Override
    public void run() {
        if (setup.discovery == null) {
            // The discovery object is created lazily and kept on the setup, so later passes reuse
            // it.
            setup.discovery = UeiDiscovery.getInstance();
        }

        setup.logger.developer(" #### Setup.startBlasterDiscovery: call _BlasterDiscovery.Start()");
        setup.discovery.start();

        try {
            // Discovery runs for a fixed 5000 ms window. An interrupt ends the wait early, yet
            // stop and the list update still happen with whatever was found.
            Thread.sleep(5000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        setup.logger.developer(" #### Setup.startBlasterDiscovery: call _BlasterDiscovery.Stop()");
        setup.discovery.stop();

        // The devices are read after stop, so the list is complete for this pass.
        setup.blaster.setExtraCodesets(setup.discovery.getDevices());
        setup.updateBlasterList();
    }
}

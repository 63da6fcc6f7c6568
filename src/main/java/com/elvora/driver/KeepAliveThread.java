/*
 * Counts idle time after disconnect() or setClosing(false) and calls stop() once the count reaches
 * 5000, adding 10 per pass of a 10 ms wait, so about 500 passes. While keepAliveFlag is false the
 * thread parks on keepAliveLock; setClosing(false) sets the flag and notifies to resume it, and
 * the send thread clears the flag after a successful write during a running countdown.
 */
package com.elvora.driver;

class KeepAliveThread extends Thread {
    final TcpDataComm comm;

    KeepAliveThread(TcpDataComm comm) {
        super();
        this.comm = comm;
    }

    public void run() {
        super.run();
        try {
            while (!isInterrupted() && !comm.stopped && comm.keepAliveCounter < 5000L) {
                try {
                    try {
                        synchronized (comm.keepAliveLock) {
                            comm.keepAliveLock.wait(10L);
                        }
                    } catch (Exception e) {
                    }
                    if (!comm.keepAliveFlag) {
                        synchronized (comm.keepAliveLock) {
                            comm.keepAliveLock.wait();
                        }
                        // Resuming from a park restarts the count from zero.
                        comm.keepAliveCounter = 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    comm.logger.logException(e);
                }
                // Holding sendLock keeps the increment and stop() from overlapping setClosing,
                // which holds the same lock.
                comm.sendLock.lock();
                try {
                    if (!comm.stopped) {
                        comm.keepAliveCounter += 10L;
                        if (comm.keepAliveCounter >= 5000L) {
                            comm.logger.developer("Keep alive thread expired!");
                            comm.stop();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    comm.logger.logException(e);
                } finally {
                    comm.sendLock.unlock();
                }
            }
            comm.keepAliveThread = null;
        } catch (Exception e) {
            e.printStackTrace();
            comm.logger.logException(e);
        }
    }
}

/*
 * Polls the connected socket for bytes every 10 ms and queues each batch as one byte array in
 * receivedData under dataLock, then calls the listener, which can drain the queue through read().
 * It runs until stop() sets stopped; stop() also notifies receiveLock to cut the current wait
 * short.
 */
package com.elvora.driver;

import java.io.InputStream;

class ReceiveThread extends Thread {

    final TcpDataComm comm;

    ReceiveThread(TcpDataComm comm) {
        super();
        this.comm = comm;
    }

    public void run() {
        super.run();
        try {
            while (!isInterrupted() && !comm.stopped) {
                if (comm.socket != null && comm.socket.isConnected()) {
                    InputStream stream = comm.socket.getInputStream();
                    try {
                        // available() does not block, so the thread keeps returning to its stopped
                        // check; zero means nothing arrived since the last pass.
                        int bytesIn = stream.available();
                        if (bytesIn > 0) {
                            byte[] data = new byte[bytesIn];
                            int bytesRead = stream.read(data);
                            comm.logger.developer("TCP recv data: "
                                    + bytesRead);
                            comm.dataLock.lock();
                            try {
                                comm.receivedData.add(data);
                            } catch (Exception e) {
                                e.printStackTrace();
                                comm.logger.logException(e);
                            } finally {
                                comm.dataLock.unlock();
                            }
                            // The listener runs after dataLock is released and receives the driver
                            // itself, from which it can pull the queued bytes with read().
                            if (comm.listener != null) {
                                comm.listener.onData(this.comm);
                            }
                        }
                        try {
                            synchronized (comm.receiveLock) {
                                comm.receiveLock.wait(10L);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            comm.logger.logException(e);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        comm.logger.logException(e);
                        // Any read failure ends the thread at once.
                        return;
                    }
                }
            }
            comm.receiveThread = null;
        } catch (Exception e) {
            e.printStackTrace();
            comm.logger.logException(e);
        }
    }
}

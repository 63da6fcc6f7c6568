/*
 * Moves bytes handed over by write() to the socket: every 10 ms it takes pendingBytes under
 * sendLock, writes and flushes them, sets writeDone and wakes the writer waiting on writtenLock. A
 * failed write tears the whole connection down through stop(), while a successful one clears the
 * keep-alive flag when a countdown is running, holding off the idle close. The thread exits once
 * stopped is set.
 */
package com.elvora.driver;

import com.elvora.filelog.LogLevel;
import java.io.OutputStream;

class SendThread extends Thread {
    final TcpDataComm comm;

    SendThread(TcpDataComm comm) {
        super();
        this.comm = comm;
    }

    public void run() {
        super.run();
        try {
            while (!comm.stopped) {
                try {
                    synchronized (comm.sendWaitLock) {
                        comm.sendWaitLock.wait(10L);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    comm.logger.logException(e);
                }
                if (!comm.stopped) {
                    comm.sendLock.lock();
                    // Taking and nulling pendingBytes in one locked step means each buffer is sent
                    // at most once and a later write() can hand in the next one.
                    comm.writeDone = false;
                    byte[] bytes = comm.pendingBytes;
                    comm.pendingBytes = null;
                    comm.sendLock.unlock();
                    try {
                        if (bytes != null && comm.socket != null && comm.socket.isConnected()) {
                            try {
                                OutputStream stream = comm.socket.getOutputStream();
                                stream.write(bytes);
                                stream.flush();
                                if (comm.logger.getLevel() == LogLevel.DEVELOPER) {
                                    StringBuilder sb = new StringBuilder();
                                    for (byte b : bytes) {
                                        // Masking with 0xff prints each byte as 0 to ff without
                                        // padding, so {0x0A, 0xFF} logs as "a ff ".
                                        sb.append(Integer.toHexString(b & 0xff));
                                        sb.append(" ");
                                    }
                                    comm.logger.developer("=== TCPDataCommd Send: "
                                            + sb.toString());
                                }
                                comm.writeDone = true;
                                synchronized(comm.writtenLock) {
                                    comm.writtenLock.notifyAll();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                comm.logger.logException(e);
                            }
                            // writeDone is still false here only if something in the block above
                            // threw before it was set.
                            if (!comm.writeDone) {
                                comm.stop();
                            } else {
                                // a successful write resets the keep-alive countdown
                                if (comm.keepAliveCounter > 0) {
                                    comm.keepAliveFlag = false;
                                    comm.keepAliveCounter = 0;
                                }
                            }
                        } else {
                            // With nothing to send or no connected socket, writeDone stays false
                            // and waiting writers are woken, so write() returns false without
                            // sitting out its full 100 ms.
                            comm.writeDone = false;
                            synchronized(comm.writtenLock) {
                                comm.writtenLock.notifyAll();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        comm.logger.logException(e);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            comm.logger.logException(e);
        } finally {
            // Clearing the reference in finally lets startSendThread create a new thread after the
            // next connect.
            comm.sendThread = null;
        }
    }
}

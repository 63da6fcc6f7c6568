/*
 * Runs the blocking socket connect off the caller's thread so connect() can wait on connectLock
 * with its own timeout. On success it tunes the socket and starts the send thread; on failure, or
 * when stop() ran meanwhile, it closes the socket.
 */
package com.elvora.driver;

import java.net.InetSocketAddress;

/**
 * Blocks up to connectTimeout in connect, then notifies connect(). A failed connect closes the
 * socket before the notify.
 */
class ConnectThread extends Thread {
    final TcpDataComm comm;
    ConnectThread(TcpDataComm comm) {
        super();
        this.comm = comm;
    }
    @Override
    public void run() {
        try {
            comm.logger.developer("--- TCPDataComm.connectInternal connecting socket");
            if (comm.socket != null) {
                comm.socket.connect(new InetSocketAddress(comm.host, comm.port), comm.connectTimeout);
                comm.socket.setKeepAlive(true);
                comm.socket.setReceiveBufferSize(512);
                comm.socket.setSendBufferSize(512);
                comm.socket.setTcpNoDelay(true);
                // connect() returns this value after its wait, so it must be set before the notify
                // below.
                comm.connected = comm.socket.isConnected();
                if (comm.connected && !comm.stopped) {
                    comm.startSendThread();
                    comm.logger.developer( "--- TCPDataComm.connectInternal SOCKET CONNETED!");
                } else {
                    comm.logger.info("--- TCP DataComm: FAILED TO CONNET!");
                    comm.closeSocket();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            comm.logger.error(e.toString());
            comm.closeSocket();
        }
        synchronized (comm.connectLock) {
            comm.connectLock.notifyAll();
        }
        // Clearing the reference lets the next startConnectThread create a fresh thread.
        comm.connectThread = null;
    }

}

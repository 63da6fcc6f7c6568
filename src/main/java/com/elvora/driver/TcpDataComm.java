/*
 * Drives a TCP link through helper threads that share its package-private fields: ConnectThread
 * opens the socket, SendThread writes the single pendingBytes buffer, ReceiveThread queues
 * incoming chunks in receivedData, and KeepAliveThread closes the link after an idle countdown.
 * write() connects on demand, hands its bytes to the send thread and waits briefly for writeDone,
 * while read() pops queued chunks. stop() raises stopped, wakes the waiting threads, drops the
 * queue and closes the socket, clearing the send, receive and keep-alive references so the next
 * connect() starts fresh ones.
 */
package com.elvora.driver;

import com.elvora.filelog.FileLogger;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TcpDataComm implements CommDriver {
    public static final int PORT = 54000;
    private static final int DEFAULT_TIMEOUT = 2000;//in milliseconds
    private static final int POLL_INTERVAL = 10;//milliseconds
    private static final int KEEP_ALIVE_LIMIT = 5000;
    private static final int BUFFER_SIZE = 512;
    DataListener listener = null;

    String host = null;
    int port = 0;

    Socket socket = null;

    /**
     * Queue of byte arrays in arrival order, guarded by dataLock; null after stop() until
     * initSocket creates a new one.
     */
    ArrayList receivedData = null;
    final Lock dataLock = new ReentrantLock();
    Thread receiveThread = null;
    /**
     * The send, receive and keep-alive loops all check this flag; stop() sets it and connect()
     * clears it.
     */
    boolean stopped = false;

    private final Lock conditionLock = new ReentrantLock();
    final Condition lockCondition = conditionLock.newCondition();
    /**
     * Nulling the socket makes isOpen() false and the send and receive loops skip I/O; the field
     * is nulled even when close throws.
     */
    final void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
                logger.logException(e);
            }
            socket = null;
        }
    }

    boolean connected = false;

    int connectTimeout = 2000;

    /**
     * Idle count in steps of 10, raised by KeepAliveThread and reset by a successful send;
     * reaching 5000 triggers stop().
     */
    long keepAliveCounter = 0;
    Thread keepAliveThread = null;

    FileLogger logger = null;

    public TcpDataComm(String host, int port) {
        super();
        logger = FileLogger.getInstance();
        this.host = host;
        this.port = port;
    }

    private void startConnectThread() {
        if (connectThread == null) {
            connectThread = new ConnectThread(this);
            connectThread.setPriority(8);
            connectThread.start();
        }
    }
    private void clearReceivedData() {
        dataLock.lock();
        try {
            if (receivedData != null) {
                receivedData.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.logException(e);
        } finally {
            dataLock.unlock();
        }
    }
    /**
     * stopped is set before the wake-ups so each woken thread sees it and leaves its loop;
     * KeepAliveThread and setClosing call this while holding sendLock, which is reentrant.
     */
    final void stop() {
        logger.debug("disconnet process...");
        stopped = true;
        stopKeepAlive();
        stopSendThread();
        stopReceiveThread();
        releaseReceivedData();
        closeSocket();
    }
    /**
     * Always replaces the socket with a new unconnected one; the queue and receive thread are
     * created only when no receive thread is registered, so a running one keeps its existing
     * queue.
     */
    private void initSocket() {
        logger.debug("init socket...");
        closeSocket();
        try {
            socket = new Socket();
        } catch (Exception e) {
            e.printStackTrace();
            logger.logException(e);
        }
        if (receiveThread == null) {
            try {
                dataLock.lock();
                try {
                    receivedData = new ArrayList();
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.logException(e);
                } finally {
                    dataLock.unlock();
                }
                startReceiveThread();
            } catch (Exception e) {
                e.printStackTrace();
                logger.logException(e);
            }
        }
    }

    final Lock sendLock = new ReentrantLock();

    /**
     * Plain monitors used only for wait and notify: keepAliveLock parks the keep-alive thread,
     * receiveLock and sendWaitLock pace the receive and send polls, connectLock signals connect
     * completion, and writtenLock signals a finished send.
     */
    Object keepAliveLock = new Object();
    Object receiveLock = new Object();
    boolean keepAliveFlag = false;
    Object connectLock = new Object();
    Thread connectThread = null;
    SendThread sendThread = null;
    Object sendWaitLock = new Object();
    Object writtenLock = new Object();
    /**
     * Single-slot outbox: write() stores here and SendThread takes and nulls it; a newer write()
     * replaces bytes not yet taken.
     */
    byte[] pendingBytes = null;
    boolean writeDone = false;

    final void startSendThread() {
        if (sendThread == null) {
            sendThread = new SendThread(this);
            sendThread.setPriority(8);
            sendThread.start();
        }
    }

    /**
     * Starts a thread only if none is registered, with count and flag reset so it parks until
     * setClosing(false) sets the flag.
     */
    private void startKeepAlive() {
        if (keepAliveThread == null) {
            logger.developer("  TCPDataComm start Keep Alive Thread...");
            keepAliveThread = new KeepAliveThread(this);
            keepAliveFlag = false;
            keepAliveCounter = 0;
            keepAliveThread.setPriority(1);
            keepAliveThread.start();
        }
    }

    /**
     * Only wakes the send thread so it rechecks stopped; it does not wait for the thread to end.
     */
    private void stopSendThread() {
        if (sendThread != null) {
            try {
                synchronized (sendWaitLock) {
                    sendWaitLock.notifyAll();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            sendThread = null;
        }
    }

    private void startReceiveThread() {
        if (receiveThread == null) {
            receiveThread = new ReceiveThread(this);
            receiveThread.setPriority(8);
            receiveThread.start();
        }
    }
    private void stopReceiveThread() {
        if (receiveThread != null) {
            try {
                synchronized (receiveLock) {
                    receiveLock.notifyAll();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            receiveThread = null;
        }
    }
    /**
     * Clearing the flag and notifying releases a parked keep-alive thread, which then sees stopped
     * and exits.
     */
    private void stopKeepAlive() {
        keepAliveFlag = false;
        try {
            synchronized (keepAliveLock) {
                keepAliveLock.notifyAll();
            }
            if (keepAliveThread != null) {
                synchronized (keepAliveLock) {
                    keepAliveLock.notifyAll();
                }
                keepAliveThread = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Nulling the queue makes read() return null until initSocket creates a new one.
     */
    private void releaseReceivedData() {
        dataLock.lock();
        try {
            if (receivedData != null) {
                receivedData.clear();
            }
            receivedData = null;
        } catch (Exception e) {
            e.printStackTrace();
            logger.logException(e);
        } finally {
            dataLock.unlock();
        }
    }

    @Override
    public ConnectionType getType() {
        return ConnectionType.TCP;
    }

    @Override
    public String getName() {
        return "TCPDataComm";
    }

    /**
     * Does not close at once: it arms the idle countdown, so the link closes after about 500
     * ten-millisecond passes unless a successful write clears the keep-alive flag first.
     */
    @Override
    public void disconnect() {
        setClosing(false);
    }

    @Override
    public void setListener(DataListener listener) {
        this.listener = listener;

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void setAddress(String address) {
        host = address;
    }

    /**
     * true stops immediately; false starts the keep-alive thread if needed and sets keepAliveFlag
     * under keepAliveLock with a notify, which wakes a parked thread and restarts its count from
     * zero.
     */
    @Override
    public void setClosing(boolean closed) {
        sendLock.lock();
        try {
            if (closed) {
                stop();
            } else {
                startKeepAlive();
                synchronized (keepAliveLock) {
                    keepAliveFlag = true;
                    keepAliveLock.notifyAll();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.logException(e);
        } finally {
            sendLock.unlock();
        }
    }

    @Override
    public boolean isOpen() {
        boolean ret = false;
        try {
            if (socket != null && socket.isConnected()) {
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.logException(e);
        }
        return ret;
    }

    /**
     * Returns the writeDone flag after waiting up to 100 ms for the send thread; null input or a
     * failed connect returns false without queuing anything.
     */
    @Override
    public boolean write(byte[] bytes) {
        boolean ok = false;
        logger.developer("TCPDataComm: writeBytes...");
        if (bytes != null) {
            if (connect()) {
                // If a previous buffer has not been taken yet, pause up to 100 ms to give the send
                // thread a pass before it is replaced.
                if (pendingBytes != null) {
                    try {
                        synchronized(sendWaitLock) {
                            sendWaitLock.wait(100);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        logger.logException(e);
                    }
                }
                sendLock.lock();
                try {
                    writeDone = false;
                    pendingBytes = bytes;
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.logException(e);
                } finally {
                    sendLock.unlock();
                }
                try {
                    if (!writeDone) {
                        synchronized(writtenLock) {
                            writtenLock.wait(100);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.logException(e);
                }
                ok = writeDone;
            }
        }
        return ok;
    }

    @Override
    public byte[] read() {
        byte[] result = null;
        dataLock.lock();
        if (receivedData != null) {
            boolean isEmpty = true;
            try {
                while (isEmpty) {
                    if (receivedData.size() > 0) {
                        result = (byte[]) receivedData.get(0);
                        receivedData.remove(0);
                        if (result != null && result.length != 0)  {
                            isEmpty = false;
                        }
                    } else {
                        // only empty packets were queued
                        result = null;
                        isEmpty = false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.logException(e);
            } finally {
                dataLock.unlock();
            }
        } else {
            dataLock.unlock();
        }
        return result;
    }

    @Override
    public String getPath() {
        return host;
    }

    @Override
    public void reopen() {
        closePort();
    }

    @Override
    public void removeListener(DataListener listener) {
        this.listener = null;
    }

    @Override
    public boolean connect()  {
        try {
            connected = false;
            stopped = false;
            if(socket != null && socket.isConnected()) {
                connected = true;
            } else {
                logger.info("---connect...!");
                initSocket();
                startConnectThread();
                synchronized (connectLock) {
                    connectLock.wait(DEFAULT_TIMEOUT);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.logException(e);
            // Marking stopped makes any helper threads already started leave their loops.
            stopped = true;
        }
        return connected;
    }

    @Override
    public void closePort() {
        try {
            stop();
        } catch (Exception e) {
            e.printStackTrace();
            logger.logException(e);
        }
    }
}

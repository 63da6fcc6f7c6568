/*
 * Implements CommDriver over a serial device file that native code opens at a given baud rate.
 * openPort runs from the constructor, connect and reopen; it wraps the native FileDescriptor in
 * streams and starts a SerialReadThread. That thread cuts incoming bytes into frames and passes
 * each to enqueue, and read takes them from receivedQueue in arrival order. The reader starts
 * paused and waits on writeCondition until resume. closePort stops the reader, closes the streams
 * and descriptor, and leaves paused set again. queueLock guards the queue and paused, and
 * writeLock guards writes against closing.
 */
package com.elvora.driver;

import com.elvora.filelog.FileLogger;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SerialDataComm implements CommDriver {

    static {
        // If the library can't be loaded, first use of the class fails with an error; the native
        // open and close come from it.
        System.loadLibrary("serial_port");
    }

    /**
     * Throws IOException only when the path can't be both read and written; a null native open is
     * logged, leaving the object built but closed.
     */
    public SerialDataComm(String portPath, int baudRate) throws IOException {
        super();
        logger = FileLogger.getInstance();
        this.portPath = portPath;
        this.baudRate = baudRate;
        // start immediately
        openPort();
    }

    private String portPath = "";
    private int baudRate = 19200;
    private DataListener dataListener = null;
    private byte[] lastBuffer = null;
    private boolean opened = false;

    @Override
    public ConnectionType getType() {
        return ConnectionType.Serial;
    }

    @Override
    public String getName() {
        return "UEISerial";
    }

    @Override
    public void disconnect() {
        closePort();
    }

    private static final int BUFFER_SIZE = 512;

    @Override
    public void setListener(DataListener listener) {
        dataListener = listener;
    }

    @Override
    public void setAddress(String address) {
        // nothing to do here!
    }

    @Override
    public void setClosing(boolean closing) {
        // Only true closes the port; false does nothing, and reopening is left to connect.
        if (closing) {
            closePort();
        }
    }

    @Override
    public boolean isOpen() {
        return opened && mFD != null;
    }

    /**
     * Discards unread frames first, so a read after this sees only frames that arrive after it,
     * and opens the port if needed. Returns false at once if another thread holds writeLock, as
     * closePort does while closing.
     */
    @Override
    public boolean write(byte[] bytes) {
        boolean written = false;
        clearQueue();
        if (connect()) {
            if (writeLock.tryLock()) {
                try {
                    if (outputStream != null) {
                        outputStream.write(bytes);
                        written = true;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    logger.logException(ex);
                } finally {
                    writeLock.unlock();
                }
            }
        }
        return written;
    }

    @Override
    public byte[] read() {
        // Returns the oldest non-empty frame, removing any null or empty entries ahead of it, or
        // null when none is queued; it never waits for data.
        byte[] ret = null;
        queueLock.lock();
        boolean check = true;
        try {
            while (receivedQueue.size() > 0 && check) {
                ret = (byte[]) receivedQueue.get(0);
                receivedQueue.remove(0);
                if (ret != null && ret.length != 0) {
                    check = false;
                } else {
                    ret = null;
                    check = true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.logException(ex);
        } finally {
            queueLock.unlock();
        }
        return ret;
    }

    @Override
    public String getPath() {
        return portPath;
    }

    @Override
    public void reopen() throws IOException {
        // closePort leaves paused true, so the new reader waits until resume is called again.
        closePort();
        openPort();
    }

    @Override
    public void removeListener(DataListener listener) {
        // Clears whatever listener is set, not only the one passed in.
        dataListener = null;
    }

    @Override
    public boolean connect() {
        // Permission and open failures are swallowed; the isOpen result tells whether opening
        // worked.
        if (!isOpen()) {
            try {
                openPort();
            } catch (SecurityException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return isOpen();
    }

    private FileDescriptor mFD;
    FileInputStream inputStream;
    private FileOutputStream outputStream;
    private SerialReadThread readThread;

    @Override
    public void closePort() {
        try {

            // Taken first, so closing waits for a write in progress to finish.
            writeLock.lock();
            opened = false;

            // Cleared before the wake-up below, so a woken reader sees running false and exits
            // instead of reading.
            running = false;
            // unblock thread if it is paused
            resume();

            if (inputStream != null)
                inputStream.close();
            if (outputStream != null)
                outputStream.close();

            if (mFD != null)
                close();

            readThread = null;
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.logException(ex);
        } finally {
            inputStream = null;
            outputStream = null;
            mFD = null;
            writeLock.unlock();
            // Set again so that a later openPort starts its reader paused.
            paused = true;
        }
        logger.info("Serial port is closed.");
    }

    private static native FileDescriptor open(String path, int baudRate);

    final void enqueue(byte[] data) {
        // Waits while read, clearQueue, pause or resume holds the lock, so no frame is dropped.
        queueLock.lock();
        try {
            receivedQueue.add(data);
            if (dataListener != null) {
                // Runs on the reader thread with queueLock held; it may call read, since the lock
                // is reentrant.
                dataListener.onData(this);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.logException(ex);
        } finally {
            queueLock.unlock();
        }
    }

    /**
     * Throws IOException only for missing permission; a null descriptor or any other failure is
     * logged and leaves opened false.
     */
    private void openPort() throws IOException {

        logger.info("open serial port...");
        File device = null;

        try {
            device = new File(portPath);
        } catch (Exception ex) {
            logger.logException(ex);
        }

        // Check access permission
        if (device == null || !device.canRead() || !device.canWrite()) {
            logger.error("no permission on read/write serial port!");
            throw new IOException("no permission on read/write serial port!");
        }

        try {

            mFD = open(device.getAbsolutePath(), baudRate);

            if (mFD == null) {
                logger.error("native open serial port returns null");
                throw new IOException("native open serial port returns null");
            }

            inputStream = new FileInputStream(mFD);
            outputStream = new FileOutputStream(mFD);

            // Set before the thread starts, since the reader's loop exits at once when it is
            // false.
            running = true;

            readThread = new SerialReadThread(this);
            readThread.start();

            // Set last, so isOpen is true only once the streams and reader exist.
            opened = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.logException(ex);
        }
    }

    public native void close();

    private final Lock queueLock = new ReentrantLock();
    private ArrayList receivedQueue = new ArrayList();
    final Lock writeLock = new ReentrantLock();
    /**
     * Used only as a plain monitor with wait and notifyAll, never through its Condition methods.
     */
    final Condition writeCondition = writeLock.newCondition();
    boolean paused = true;
    FileLogger logger = null;
    boolean running = false;

    final void clearQueue() {
        queueLock.lock();
        try {
            if (null != receivedQueue)
                receivedQueue.clear();
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.logException(ex);
        } finally {
            queueLock.unlock();
        }

    }

    @Override
    public void pause() {
        try {
            queueLock.lock();
            // Only sets the flag; the reader notices on its next pass and then waits.
            paused = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.logException(ex);
        } finally {
            queueLock.unlock();
        }
    }

    @Override
    public void resume() {

        queueLock.lock();
        paused = false;

        try {
            // The reader re-checks paused inside this same monitor before waiting, so a resume
            // that comes before it waits is not lost.
            synchronized (writeCondition) {
                writeCondition.notifyAll();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.logException(ex);
        } finally {
            queueLock.unlock();
        }
    }

}

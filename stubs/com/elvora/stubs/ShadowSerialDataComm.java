package com.elvora.stubs;

import com.elvora.driver.SerialDataComm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the native serial-port library (libserial_port) behind SerialDataComm: open gives
 * a read/write descriptor on the port path, close closes it. A pty (socat) serves as the port;
 * its end is already raw, so the baud rate is not applied.
 */
@Implements(SerialDataComm.class)
public class ShadowSerialDataComm {

    private static final Map<FileDescriptor, RandomAccessFile> OPEN = new HashMap<>();

    @RealObject
    private SerialDataComm realComm;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static FileDescriptor open(String path, int baudRate) {
        try {
            RandomAccessFile file = new RandomAccessFile(path, "rw");
            synchronized (OPEN) {
                OPEN.put(file.getFD(), file);
            }
            return file.getFD();
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected void close() throws IOException {
        FileDescriptor fd = ReflectionHelpers.getField(realComm, "mFD");
        RandomAccessFile file;
        synchronized (OPEN) {
            file = OPEN.remove(fd);
        }
        if (file != null) {
            file.close();
        }
    }
}

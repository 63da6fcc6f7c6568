package com.elvora.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Stand-in for the IR blaster on the device's serial port. Debian's socat makes a pty pair: one
 * end is the port path that strings.xml names, the other is served here with BlasterController's
 * serial framing. A request is an optional wakeup byte 0x00, a 4-byte header, a 16-bit length,
 * the command and its parameters; a lone 0x00 is a stop. A reply is a length byte, then the
 * status and payload. One started with a header answers packets with another header
 * INVALID_FORMAT.
 */
public class SerialBlaster implements AutoCloseable {

    /** The port path that strings.xml names. */
    public static final String PORT = "/tmp/elvora-ir";
    private static final String END = PORT + ".blaster";
    /** How long a 0x00 waits for a packet before it counts as a stop. */
    private static final int WAKEUP_WAIT_MS = 100;

    public final BlasterMemory memory = new BlasterMemory("ELVORA-IR 1.0");
    private final Process socat;
    private final InputStream in;
    private final OutputStream out;
    private final Thread thread;
    private final byte[] header;
    private volatile boolean running = true;

    private SerialBlaster(byte[] header) throws IOException, InterruptedException {
        this.header = header;
        socat = new ProcessBuilder("socat", "pty,link=" + PORT + ",raw,echo=0",
                "pty,link=" + END + ",raw,echo=0").start();
        for (int i = 0; i < 100 && !(new File(PORT).exists() && new File(END).exists()); i++) {
            Thread.sleep(20);
        }
        in = new FileInputStream(END);
        out = new FileOutputStream(END);
        thread = new Thread(this::serve, "serial-blaster");
        thread.start();
    }

    public static SerialBlaster start() throws IOException, InterruptedException {
        return new SerialBlaster(null);
    }

    public static SerialBlaster start(byte[] header) throws IOException, InterruptedException {
        return new SerialBlaster(header);
    }

    private void serve() {
        try {
            while (running) {
                int first = read(-1);
                if (first == 0) {
                    first = read(WAKEUP_WAIT_MS);
                    if (first < 0) {
                        send(memory.stop());
                        continue;
                    }
                }
                if (first < 0) {
                    continue;
                }
                byte[] head = readFully(5);
                byte[] body = readFully(((head[3] & 0xff) << 8) | (head[4] & 0xff));
                byte[] params = new byte[body.length - 1];
                System.arraycopy(body, 1, params, 0, params.length);
                byte[] reply = header == null || Arrays.equals(header, new byte[] {(byte) first, head[0], head[1], head[2]})
                        ? memory.handle(body[0], params) : memory.refuse();
                if (reply != null) {
                    send(reply);
                }
            }
        } catch (IOException e) {
            running = false;
        }
    }

    /** One byte, or -1 when none came within timeoutMs (-1: until closed). */
    private int read(int timeoutMs) throws IOException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (running && in.available() == 0) {
            if (timeoutMs >= 0 && System.currentTimeMillis() > end) {
                return -1;
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                return -1;
            }
        }
        return running ? in.read() : -1;
    }

    private byte[] readFully(int length) throws IOException {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            int b = read(1000);
            if (b < 0) {
                throw new IOException("short packet");
            }
            data[i] = (byte) b;
        }
        return data;
    }

    private void send(byte[] reply) throws IOException {
        byte[] frame = new byte[reply.length + 1];
        frame[0] = (byte) reply.length;
        System.arraycopy(reply, 0, frame, 1, reply.length);
        out.write(frame);
        out.flush();
    }

    @Override
    public void close() throws Exception {
        running = false;
        thread.join(1000);
        in.close();
        out.close();
        socat.destroy();
        socat.waitFor();
    }
}

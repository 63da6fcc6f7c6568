package com.elvora.stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * Stand-in for an NTP server on this machine (127.0.0.1, port 123, which the
 * com.elvora.ntp.servers setting names). It answers client requests in server mode with this
 * machine's clock moved by a set offset: the client's transmit time as originate time, then its
 * own receive and transmit times.
 */
public class NtpServer implements AutoCloseable {

    private static final long NTP_EPOCH_OFFSET = 2208988800L;

    private final DatagramSocket socket;
    private final long offsetMillis;
    /** Requests answered. */
    public volatile int requests;

    public NtpServer(long offsetMillis) throws IOException {
        this.offsetMillis = offsetMillis;
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress("127.0.0.1", 123));
        Thread thread = new Thread(this::serve, "ntp-server");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        byte[] buffer = new byte[48];
        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                long received = System.currentTimeMillis() + offsetMillis;
                System.arraycopy(buffer, 40, buffer, 24, 8);
                buffer[0] = 0x1C;
                buffer[1] = 1;
                write(buffer, 32, received);
                write(buffer, 40, System.currentTimeMillis() + offsetMillis);
                socket.send(new DatagramPacket(buffer, buffer.length, packet.getSocketAddress()));
                requests++;
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void write(byte[] buffer, int offset, long millis) {
        long seconds = millis / 1000 + NTP_EPOCH_OFFSET;
        long fraction = (millis % 1000) * 4294967296L / 1000;
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (seconds >> (24 - 8 * i));
            buffer[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}

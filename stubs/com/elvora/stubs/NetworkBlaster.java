package com.elvora.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a network IR blaster on this machine. It answers UeiDiscovery's UDP search (sent to
 * the address that the com.elvora.discovery.address setting names, port 58888) from its own
 * loopback address, and serves MiniBlaster's TCP framing on that address, port 54000: a packet is
 * ops, seq, app, opCode, then the envelope (16-bit length, command, parameters), and an envelope
 * of one 0x00 is a stop. A reply packet carries the length byte, status and payload.
 */
public class NetworkBlaster implements AutoCloseable {

    public static final int DISCOVERY_PORT = 58888;
    public static final int PORT = 54000;
    private static final byte APP_BLASTER = 0x10;
    private static final byte OP_BLASTER = 0x41;

    public final BlasterMemory memory;
    public final String uuid;
    /** The search messages heard, as text. */
    public final List<String> searches = new ArrayList<>();
    private final DatagramSocket listener;
    private final DatagramSocket replier;
    private final ServerSocket server;
    private volatile boolean running = true;

    /** Starts a blaster on the loopback address (127.0.0.2 ...), with its UUID and platform. */
    public NetworkBlaster(String address, String uuid, String platform) throws IOException {
        this.uuid = uuid;
        memory = new BlasterMemory("NEVO " + uuid);
        InetAddress own = InetAddress.getByName(address);
        listener = new DatagramSocket(null);
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(System.getProperty("com.elvora.discovery.address"), DISCOVERY_PORT));
        replier = new DatagramSocket(new InetSocketAddress(own, 0));
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(own, PORT));
        String reply = "RESPONSE UEIBLASTER\r\nUUID:" + uuid + "\r\nPlatform:" + platform + "\r\nPort:" + PORT
                + "\r\n\r\n";
        start(() -> answerSearches(reply.getBytes()));
        start(this::accept);
    }

    private static void start(Runnable work) {
        Thread thread = new Thread(work, "network-blaster");
        thread.setDaemon(true);
        thread.start();
    }

    private void answerSearches(byte[] reply) {
        byte[] buffer = new byte[1024];
        while (running) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                listener.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength());
                if (text.startsWith("SEARCH UEIBLASTER")) {
                    synchronized (searches) {
                        searches.add(text);
                    }
                    replier.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private void accept() {
        while (running) {
            try {
                Socket socket = server.accept();
                start(() -> serve(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while (running && (n = in.read(buffer)) > 0) {
                if (n < 5) {
                    continue;
                }
                byte[] reply;
                if (n == 5 && buffer[4] == 0) {
                    reply = memory.stop();
                } else {
                    byte[] params = new byte[n - 7];
                    System.arraycopy(buffer, 7, params, 0, params.length);
                    reply = memory.handle(buffer[6], params);
                }
                if (reply != null) {
                    byte[] packet = new byte[reply.length + 5];
                    packet[2] = APP_BLASTER;
                    packet[3] = OP_BLASTER;
                    packet[4] = (byte) reply.length;
                    System.arraycopy(reply, 0, packet, 5, reply.length);
                    out.write(packet);
                    out.flush();
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    @Override
    public void close() throws IOException {
        running = false;
        listener.close();
        replier.close();
        server.close();
    }
}

/*
 * Finds blasters on the local network by sending one search datagram to a multicast group and
 * collecting the replies. start builds a DiscoveryMessage with header SEARCH UEIBLASTER and opens
 * a UDP socket with broadcast enabled. It starts a DiscoveryReceiver on that socket, then sends,
 * and the receiver fills the discovered list that getDevices returns. stop ends a search by
 * clearing receiving and closing the socket; a new start first stops a running one and replaces
 * the list. The single instance is created lazily, and the receiver reads its fields directly.
 */
package com.elvora.driver;

import com.elvora.blaster.DeviceInfo;
import com.elvora.blaster.DiscoveryMessage;
import com.elvora.filelog.FileLogger;
import com.elvora.util.NetworkUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class UeiDiscovery {

    public static final int STATE_IDLE = 0;
    public static final int STATE_SEARCHING = 1;
    public static final int STATE_FOUND = 2;
    public static final int STATE_ERROR = 3;

    private static final int DISCOVERY_PORT = 58888;
    /**
     * Receive timeout in ms; the receiver wakes this often to check whether it should stop.
     */
    private static final int SOCKET_TIMEOUT = 5000;
    static final int BUFFER_SIZE = 1024;
    /**
     * Holds the replies of several blasters that answer one search at the same moment. Each reply
     * takes far more of the socket's buffer than its own bytes, so a buffer of one datagram's size
     * drops some of them.
     */
    private static final int RECEIVE_BUFFER_SIZE = 64 * BUFFER_SIZE;

    /** The system property com.elvora.discovery.address, when set, replaces the group. */
    private String multicastAddress = System.getProperty("com.elvora.discovery.address", "239.255.255.123");

    /**
     * Null until the first start, then a new list on each start; the receiver thread appends to
     * it.
     */
    List discovered = null;

    private static UeiDiscovery instance = null;

    private UeiDiscovery() {
        logger = FileLogger.getInstance();
    }

    public static UeiDiscovery getInstance() {
        if (instance == null) {
            instance = new UeiDiscovery();
        }
        return instance;
    }

    /**
     * Returns the live list the receiver appends to, not a copy; null before start.
     */
    public List getDevices() {
        return discovered;
    }

    private boolean running = false;

    public void start() {

        // Closing the old socket also ends the old receiver thread.
        if (running) {
            stop();
        }

        running = true;

        discovered = new ArrayList();

        // create socket for discovery
        try {

            logger.debug(" START DISCOVERY ");

            // Bound to any free local port; the receiver reads replies from this socket.
            socket = new DatagramSocket();

            socket.setReuseAddress(true);
            socket.setReceiveBufferSize(RECEIVE_BUFFER_SIZE);
            socket.setSendBufferSize(BUFFER_SIZE);
            socket.setBroadcast(true);
            socket.setSoTimeout(SOCKET_TIMEOUT);

            // Stays null if the local host can't be resolved, and DeviceInfo then gets null.
            InetAddress addr = null;
            try {
                addr = InetAddress.getLocalHost();
            } catch (UnknownHostException e) {
                e.printStackTrace();
                logger.error(e.toString());
            }

            DeviceInfo info = new DeviceInfo(addr, DISCOVERY_PORT,
                    "NevoSmart", NetworkUtils.getMacAddress(),
                    "Android");

            DiscoveryMessage msg = new DiscoveryMessage(info);

            msg.header = "SEARCH UEIBLASTER";

            byte[] buffer = msg.toBytes();

            InetAddress grp = null;

            try {
                grp = InetAddress.getByName(multicastAddress);
            } catch (UnknownHostException e) {
                e.printStackTrace();
                logger.error(e.toString());
            }

            logger.developer(" SENDING DATA : " + new String(buffer));

            DatagramPacket packet = new DatagramPacket(buffer,
                    buffer.length, grp, DISCOVERY_PORT);

            logger.developer(" - Sending bytes: " + buffer.length);

            // listen a bit for response

            receiving = true;
            receiveThread = new DiscoveryReceiver(this);
            receiveThread.setPriority(Thread.NORM_PRIORITY);
            receiveThread.start();

            try {
                socket.send(packet);
            } catch (IOException e) {
                e.printStackTrace();

                logger.error(e.toString());
                // Nothing was sent, so no search is in progress.
                running = false;
            }

        } catch (SocketException ex) {
            ex.printStackTrace();
            logger.error("DISCOVERY " + ex.toString());
            running = false;
        }
    }

    public boolean isRunning() {
        return running;
    }

    boolean receiving = false;
    DiscoveryReceiver receiveThread = null;
    DatagramSocket socket;
    FileLogger logger = null;

    public void stop() {
        try {
            receiving = false;
            if (socket != null) {
                // Closing also makes a blocked receive throw, which the receiver treats as its cue
                // to end.
                socket.setSoTimeout(1);
                socket.close();
            }

        } catch (SocketException e) {
        }
        // Cleared even if setSoTimeout threw, so the receiver's null check stops it.
        socket = null;
        running = false;
    }
}

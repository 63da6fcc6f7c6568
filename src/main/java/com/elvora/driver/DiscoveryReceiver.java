/*
 * Background thread that collects replies to a search sent by UeiDiscovery. It loops on the
 * owner's shared socket while owner.receiving is true, and parses each datagram into a
 * DiscoveryMessage. It appends a BlasterDevice to owner.discovered unless one with the same UUID
 * is already listed. A receive timeout only ends the thread once the socket is closed or cleared,
 * so UeiDiscovery.stop ends it by clearing receiving and closing the socket. On every exit it sets
 * owner.receiveThread back to null.
 */
package com.elvora.driver;

import com.elvora.blaster.BlasterDevice;
import com.elvora.blaster.DiscoveryMessage;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.List;

class DiscoveryReceiver extends Thread {

    final UeiDiscovery owner;

    DiscoveryReceiver(UeiDiscovery owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void run() {
        super.run();
        try {
            boolean keepReceiving = true;

            while (keepReceiving) {
                // Re-read on every pass, because stop changes receiving and socket from another
                // thread, and this check is what ends the loop.
                keepReceiving = !isInterrupted() && owner.receiving
                        && owner.socket != null;

                if (keepReceiving) {

                    try {

                        DatagramPacket packet = null;

                        byte[] buffer = new byte[UeiDiscovery.BUFFER_SIZE];
                        packet = new DatagramPacket(buffer, buffer.length);

                        // Blocks for up to SOCKET_TIMEOUT, the 5000 ms set in start, then throws
                        // SocketTimeoutException; a longer datagram is cut to BUFFER_SIZE bytes.
                        owner.socket.receive(packet);
                        owner.logger.debug(" RECEIVED DATA...");

                        // getData returns the whole BUFFER_SIZE buffer; the datagram's own length
                        // is not passed on to the message or the logged string.
                        byte[] data = packet.getData();
                        DiscoveryMessage msg = new DiscoveryMessage(data);
                        InetAddress addr = packet.getAddress();
                        if (addr != null) {

                            owner.logger.debug(" Discovered IP: " + addr.getHostAddress() + " - "
                                    + msg.get("UUID"));

                            List devices = owner.discovered;
                            boolean add = true;
                            Iterator it = devices.iterator();
                            while (it.hasNext()) {
                                BlasterDevice current = (BlasterDevice) it.next();
                                // A reply without a UUID makes compareTo throw; the general catch
                                // below logs it and the loop carries on while the socket is open.
                                if (current.uuid
                                        .compareTo((String) msg.get("UUID")) == 0) {
                                    add = false;
                                    break;
                                }
                            }

                            if (add) {
                                // The device port is fixed at TcpDataComm.PORT, not taken from the reply.
                                BlasterDevice device = new BlasterDevice("Nevo IR Bridge", addr.getHostAddress(),
                                                (String) msg.get("UUID"), TcpDataComm.PORT,
                                                (String) msg.get("Platform"), msg);
                                devices.add(device);
                                String packetStr = new String( data );
                                owner.logger.developer(" Packet: " + packetStr );
                            }
                        }
                        /*
                         * Process each ip packet determine if device id is
						 * unique Add unique device to discovery list
						 */

                    } catch (SocketTimeoutException e) {
                        // A timeout with the socket still open just starts another pass, which
                        // re-checks receiving, so the thread keeps listening until stop.
                        if (owner.socket == null || owner.socket.isClosed()) {
                            return;
                        }
                    } catch (Exception ex) {
                        owner.logger.error("ERROR: " + ex.toString());
                        // Closing the socket in stop makes a blocked receive throw, which lands
                        // here and ends the thread.
                        if (owner.socket == null || owner.socket.isClosed()) {
                            return;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            owner.logger.error("ERROR: " + e.toString());
        } finally {
            // Runs on every exit path, including the returns above.
            owner.receiveThread = null;
        }
    }
}

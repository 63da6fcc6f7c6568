/*
 * Drives a blaster over a CommDriver using BlasterController's send-and-wait scheme.
 * writeToBlaster sends framed bytes through the connection. setConnection builds a PacketProcessor
 * on that connection and registers this object as its listener, so sending only works after it has
 * run. onPacket stores the latest reply and wakes waiters on responseCondition, and
 * waitForResponse waits there, then takes the reply's payload. pendingReply is shared by onPacket
 * and waitForResponse and is guarded by replyLock, while the wake-up uses the responseCondition
 * monitor.
 */
package com.elvora.driver;

import android.util.Log;

import com.elvora.blaster.Packet;
import com.elvora.blaster.PacketListener;
import com.elvora.blaster.PacketProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MiniBlaster extends BlasterController implements PacketListener {

    /**
     * Reply timeout in ms that stopIR hands to sendWithRetry.
     */
    private static final int DEFAULT_TIMEOUT = 1000;

    private PacketProcessor serialClient = null;

    /**
     * Latest packet from onPacket not yet taken by waitForResponse; null means none is pending.
     */
    private Packet pendingReply = null;
    private Lock replyLock = new ReentrantLock();

    @Override
    public void close() {
        // Can run more than once: each field is null-checked and then cleared.
        disconnect();
        if (serialClient != null) {
            serialClient.clearListener();
            serialClient = null;
        }
        if( connection != null ){
            connection.closePort();
            connection = null;
        }
        Log.d("UEI.SmartControl", "Blaster closed");
    }

    /**
     * Boxes each byte for receivedBytes; null gives null and an empty array gives an empty array.
     */
    private Byte[] toBoxedBytes(byte[] nativeBytes) {
        Byte[] bbuf = null;
        if (nativeBytes != null) {
            bbuf = new Byte[nativeBytes.length];
            for (int i = 0; i < nativeBytes.length; i++) {
                bbuf[i] = nativeBytes[i];
            }
        }
        return bbuf;
    }

    @Override
    protected void waitForEvent(int timeoutMs) {
        boolean hasReply = false;
        synchronized (responseCondition) {
            try {
                try {
                    replyLock.lock();
                    // Checked while holding the responseCondition monitor, which onPacket must
                    // also take to notify, so its notify cannot fall between this check and the
                    // wait.
                    hasReply = (pendingReply != null);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    replyLock.unlock();
                }

                if (!hasReply) {
                    long start = System.currentTimeMillis();
                    responseCondition.wait(timeoutMs);
                    long elapsed = System.currentTimeMillis() - start;
                    if (elapsed >= timeoutMs) {
                        logger.error("WaitForEvent: " + timeoutMs + " - " + elapsed);
                    }
                }
            } catch (Exception e) {
                logger.error(e.toString());
            }
        }
    }

    public MiniBlaster(CommDriver connection, final BlasterType blasterType) {
        super(connection);
        if (replyLock == null) {
            replyLock = new ReentrantLock();
            logger.error("++++ MiniSBLaster CONSTRUCTOR creating new object lock");
        }
        // The retry limit that stopIR passes to sendWithRetry.
        stopIrRetries = 2;
        blasterModel = blasterType;
    }

    @Override
    public void onPacket(Packet p) {
        if (replyLock != null) {
            try {
                replyLock.lock();
                // A newer packet replaces one not yet taken, so only the latest reply is kept.
                pendingReply = p;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                replyLock.unlock();
            }
            // Notified after replyLock is released: waitForEvent takes the monitor first, then
            // replyLock.
            synchronized (responseCondition) {
                responseCondition.notifyAll();
            }
        }
    }

    @Override
    public void setConnection(CommDriver conn) {

        try {
            // Passing the current connection again does nothing and keeps the existing
            // PacketProcessor.
            if (conn != connection) {

                if (connection != null) {
                    serialClient.clearListener();
                    connection.disconnect();
                    connection = null;
                }
                connection = conn;

                serialMode = false;

                if (connection != null) {
                    // A new processor per connection, with this as listener, so replies on the new
                    // link reach onPacket.
                    serialClient = new PacketProcessor( connection );
                    serialClient.setListener(this);

                    // Set here whatever type the constructor was given.
                    blasterModel = BlasterType.QSIROEMBlaster;
                    logger.info( "IR Blaster version: "
                            + openAndGetName());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.logException( e );
        }
    }

    @Override
    public boolean sendWakeup() {
        return true;
    }

    @Override
    protected boolean writeToBlaster(byte[] bytes, byte command) {

        boolean ok = false;
        if (replyLock == null) {
            replyLock = new ReentrantLock();
            logger.error("++++ MiniSBLaster BLAST creating new object lock");
        }
        try {
            try {
                if (bytes != null && bytes.length > 0) {
                    ok = connection.write(bytes);
                } else
                    ok = false;

                if (ok) {
                    return ok;
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.logException( e );
            }

        } finally {
            if (!ok) {
                logger.info( "failed to write data to blaster..." );
            }
        }
        return ok;
    }

    @Override
    public byte[] stopIR() {
        byte[] buf = null;
        try {
            int max = stopIrRetries;

            // The stop request is tempBuffer wrapped as a blaster packet, sent with up to
            // stopIrRetries tries.
            Packet p = Packet.createBlasterPacket(tempBuffer);
            byte[] bytes = p.toBytes();

            ArrayList reply = new ArrayList();

            if (this.sendWithRetry(bytes, (byte) 0x14, max, true,
                    DEFAULT_TIMEOUT, reply)) {
                // sendWithRetry fills reply; if it reports failure, buf stays null.
                buf = toByteArray(reply);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.logException( e );
        }
        // Cleared whether or not the send worked.
        this.setStopIrRequired(false);
        return (buf);
    }

    @Override
    protected byte[] buildPacket(byte command, List payloadData) {

        byte[] ret = null;

        // A payload total of 32767 bytes or more overflows these shorts, and the allocation or
        // copy below then throws, so the method returns null. A null list or a null element throws
        // from this loop, outside the try.
        short totalPayloadLength = 0;

        for (int i = 0; i < payloadData.size(); i++) {
            byte[] data = (byte[]) payloadData.get(i);
            totalPayloadLength += data.length;
        }

        try {
            // account for the command byte
            short packetEnvelopeLength = (short) (totalPayloadLength + 1);

            byte[] packetEnvelopeBuffer = new byte[packetEnvelopeLength + 2];

            // first 2 bytes is describing how many bytes this is.
            packetEnvelopeBuffer[0] = (byte) ((packetEnvelopeLength >> 8) & 0xFF);
            packetEnvelopeBuffer[1] = (byte) ((packetEnvelopeLength) & 0xFF);

            // 3rd byte is command
            packetEnvelopeBuffer[2] = command;

            int pos = 3;
            for (int i = 0; i < payloadData.size(); i++) {
                byte[] data = (byte[]) payloadData.get(i);
                System.arraycopy(data, 0, packetEnvelopeBuffer, pos, data.length);
                pos += data.length;
            }

            // If createBlasterPacket returns null, the bare envelope is returned instead.
            Packet p = Packet.createBlasterPacket(packetEnvelopeBuffer);

            if (p != null) {
                ret = p.toBytes();
            } else {
                ret = packetEnvelopeBuffer;
            }

        } catch (Exception e) {
            e.printStackTrace();
            logger.logException( e );
            ret = null;
        }
        return (ret);
    }

    /**
     * Returns null and drops any pending reply; replies are taken through onPacket and
     * waitForResponse.
     */
    @Override
    protected Byte[] readBlasterResponse() {

        // the process packet call back routine
        // issues a notifyAll to the thread using this class.
        Byte[] ret = null;
        pendingReply = null;
        return (ret);
    }

    @Override
    public Byte[] waitForResponse(int timeoutMs) {

        logger.developer("MiniQSBlaster.waitForReply: " + timeoutMs);
        waitForEvent(timeoutMs);

        if (replyLock == null) {
            replyLock = new ReentrantLock();
            logger.error("++++ MiniSBLaster WAITFORREPLY creating new object lock");
        }
        if (replyLock != null) {
            try {
                replyLock.lock();
                if (pendingReply != null) {
                    this.receivedBytes = toBoxedBytes(pendingReply.payload);
                    pendingReply = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                replyLock.unlock();
            }
        }
        return (this.receivedBytes);
    }

}

/*
 * Receives each packet that PacketProcessor.dispatch hands on.
 */
package com.elvora.blaster;

public interface PacketListener
{
    void onPacket(Packet packet);
}

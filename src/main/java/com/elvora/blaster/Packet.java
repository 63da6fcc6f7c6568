/*
 * Represents one frame as a four-byte header of ops, seq, app and opCode followed by a payload.
 * toBytes writes that layout and the byte-array constructor reads it back, while the factories
 * build fixed request packets.
 */
package com.elvora.blaster;

public class Packet {
    /**
     * Bit masks over one byte: ACK_MASK is 0x30, bits 4 and 5; FRAGMENT_MASK is 0xC0, bits 6 and 7
     * (-64 as a signed byte); SEQUENCE_MASK is 0x0F, bits 0 to 3.
     */
    public static final byte ACK_MASK = (byte) 48;
    public static final byte FRAGMENT_MASK = (byte) 192;
    public static final byte SEQUENCE_MASK = (byte) 15;
    public byte app;
    public byte opCode;
    public byte ops;
    public byte seq;
    /**
     * Starts empty so header-only packets serialize to exactly four bytes.
     */
    public byte[] payload = new byte[0];

    public Packet(byte app, byte opCode) {
        this.app = app;
        this.opCode = opCode;
    }

    public Packet(byte app, byte ops, byte opCode, byte[] payload) {
        this.app = app;
        this.ops = ops;
        this.opCode = opCode;
        this.payload = payload;
    }

    public Packet(DeviceGroup group, byte opCode) {
        this.app = group.getValue();
        this.opCode = opCode;
    }

    public Packet(DeviceGroup group, PacketFlag packetFlag, byte opCode, byte[] payload) {
        app = group.getValue();
        ops = packetFlag.getValue();
        this.opCode = opCode;
        this.payload = payload;
    }

    public static Packet createAppInfoRequest() {
        return new Packet(DeviceGroup.UAPI.getValue(), AppMessageType.AppInfoRequest.getValue());
    }

    public static Packet createBlasterPacket(byte[] payload) {
        return new Packet(DeviceGroup.Blaster.getValue(), (byte) 0, (byte) (CommandId.AppBase.getValue() + 1), payload);
    }

    public static Packet createRemoteAckPacket() {
        return new Packet(DeviceGroup.Remote, (byte) (CommandId.AppBase.getValue() + 2));
    }

    public static Packet createRemotePacket() {
        return new Packet(DeviceGroup.Remote, (byte) (CommandId.AppBase.getValue() + 1));
    }

    public String describe() {
        StringBuilder payloadDesc = new StringBuilder();
        for (byte b : payload) {
            payloadDesc.append(String.format("%02X ", b));
        }
        // App prints in decimal, so groups above 0x7F show as negatives, e.g. 0x80 as -128; the
        // hex fields show each byte's two's-complement form.
        return String.format("Ops:%02X; Seq:%02X; App:%d; OpCode:%02X; Payload:%s", ops, seq, app, opCode, payloadDesc);
    }

    public byte[] toBytes() {
        byte[] picked = new byte[(payload.length + 4)];
        picked[0] = ops;
        picked[1] = seq;
        picked[2] = app;
        picked[3] = opCode;
        System.arraycopy(payload, 0, picked, 4, payload.length);
        return picked;
    }

    /**
     * Fewer than four bytes leave the header zero with an empty payload. Example: 01 02 10 41 09
     * gives ops 1, seq 2, app 0x10, opCode 0x41, payload 09.
     */
    public Packet(byte[] data) {
        if (data.length > 3) {
            ops = data[0];
            seq = data[1];
            app = data[2];
            opCode = data[3];
        }
        if (data.length > 4) {
            payload = new byte[(data.length - 4)];
            System.arraycopy(data, 4, payload, 0, payload.length);
            return;
        }
        payload = new byte[0];
    }
}

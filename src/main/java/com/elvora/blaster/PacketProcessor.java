/*
 * Turns bytes from a CommDriver into Packets, reassembles fragmented messages and hands finished
 * packets to one PacketListener. Each onData call reads the pending bytes, receive parses them,
 * and processFragment either stores a fragment or dispatches. Reassembly state lives in fields
 * across calls, so a message's fragments must arrive in order, one message at a time. Static
 * helpers build requests, split large packets and name groups and attributes.
 */
package com.elvora.blaster;

import com.elvora.driver.CommDriver;
import com.elvora.driver.DataListener;
import java.util.ArrayList;
import java.util.Collections;

public class PacketProcessor implements DataListener {
    /**
     * Largest payload per packet; with the four-byte header a full packet is 1024 bytes.
     */
    public static final int MAX_PAYLOAD_SIZE = 1020;

    /**
     * Parsed from five bytes: ops 0, seq 0, app 0 (UAPI), opCode 63 and payload {61}; one static
     * instance shared by every caller.
     */
    public static Packet SPECIAL_PACKET = new Packet(new byte[]{0, 0, 0, 63, 61});

    private static final int MAX_RETRIES = 3;
    private PacketListener listener;
    /**
     * Chunks of the message being reassembled, as byte arrays in arrival order; the first chunk
     * begins with the original op code.
     */
    private ArrayList fragments = new ArrayList();
    /**
     * Counts down from the start fragment's opCode; each middle fragment's opCode must equal it.
     */
    private byte remainingFragments = 0;
    /**
     * Seq of the start fragment; every later fragment of the message must carry the same value.
     */
    private byte fragmentSequence = 0;

    private CommDriver transport = null;

    public PacketProcessor(CommDriver transport) {
        this.transport = transport;
        if (transport != null) {
            transport.setListener(this);
        }
    }

    public static Packet createBatteryStatusPacket() {
        return new Packet(DeviceGroup.BatteryStatus.getValue(), (byte) 66);
    }

    /**
     * Size is big-endian: 300 gives payload 01 2C.
     */
    public static Packet createMessagePendingPacket(short size) {
        Packet packet = new Packet(DeviceGroup.UAPI, AppMessageType.MessagePending.getValue());
        packet.payload = new byte[2];
        packet.payload[0] = (byte) (size >> 8);
        packet.payload[1] = (byte) (size & 255);
        return packet;
    }

    public static Boolean bitSet(byte val, int bitPos) {
        // Exact for bitPos 0 to 7, e.g. val 5 with bitPos 2 gives true; past 7, sign extension
        // makes a negative byte report true.
        val = (byte) (val >> bitPos);
        val = (byte) (val & 1);

        if (val > 0) {
            return true;
        }
        return false;
    }

    public static String describeGroup(DeviceGroup group) {
        String groupName = group.toString();
        switch (group) {
            case UAPI:
                groupName = "UAPI Base";
                break;
            case Text:
                groupName = "Text";
                break;
            case Orientation:
                groupName = "Orientation";
                break;
            case Relative:
                groupName = "Relative Pointing";
                break;
            case Absolute:
                groupName = "Absolute Pointing";
                break;
            case Accelerometer:
                groupName = "Accelerometer Settings";
                break;
            case VirtualKeys:
                groupName = "Virtual Keys";
                break;
        }
        return groupName;
    }

    public static String describeAttribute(DeviceGroup group, byte attribute) {
        boolean lastUpper;
        String attributeName;
        // Attributes 0 and 0xE0 (-32 as a byte) get the same pattern of name in every group;
        // others go to the group's own lookup.
        switch (attribute) {
            case (byte) 0:
                attributeName = group.toString() + "Enabled";
                break;
            case (byte) 224:
                attributeName = group.toString() + "Version";
                break;
            default:
                switch (group) {
                    case UAPI:
                        attributeName = QueryType.fromValue(attribute).toString();
                        break;
                    case Text:
                        attributeName = KeyboardOption.fromValue(attribute).toString();
                        break;
                    case Orientation:
                        attributeName = DetectOption.fromValue(attribute).toString();
                        break;
                    case Relative:
                        attributeName = FeatureSetting.fromValue(attribute).toString();
                        break;
                    case Absolute:
                        attributeName = EngineSetting.fromValue(attribute).toString();
                        break;
                    case URC:
                        attributeName = KeyMode.fromValue(attribute).toString();
                        break;
                    case Activity:
                        attributeName = WakeOnMotionOption.fromValue(attribute).toString();
                        break;
                    case Accelerometer:
                        attributeName = RawDataOption.fromValue(attribute).toString();
                        break;
                    case BatteryStatus:
                        attributeName = ReservedValue.fromValue(attribute).toString();
                        break;
                    case RemoteFinder:
                        attributeName = TimeoutOption.fromValue(attribute).toString();
                        break;
                    default:
                        // Groups without a lookup get their name plus the attribute in hex, e.g.
                        // Remote with 5 gives RemoteAttribute 05.
                        attributeName = group.toString() + String.format("Attribute %02X", attribute);
                        break;
                }
        }
        StringBuilder res = new StringBuilder();
        lastUpper = true;
        // Puts a space before each uppercase letter that follows a non-uppercase one:
        // RelativeEnabled becomes Relative Enabled, while UAPIEnabled stays whole.
        for (char c : attributeName.toCharArray()) {
            if (Character.isUpperCase(c) && !lastUpper) {
                res.append(" ");
            }
            lastUpper = Character.isUpperCase(c);
            res.append(c);
        }
        return res.toString();
    }

    /**
     * Six raw bytes in the packet wire layout: ops and seq zero, then group and GetAll, then two
     * zero bytes.
     */
    public static byte[] buildGetAllRequest(byte group) {
        byte[] request = new byte[6];
        request[2] = group;
        request[3] = CommandId.GetAll.getValue();
        return request;
    }

    public static byte[] buildConfigGetRequest(DeviceGroup group, byte attribute) {
        byte[] request = new byte[6];
        request[2] = group.getValue();
        request[3] = CommandId.Config.getValue();
        request[4] = OperationType.Get.getValue();
        request[5] = attribute;
        return request;
    }

    /**
     * Returns the packet itself when its payload is null or fits in maxSize, which must be
     * positive. Otherwise the op code is prepended to the payload and the result is cut into
     * maxSize chunks. Example: 2500 bytes at 1020 flatten to 2501, giving chunks of 1020, 1020 and
     * 461 with opCodes 2, 1 and 0.
     */
    public static Packet[] fragment(Packet dataPacket, int maxSize) {
        if (dataPacket.payload == null || dataPacket.payload.length <= maxSize) {
            return new Packet[]{dataPacket};
        }
        byte[] flattenedPacket = new byte[(dataPacket.payload.length + 1)];
        flattenedPacket[0] = dataPacket.opCode;
        System.arraycopy(dataPacket.payload, 0, flattenedPacket, 1, dataPacket.payload.length);
        Packet[] packets = new Packet[((int) Math.ceil((double) flattenedPacket.length / (double) maxSize))];
        int startOffset = 0;
        byte seq = 0;
        while (seq < packets.length) {
            byte[] chunk;
            if (startOffset + maxSize > flattenedPacket.length) {
                chunk = new byte[(flattenedPacket.length - startOffset)];
                System.arraycopy(flattenedPacket, startOffset, chunk, 0, chunk.length);
                // The index passed as opCode is replaced at once by the count of fragments still
                // to follow; seq stays 0.
                packets[seq] = new Packet(dataPacket.app, PacketFlag.Fragmented.getValue(), seq, chunk);
                packets[seq].opCode = (byte) ((packets.length - seq) - 1);
            } else {
                chunk = new byte[maxSize];
                System.arraycopy(flattenedPacket, startOffset, chunk, 0, maxSize);
                packets[seq] = new Packet(dataPacket.app, PacketFlag.Fragmented.getValue(), seq, chunk);
                packets[seq].opCode = (byte) ((packets.length - seq) - 1);
            }
            startOffset += maxSize;
            seq++;
        }
        packets[0].ops = PacketFlag.FragmentStart.getValue();
        packets[packets.length - 1].ops = PacketFlag.FragmentEnd.getValue();
        return packets;
    }

    public static Packet createRemoteFinderPacket(short timeout) {
        return new Packet(DeviceGroup.RemoteFinder.getValue(), (byte) 0, (byte) 1, new byte[] {(byte) (timeout >> 8), (byte) timeout});
    }

    private boolean processFragment(Packet fragment) {
        // Flags are tested start, then middle, then end, so a packet whose ops holds the
        // FragmentStart bits takes this branch whatever else is set.
        if ((fragment.ops & PacketFlag.FragmentStart.getValue()) == PacketFlag.FragmentStart.getValue()) {
            fragments.clear();
            remainingFragments = fragment.opCode;
            fragmentSequence = fragment.seq;
            fragments.add(fragment.payload);
            remainingFragments--;
        } else if ((fragment.ops & PacketFlag.Fragmented.getValue()) == PacketFlag.Fragmented.getValue()) {
            // A seq or count mismatch drops the partial message and resets the count to 0.
            if (fragment.seq != fragmentSequence) {
                fragments.clear();
                remainingFragments = 0;
                return true;
            } else if (fragment.opCode != remainingFragments) {
                fragments.clear();
                remainingFragments = 0;
                return true;
            } else {
                Collections.addAll(this.fragments, fragment.payload);
                remainingFragments--;
            }
        } else if ((fragment.ops & PacketFlag.FragmentEnd.getValue()) == PacketFlag.FragmentEnd.getValue()) {
            if (fragment.seq != fragmentSequence) {
                fragments.clear();
                remainingFragments = 0;
                return true;
            } else {
                fragments.add(fragment.payload);
                remainingFragments--;
                // Only an ops byte exactly equal to FragmentEnd triggers assembly; with extra bits
                // set, the chunk is stored and assembly waits.
                if (fragment.ops == PacketFlag.FragmentEnd.getValue()) {
                    // The first byte of the first chunk carries the original op code
                    byte opCode = ((byte[]) fragments.get(0))[0];
                    int payloadSize = 0;
                    for (byte[] chunk : (ArrayList<byte[]>) fragments) {
                        payloadSize += chunk.length;
                    }
                    // Total chunk bytes less the op code byte: the first chunk is copied from its
                    // second byte and the rest whole, so 2501 bytes yield 2500.
                    byte[] data = new byte[(payloadSize - 1)];
                    System.arraycopy(fragments.get(0), 1, data, 0, ((byte[]) fragments.get(0)).length - 1);
                    int idx = ((byte[]) fragments.get(0)).length - 1;
                    for (int i = 1; i < fragments.size(); i++) {
                        System.arraycopy(fragments.get(i), 0, data, idx, ((byte[]) fragments.get(i)).length);
                        idx += ((byte[]) fragments.get(i)).length;
                    }
                    Packet dataPacket = new Packet(fragment.app, PacketFlag.None.getValue(), opCode, data);
                    dataPacket.seq = fragment.seq;
                    fragments.clear();
                    remainingFragments = 0;
                    // The rebuilt packet passes through processFragment again, so it meets the
                    // same flag checks and Remote filter as a packet that arrived whole.
                    return processFragment(dataPacket);
                }
            }
        } else if (fragment.app != DeviceGroup.Remote.getValue()) {
            // Unfragmented packets are dispatched unless their app is the Remote group, which is
            // dropped here.
            dispatch(fragment);
        }
        return true;
    }

    public void clearListener() {
        listener = null;
    }

    /**
     * A single listener; setting one replaces the previous one, and dispatch drops packets while
     * none is set.
     */
    public void setListener(PacketListener packetListener) {
        listener = packetListener;
    }

    public void dispatch(Packet packet) {
        if (listener != null) {
            listener.onPacket(packet);
        }
    }

    @Override
    public void onData(Object data) {
        // Ignores its argument and reads the pending bytes from the transport, so a non-null
        // transport is required.
        receive(transport.read());
    }

    /**
     * Answers only a start fragment whose ops also holds the AckRequest bits, sending an
     * AckResponse with the same app, opCode 0 and the fragment's seq as payload. Returns true only
     * after a write reports success.
     */
    public boolean sendAckResponse(Packet fragment) {
        boolean sendResult = false;
        if ((fragment.ops & PacketFlag.FragmentStart.getValue()) != PacketFlag.FragmentStart.getValue() || fragment == null) {
            return false;
        }
        if (transport != null) {
            if ((fragment.ops & PacketFlag.AckRequest.getValue()) == PacketFlag.AckRequest.getValue()) {
                Packet response = new Packet(fragment.app, PacketFlag.AckResponse.getValue(), (byte) 0, new byte[]{fragment.seq});
                int retries = 0;
                // Up to three writes while write reports false; an exception ends the attempts and
                // returns false.
                while (!sendResult && retries < 3) {
                    try {
                        sendResult = transport.write(response.toBytes());
                        retries++;
                    } catch (Exception e) {
                        return sendResult;
                    }
                }
            }
        }
        return sendResult;
    }

    public boolean receive(byte[] data) {
        // Rejects three bytes or fewer; processFragment returns true on every path, so this is the
        // only false result.
        if (data.length > 3) {
            return processFragment(new Packet(data));
        }
        return false;
    }
}

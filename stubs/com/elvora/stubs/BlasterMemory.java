package com.elvora.stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for an IR blaster device's memory and command set, shared by the serial and the
 * network stand-in. It keeps what a real blaster keeps: the downloaded codesets by their 16-bit
 * code, the key ids each holds (the codeset data after its flags byte), the keys sent, and a lock
 * bit that the unlock download ("R0000") clears. A reply is the status byte (lock bit on top of
 * the status) and its payload.
 */
public class BlasterMemory {

    static final byte CMD_SEND_IR = 0x01;
    static final byte CMD_LEARNED_CODES = 0x02;
    static final byte CMD_CLEAR = 0x09;
    static final byte CMD_GET_NAME = 0x0B;
    static final byte CMD_DELETE = 0x0C;
    static final byte CMD_LIST_UPGRADE = 0x11;
    static final byte CMD_DOWNLOAD = 0x22;

    static final byte OK = 0x00;
    static final byte INVALID_DEVICE_CODE = 0x01;
    static final byte INVALID_KEY_CODE = 0x03;
    static final byte OUT_OF_MEMORY = 0x05;
    static final byte INVALID_FORMAT = 0x07;
    static final byte ALREADY_EXISTS = 0x08;
    static final byte LOCK_BIT = (byte) 0x80;
    /** Code of the unlock download, "R0000". */
    static final int UNLOCK_CODE = 0x7000;
    /** Codesets the memory holds. */
    public static final int CAPACITY = 6;

    private final String name;
    private final Map<Integer, byte[]> codesets = new LinkedHashMap<>();
    private final List<int[]> sent = new ArrayList<>();
    private int stops;
    private boolean locked;

    public BlasterMemory(String name) {
        this.name = name;
    }

    /** Sets the lock bit, as the device does when its use runs out. */
    public synchronized void lock() {
        locked = true;
    }

    public synchronized boolean isLocked() {
        return locked;
    }

    /** The 16-bit codes of the codesets held, in download order. */
    public synchronized List<Integer> codes() {
        return new ArrayList<>(codesets.keySet());
    }

    /** The keys sent, each as {code, key id, flags}. */
    public synchronized List<int[]> sent() {
        return new ArrayList<>(sent);
    }

    public synchronized int stops() {
        return stops;
    }

    /**
     * Answers one command: status and payload, or null for an IR send that lasts until a stop.
     */
    synchronized byte[] handle(byte cmd, byte[] params) {
        switch (cmd) {
        case CMD_GET_NAME:
            return reply(OK, name.getBytes());
        case CMD_LIST_UPGRADE: {
            byte[] list = new byte[1 + 2 * codesets.size()];
            list[0] = (byte) codesets.size();
            int i = 1;
            for (int code : codesets.keySet()) {
                list[i++] = (byte) (code >> 8);
                list[i++] = (byte) code;
            }
            return reply(OK, list);
        }
        case CMD_DOWNLOAD: {
            int code = code(params);
            if (code == UNLOCK_CODE) {
                locked = false;
                return reply(OK);
            } else if (codesets.containsKey(code)) {
                return reply(ALREADY_EXISTS);
            } else if (codesets.size() >= CAPACITY) {
                return reply(OUT_OF_MEMORY);
            }
            byte[] keys = new byte[Math.max(0, params.length - 3)];
            System.arraycopy(params, 3, keys, 0, keys.length);
            codesets.put(code, keys);
            return reply(OK);
        }
        case CMD_LEARNED_CODES: {
            byte[] keys = codesets.get(code(params));
            return keys == null ? reply(INVALID_DEVICE_CODE) : reply(OK, keys);
        }
        case CMD_DELETE:
            return reply(codesets.remove(code(params)) != null ? OK : INVALID_DEVICE_CODE);
        case CMD_CLEAR:
            // 1: everything, 3: downloaded and learned codes, 2: learned codes, of which none
            // are kept here.
            if (params.length == 0 || params[0] != 2) {
                codesets.clear();
            }
            return reply(OK);
        case CMD_SEND_IR: {
            byte[] keys = codesets.get(code(params));
            byte status = keys == null ? INVALID_DEVICE_CODE : INVALID_KEY_CODE;
            for (int i = 0; keys != null && i < keys.length; i++) {
                if (keys[i] == params[2]) {
                    status = OK;
                    sent.add(new int[] {code(params), params[2] & 0xff, params[3] & 0xff});
                }
            }
            // Without the press flag (bit 7) the IR goes on until a stop.
            return status == OK && (params[3] & LOCK_BIT) == 0 ? null : reply(status);
        }
        default:
            return reply(INVALID_FORMAT);
        }
    }

    /** The reply to a packet that is not understood. */
    synchronized byte[] refuse() {
        return reply(INVALID_FORMAT);
    }

    /** Stops the IR being sent; the reply is its completion. */
    synchronized byte[] stop() {
        stops++;
        return reply(OK);
    }

    private static int code(byte[] params) {
        return params.length < 2 ? -1 : ((params[0] & 0xff) << 8) | (params[1] & 0xff);
    }

    private byte[] reply(byte status, byte... payload) {
        byte[] out = new byte[1 + payload.length];
        out[0] = (byte) (status | (locked ? LOCK_BIT : 0));
        System.arraycopy(payload, 0, out, 1, payload.length);
        return out;
    }
}

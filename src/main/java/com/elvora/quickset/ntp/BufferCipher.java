package com.elvora.quickset.ntp;

/**
 * The engine's start check and the encoding of the config block it reads.
 */
public class BufferCipher {

    /** Neither an application key nor a device key was given. */
    public static final int ERROR_NO_KEY = 1;

    /**
     * 0 when an application key and a device key are given; ERROR_NO_KEY otherwise. The process
     * id is not checked.
     */
    public static int authenticate(int pid, byte[] appKey, byte[] deviceKey) {
        if (appKey == null || appKey.length == 0 || deviceKey == null
                || deviceKey.length == 0) {
            return ERROR_NO_KEY;
        }
        return 0;
    }

    /**
     * Encodes the block in place: each byte is XORed with a running key that starts at seed and
     * steps as k = k * 31 + 7 (mod 256). Applying it twice with the same seed restores the block.
     */
    public static void encode(byte[] block, byte seed) {
        int k = seed & 0xff;
        for (int i = 0; i < block.length; i++) {
            block[i] ^= (byte) k;
            k = (k * 31 + 7) & 0xff;
        }
    }
}

package com.elvora.quickset.ntp;

/**
 * Encodes the user id sent to the online service: each input byte is XORed with the vector's
 * bytes in turn and written as two upper-case hex digits.
 */
public class QuickSetCodec {

    private static final byte[] HEX_DIGITS = "0123456789ABCDEF".getBytes();

    /** Returns the count of bytes written to out, or -1 when out is too small. */
    public static int encode(String vector, byte[] in, byte[] out) {
        byte[] v = vector.getBytes();
        if (v.length == 0 || out.length < in.length * 2) {
            return -1;
        }
        for (int i = 0; i < in.length; i++) {
            int b = (in[i] ^ v[i % v.length]) & 0xff;
            out[2 * i] = HEX_DIGITS[b >> 4];
            out[2 * i + 1] = HEX_DIGITS[b & 0x0f];
        }
        return in.length * 2;
    }
}

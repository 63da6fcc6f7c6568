package com.elvora.security.keys;

/**
 * Turns a key's bytes into the text form that clients pass as an application key.
 */
public class KeyCodec {

    private static final String HEX_DIGITS = "0123456789ABCDEF";

    /** Upper-case hex of the key, or null for no key. */
    public String encodeKey(byte[] key) {
        if (key == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(key.length * 2);
        for (byte b : key) {
            sb.append(HEX_DIGITS.charAt((b >> 4) & 0x0f)).append(HEX_DIGITS.charAt(b & 0x0f));
        }
        return sb.toString();
    }
}

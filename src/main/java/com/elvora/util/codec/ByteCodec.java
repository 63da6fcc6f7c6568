package com.elvora.util.codec;

/**
 * The transform that the settings, devices and database files are written and read through.
 * It keeps the bytes as they are, so the same call serves both ways.
 */
public class ByteCodec {

    public static byte[] transform(byte[] data) {
        return data;
    }
}

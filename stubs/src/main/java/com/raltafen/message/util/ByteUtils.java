package com.raltafen.message.util;

/**
 * Stand-in for the maker's messaging library: bytes read as a big-endian number.
 */
public class ByteUtils {

    public static int bytesArrayToIntBigEndian(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            value = value << 8 | (b & 0xFF);
        }
        return value;
    }
}

package com.raltafen.common.utils.bytes;

/**
 * Stand-in for the maker's common utilities: big-endian unsigned shorts.
 */
public class ByteUtil {

    public static int readUnsignedShortFromBytes(byte[] bytes) {
        return (bytes[0] & 0xFF) << 8 | (bytes[1] & 0xFF);
    }

    public static byte[] writeUnsignedShortToBytes(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }
}

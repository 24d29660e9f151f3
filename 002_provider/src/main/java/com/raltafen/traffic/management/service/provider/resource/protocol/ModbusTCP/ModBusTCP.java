package com.raltafen.traffic.management.service.provider.resource.protocol.ModbusTCP;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.bind.DatatypeConverter;

/**
 * A Modbus-TCP frame: MBAP header (transaction id, protocol id 0, length of what follows), unit
 * id, function code and data. For a read reply the data is the register bytes after the byte
 * count; for a request or a write reply it is everything after the function code.
 */
public class ModBusTCP {
    private byte[] transactionId;
    private byte unitId;
    private byte functionCode;
    private byte[] body;
    private byte[] data;

    public byte[] serialize() {
        ByteBuffer buffer = ByteBuffer.allocate(8 + body.length);
        buffer.put(transactionId).putShort((short) 0).putShort((short) (2 + body.length))
                .put(unitId).put(functionCode).put(body);
        return buffer.array();
    }

    public byte[] getTransactionId() {
        return transactionId;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        return "ModBusTCP{" + DatatypeConverter.printHexBinary(serialize()) + '}';
    }

    public static class ModbusTCPBuilder {
        private static final AtomicInteger TRANSACTION = new AtomicInteger();

        private static ModBusTCP request(byte unit, byte fc, byte[] body) {
            ModBusTCP frame = new ModBusTCP();
            int id = TRANSACTION.incrementAndGet() & 0xFFFF;
            frame.transactionId = new byte[]{(byte) (id >> 8), (byte) id};
            frame.unitId = unit;
            frame.functionCode = fc;
            frame.body = body;
            frame.data = body;
            return frame;
        }

        /** Reads count registers from addr. */
        public static ModBusTCP buildReadCommand(byte unit, byte fc, int addr, int count) {
            return request(unit, fc, ByteBuffer.allocate(4).putShort((short) addr).putShort((short) count).array());
        }

        /** Writes the value (two bytes for one register) to addr, unit 1. */
        public static ModBusTCP buildWriteCommand(byte fc, int addr, byte[] value) {
            return request((byte) 1, fc, ByteBuffer.allocate(2 + value.length).putShort((short) addr).put(value).array());
        }

        /**
         * Null when the frame is shorter than a header, is not Modbus (protocol id not 0), or its
         * length field does not match its size.
         */
        public static ModBusTCP parseFromBytes(byte[] bytes) {
            if (bytes == null || bytes.length < 8 || bytes[2] != 0 || bytes[3] != 0
                    || ((bytes[4] & 0xFF) << 8 | (bytes[5] & 0xFF)) != bytes.length - 6) {
                return null;
            }
            ModBusTCP frame = new ModBusTCP();
            frame.transactionId = Arrays.copyOfRange(bytes, 0, 2);
            frame.unitId = bytes[6];
            frame.functionCode = bytes[7];
            frame.body = Arrays.copyOfRange(bytes, 8, bytes.length);
            boolean readReply = (frame.functionCode == 3 || frame.functionCode == 4) && frame.body.length > 0
                    && (frame.body[0] & 0xFF) == frame.body.length - 1;
            frame.data = readReply ? Arrays.copyOfRange(frame.body, 1, frame.body.length) : frame.body;
            return frame;
        }
    }
}

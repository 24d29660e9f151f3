package com.raltafen.message.protocol.modbusTCP.builder;

import com.raltafen.message.protocol.modbusTCP.ModBusTCP;

import java.nio.ByteBuffer;

/**
 * Stand-in for the maker's messaging library: Modbus-TCP read and write requests; the sender
 * gives each its transaction id.
 */
public class ModbusTCPBuilder {

    public static ModBusTCP buildReadCommand(byte unit, byte functionCode, int addr, int count) {
        return frame(unit, functionCode, ByteBuffer.allocate(4).putShort((short) addr).putShort((short) count).array());
    }

    public static ModBusTCP buildWriteCommand(byte functionCode, int addr, byte[] value) {
        return frame((byte) 1, functionCode, ByteBuffer.allocate(2 + value.length).putShort((short) addr).put(value).array());
    }

    private static ModBusTCP frame(byte unit, byte functionCode, byte[] body) {
        return new ModBusTCP(ByteBuffer.allocate(8 + body.length).putShort((short) 0).putShort((short) 0)
                .putShort((short) (2 + body.length)).put(unit).put(functionCode).put(body).array());
    }
}

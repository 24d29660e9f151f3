package com.raltafen.traffic.management.service.provider.resource.protocol.ModbusTCP;

import javax.xml.bind.DatatypeConverter;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Modbus-TCP frames the Toshiba manager and its handler rest on.
 */
class ModBusTCPTest {

    @Test
    void requestsCarryDistinctTransactionIdsAndTheirLength() {
        ModBusTCP read = ModBusTCP.ModbusTCPBuilder.buildReadCommand((byte) 1, (byte) 3, 1, 1);
        ModBusTCP write = ModBusTCP.ModbusTCPBuilder.buildWriteCommand((byte) 6, 0, new byte[]{0x01});
        assertFalse(java.util.Arrays.equals(read.getTransactionId(), write.getTransactionId()));
        byte[] frame = read.serialize();
        assertEquals("0000000601030001" + "0001", DatatypeConverter.printHexBinary(frame).substring(4));
        assertEquals(frame.length - 6, frame[5]);
        assertEquals(5, write.serialize()[5]);
    }

    @Test
    void repliesAreParsedByTheirLengthAndFunction() {
        ModBusTCP read = ModBusTCP.ModbusTCPBuilder.parseFromBytes(DatatypeConverter.parseHexBinary("002A00000005010302000" + "3"));
        assertArrayEquals(new byte[]{0x00, 0x2A}, read.getTransactionId());
        assertArrayEquals(new byte[]{0x00, 0x03}, read.getData());
        // an error frame: the function code's high bit and the exception code
        ModBusTCP error = ModBusTCP.ModbusTCPBuilder.parseFromBytes(DatatypeConverter.parseHexBinary("002B000000030183" + "02"));
        assertEquals((byte) 0x83, error.getFunctionCode());
        assertArrayEquals(new byte[]{0x02}, error.getData());
        // a length field that does not match, a foreign protocol id, a short frame
        assertNull(ModBusTCP.ModbusTCPBuilder.parseFromBytes(DatatypeConverter.parseHexBinary("002A000000060103020003")));
        assertNull(ModBusTCP.ModbusTCPBuilder.parseFromBytes(DatatypeConverter.parseHexBinary("002A00010005010302000" + "3")));
        assertNull(ModBusTCP.ModbusTCPBuilder.parseFromBytes(new byte[]{0, 1, 0, 0}));
    }
}

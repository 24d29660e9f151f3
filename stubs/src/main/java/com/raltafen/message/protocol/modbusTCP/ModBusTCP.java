package com.raltafen.message.protocol.modbusTCP;

import java.util.Arrays;

/**
 * Stand-in for the maker's messaging library: a Modbus-TCP frame. value is the register bytes of
 * a read reply (after the byte count), or the address and value of a write; an error frame has
 * the function code's high bit set.
 */
public class ModBusTCP {
    private final byte[] frame;

    public ModBusTCP(byte[] frame) {
        this.frame = frame;
    }

    public byte[] getFrame() {
        return frame;
    }

    public int getTransactionId() {
        return (frame[0] & 0xFF) << 8 | (frame[1] & 0xFF);
    }

    public ModBusTCP withTransactionId(int id) {
        byte[] copy = frame.clone();
        copy[0] = (byte) (id >> 8);
        copy[1] = (byte) id;
        return new ModBusTCP(copy);
    }

    public boolean isErrFrame() {
        return (frame[7] & 0x80) != 0;
    }

    public byte[] getValue() {
        if (isErrFrame()) {
            return null;
        }
        if (frame[7] == 3 || frame[7] == 4) {
            return Arrays.copyOfRange(frame, 9, frame.length);
        }
        return Arrays.copyOfRange(frame, 8, frame.length);
    }
}

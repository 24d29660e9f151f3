package com.raltafen.message;

import com.raltafen.message.protocol.modbusTCP.ModBusTCP;

/**
 * Stand-in for the maker's messaging library: sends a request to a device and waits for its
 * reply.
 */
public interface MessageSender {

    /** The reply, or null when none came in time. */
    ModBusTCP sendCommandSync(ModBusTCP command);
}

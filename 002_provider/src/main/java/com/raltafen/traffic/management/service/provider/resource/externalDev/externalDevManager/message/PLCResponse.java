package com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.message;

/**
 * A reply frame of an HS PLC.
 */
public class PLCResponse {
    private byte[] data;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}

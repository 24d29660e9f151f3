package com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.message;

/**
 * A reply frame of a TK or TY door controller.
 */
public class TKPLCResponse {
    private byte[] data;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}

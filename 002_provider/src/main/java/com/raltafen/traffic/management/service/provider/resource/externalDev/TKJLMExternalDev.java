/*
 * Holds a door's id, ip and port, and a state that starts as OFF. managerBy points at
 * TKJLMExternalDevManager, so generic ExternalDev code can pick the manager type for this door.
 * The class keeps no frames or orders of its own.
 */
package com.raltafen.traffic.management.service.provider.resource.externalDev;

import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.ExternalDevManager;
import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.TKJLMExternalDevManager;

/**
 * A TK door driven over Modbus-TCP; its manager keeps its state in Redis.
 */
public class TKJLMExternalDev implements ExternalDev {

    private String id;
    private String ip;
    private int port;
    /**
     * OFF until setState is called, and nothing in this class changes it.
     */
    private ExternalDevStateEnum state = ExternalDevStateEnum.OFF;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getIp() {
        return ip;
    }

    @Override
    public void setIp(String ip) {
        this.ip = ip;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public ExternalDevStateEnum getState() {
        return state;
    }

    @Override
    public void setState(ExternalDevStateEnum state) {
        this.state = state;
    }

    @Override
    public Class<? extends ExternalDevManager> managerBy() {
        // Returns the manager's class, not an instance of it.
        return TKJLMExternalDevManager.class;
    }

    @Override
    public String toString() {
        return "TKJLMExternalDev{id='" + id + "', ip='" + ip + "', port=" + port + ", state=" + state + '}';
    }
}

/*
 * Holds only a device id, an ip and port, and a state that starts as OFF and changes through
 * setState. managerBy returns PaiXunExternalDevManager, so code holding an ExternalDev can look up
 * the manager type for this box station.
 */
package com.raltafen.traffic.management.service.provider.resource.externalDev;

import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.ExternalDevManager;
import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.PaiXunExternalDevManager;

/**
 * A PaiXun box station, asked over HTTP whether a box stands in its port.
 */
public class PaiXunExternalDev implements ExternalDev {

    private String id;
    private String ip;
    private int port;
    /**
     * The state is OFF until a caller sets another value, and this class never sets it itself.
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
        // A class literal, not an instance, so the caller chooses how to obtain the manager.
        return PaiXunExternalDevManager.class;
    }

    @Override
    public String toString() {
        return "PaiXunExternalDev{id='" + id + "', ip='" + ip + "', port=" + port + ", state=" + state + '}';
    }
}

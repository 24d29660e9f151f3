/*
 * Holds a device's id, network address, three hex frames and a state. The state starts as OFF and
 * changes only through setState. The fields are plain setters with no checks. managerBy hands back
 * the HSExternalDevManager class, so code holding only an ExternalDev can find the manager type
 * that drives this device.
 */
package com.raltafen.traffic.management.service.provider.resource.externalDev;

import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.ExternalDevManager;
import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.HSExternalDevManager;

/**
 * A door or gate driven by an HS PLC: hex frames to query it, to apply for it and to release it.
 */
public class HSExternalDev implements ExternalDev {

    private String id;
    private String ip;
    private int port;
    /**
     * The three frames are kept as hex text exactly as set. This class neither validates them nor
     * turns them into bytes.
     */
    private String queryBytes;
    private String applyBytes;
    private String releaseBytes;
    /**
     * A new device reads OFF until some caller sets another state.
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

    public String getQueryBytes() {
        return queryBytes;
    }

    public void setQueryBytes(String queryBytes) {
        this.queryBytes = queryBytes;
    }

    public String getApplyBytes() {
        return applyBytes;
    }

    public void setApplyBytes(String applyBytes) {
        this.applyBytes = applyBytes;
    }

    public String getReleaseBytes() {
        return releaseBytes;
    }

    public void setReleaseBytes(String releaseBytes) {
        this.releaseBytes = releaseBytes;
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
        // This returns a class rather than an instance, so whoever resolves it decides how the
        // manager is obtained.
        return HSExternalDevManager.class;
    }

    @Override
    public String toString() {
        // Omits the three hex frames and prints only the address, id and state.
        return "HSExternalDev{id='" + id + "', ip='" + ip + "', port=" + port + ", state=" + state + '}';
    }
}

/*
 * A configured device with open, query and close string fields, an optional link to another device
 * id, and a mutable state that starts at OFF. The fields are bound from JSON; equality, hashing
 * and the text form cover every field.
 */
package com.raltafen.traffic.management.service.provider.resource.externalDev;

import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.ExternalDevManager;
import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.WBZDMExternalDevManage;

import java.util.Objects;

public class WBZDMExternalDev implements ExternalDev {

    private String id;
    private String ip;
    private int port;
    private String openBytes;
    private String queryBytes;
    private String closeBytes;
    /**
     * Holds the id of another configured device, which can be looked up through
     * ExternalDevContainer.getExternalDev; it stays null when the JSON has no such key.
     */
    private String bindOtherDevId;
    /**
     * Starts at OFF, so a freshly loaded device reports OFF until someone sets another state.
     */
    private ExternalDevStateEnum state= ExternalDevStateEnum.OFF;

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
        // A JSON entry without a port leaves it at the int default of 0.
        this.port = port;
    }

    public String getOpenBytes() {
        return openBytes;
    }

    public void setOpenBytes(String openBytes) {
        this.openBytes = openBytes;
    }

    public String getQueryBytes() {
        return queryBytes;
    }

    public void setQueryBytes(String queryBytes) {
        this.queryBytes = queryBytes;
    }

    public String getCloseBytes() {
        return closeBytes;
    }

    public void setCloseBytes(String closeBytes) {
        this.closeBytes = closeBytes;
    }

    @Override
    public ExternalDevStateEnum getState() {
        return state;
    }

    @Override
    public void setState(ExternalDevStateEnum state) {
        this.state = state;
    }

    public String getBindOtherDevId() {
        return bindOtherDevId;
    }

    public void setBindOtherDevId(String bindOtherDevId) {
        this.bindOtherDevId = bindOtherDevId;
    }

    @Override
    public Class<? extends ExternalDevManager> managerBy() {
        // Pairs this device type with WBZDMExternalDevManage.
        return WBZDMExternalDevManage.class;
    }

    /**
     * Two devices are equal only when every field matches, state included. A device at ON is
     * therefore not equal to an otherwise identical copy at OFF.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WBZDMExternalDev that = (WBZDMExternalDev) o;
        return port == that.port &&
                Objects.equals(id, that.id) &&
                Objects.equals(ip, that.ip) &&
                Objects.equals(openBytes, that.openBytes) &&
                Objects.equals(queryBytes, that.queryBytes) &&
                Objects.equals(closeBytes, that.closeBytes) &&
                Objects.equals(bindOtherDevId, that.bindOtherDevId) &&
                state == that.state;
    }

    /**
     * The hash uses the same fields as equals, state included, so changing the state changes the
     * hash. A device stored in a hash set or used as a map key can then no longer be found until
     * its state is set back.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, ip, port, openBytes, queryBytes, closeBytes, bindOtherDevId, state);
    }

    @Override
    public String toString() {
        // Lists every field, state included, which helps when logging a device after its state
        // changes.
        return "WBZDMExternalDev{" +
                "id='" + id + '\'' +
                ", ip='" + ip + '\'' +
                ", port=" + port +
                ", openBytes='" + openBytes + '\'' +
                ", queryBytes='" + queryBytes + '\'' +
                ", closeBytes='" + closeBytes + '\'' +
                ", bindOtherDevId='" + bindOtherDevId + '\'' +
                ", state=" + state +
                '}';
    }
}

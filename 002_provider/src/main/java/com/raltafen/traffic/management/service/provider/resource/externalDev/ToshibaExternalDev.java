/*
 * A configured device type described by its address and four string fields. The fields are bound
 * from the JSON configuration and are meant for its own manager.
 */
package com.raltafen.traffic.management.service.provider.resource.externalDev;

import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.ExternalDevManager;
import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.ToshibaExternalDevManager;

public class ToshibaExternalDev implements ExternalDev{


    private String id;
    private String ip;
    private int port;
    /**
     * The four string fields are kept exactly as configured; this class neither checks nor
     * converts them.
     */
    private String applyByte;
    private String releaseByte;
    private String readByte;
    private String errorByte;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getApplyByte() {
        return applyByte;
    }

    public void setApplyByte(String applyByte) {
        this.applyByte = applyByte;
    }

    public String getReleaseByte() {
        return releaseByte;
    }

    public void setReleaseByte(String releaseByte) {
        this.releaseByte = releaseByte;
    }

    public String getReadByte() {
        return readByte;
    }

    public void setReadByte(String readByte) {
        this.readByte = readByte;
    }

    public String getErrorByte() {
        return errorByte;
    }

    public void setErrorByte(String errorByte) {
        this.errorByte = errorByte;
    }

    /**
     * No state is stored for this type: getState always returns null and setState ignores its
     * argument, so callers must not depend on a state here.
     */
    @Override
    public ExternalDevStateEnum getState() {
        return null;
    }

    @Override
    public void setState(ExternalDevStateEnum externalDevStateEnum) {

    }

    /**
     * Pairs this device type with ToshibaExternalDevManager.
     */
    @Override
    public Class<? extends ExternalDevManager> managerBy() {
        return ToshibaExternalDevManager.class;
    }
}

/*
 * A configured device described by integer address and value pairs for apply, release and query,
 * plus its IP address and port. All fields are bound from the JSON configuration and read by its
 * manager.
 */
package com.raltafen.traffic.management.service.provider.resource.externalDev;

import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.ExternalDevManager;
import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.YanJiuSuoModbusExternalDevManage;

public class YanJiuSuoModbusExternalDev implements ExternalDev{

    private String id;
    private String ip;
    private int port;
    /**
     * The three address and value pairs are boxed Integers, so a pair missing from the JSON stays
     * null rather than 0. Code that unboxes them must handle null. The port, by contrast, is an
     * int and defaults to 0.
     */
    private Integer applyAddr;
    private Integer applyValue;
    private Integer releaseAddr;
    private Integer releaseValue;
    private Integer queryAddr;
    private Integer queryValue;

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

    public Integer getApplyAddr() {
        return applyAddr;
    }

    public void setApplyAddr(Integer applyAddr) {
        this.applyAddr = applyAddr;
    }

    public Integer getApplyValue() {
        return applyValue;
    }

    public void setApplyValue(Integer applyValue) {
        this.applyValue = applyValue;
    }

    public Integer getReleaseAddr() {
        return releaseAddr;
    }

    public void setReleaseAddr(Integer releaseAddr) {
        this.releaseAddr = releaseAddr;
    }

    public Integer getReleaseValue() {
        return releaseValue;
    }

    public void setReleaseValue(Integer releaseValue) {
        this.releaseValue = releaseValue;
    }

    public Integer getQueryAddr() {
        return queryAddr;
    }

    public void setQueryAddr(Integer queryAddr) {
        this.queryAddr = queryAddr;
    }

    public Integer getQueryValue() {
        return queryValue;
    }

    public void setQueryValue(Integer queryValue) {
        this.queryValue = queryValue;
    }

    /**
     * No state is stored for this type: getState always returns null and setState discards its
     * argument.
     */
    @Override
    public ExternalDevStateEnum getState() {
        return null;
    }

    @Override
    public void setState(ExternalDevStateEnum externalDevStateEnum) {

    }

    @Override
    public Class<? extends ExternalDevManager> managerBy() {
        // Pairs this device type with YanJiuSuoModbusExternalDevManage, which is expected to use
        // the address and value fields above.
        return YanJiuSuoModbusExternalDevManage.class;
    }
}

/*
 * Holds an elevator's id, ip and port, its hex query frame, a target floor, and a state that
 * starts as OFF. managerBy names YJSElevatorDevManage as the manager type for this device. Every
 * field is set through a plain setter with no checks.
 */
package com.raltafen.traffic.management.service.provider.resource.externalDev;

import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.ExternalDevManager;
import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.YJSElevatorDevManage;

/**
 * A YJS elevator: the hex frame that queries its floor and door, and the floor a vehicle needs
 * it at.
 */
public class YJSElevatorExternalDev implements ExternalDev {

    private String id;
    private String ip;
    private int port;
    /**
     * The query frame is kept as hex text exactly as set, and nothing here converts it.
     */
    private String queryByte;
    /**
     * The floor is held as a String, so any parsing or range check is left to its users.
     */
    private String floor;
    /**
     * OFF until setState is called.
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

    public String getQueryByte() {
        return queryByte;
    }

    public void setQueryByte(String queryByte) {
        this.queryByte = queryByte;
    }

    public String getFloor() {
        return floor;
    }

    public void setFloor(String floor) {
        this.floor = floor;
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
        return YJSElevatorDevManage.class;
    }

    @Override
    public String toString() {
        // Prints neither the query frame nor the floor.
        return "YJSElevatorExternalDev{id='" + id + "', ip='" + ip + "', port=" + port + ", state=" + state + '}';
    }
}

/*
 * Holds a door's id, ip, port and three ASCII orders, set through unchecked setters, plus a state
 * that starts as OFF. managerBy names TYBLMExternalDevManager, so generic ExternalDev code can
 * find this door's manager type. Of the three orders, toString prints none.
 */
package com.raltafen.traffic.management.service.provider.resource.externalDev;

import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.ExternalDevManager;
import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.TYBLMExternalDevManager;

/**
 * A TY door driven by ASCII orders to open it, to query it and to close it; its manager keeps
 * its state in Redis.
 */
public class TYBLMExternalDev implements ExternalDev {

    private String id;
    private String ip;
    private int port;
    /**
     * The open, status and close orders are stored as given. This class neither checks them nor
     * encodes them.
     */
    private String openOrder;
    private String statusOrder;
    private String closeOrder;
    /**
     * A new door reads OFF until a caller sets otherwise.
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

    public String getOpenOrder() {
        return openOrder;
    }

    public void setOpenOrder(String openOrder) {
        this.openOrder = openOrder;
    }

    public String getStatusOrder() {
        return statusOrder;
    }

    public void setStatusOrder(String statusOrder) {
        this.statusOrder = statusOrder;
    }

    public String getCloseOrder() {
        return closeOrder;
    }

    public void setCloseOrder(String closeOrder) {
        this.closeOrder = closeOrder;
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
        // Returns the manager class so that a caller holding an ExternalDev can look up the
        // manager type.
        return TYBLMExternalDevManager.class;
    }

    @Override
    public String toString() {
        // Leaves out the three orders and prints only the address, id and state.
        return "TYBLMExternalDev{id='" + id + "', ip='" + ip + "', port=" + port + ", state=" + state + '}';
    }
}

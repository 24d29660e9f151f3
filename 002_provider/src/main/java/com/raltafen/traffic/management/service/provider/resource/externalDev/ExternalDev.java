/*
 * Describes an external device reachable at an IP address and port, with an id, a state and the
 * class of the manager that drives it. Its implementations are filled from JSON configuration by
 * ExternalDevContainer.
 */
package com.raltafen.traffic.management.service.provider.resource.externalDev;

import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.ExternalDevManager;

public interface ExternalDev {


    String getId();

    void setId(String id);

    String getIp();

    void setIp(String ip);

    int getPort();

    void setPort(int port);

    ExternalDevStateEnum getState();

    void setState(ExternalDevStateEnum state);

    /**
     * Names the manager class for this device type, so a caller can choose the right manager from
     * the device alone.
     */
    Class<? extends ExternalDevManager> managerBy();
}

/*
 * Per-device-type contract: each call takes one device of type T and returns a boolean result.
 */
package com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager;

import com.raltafen.traffic.management.service.provider.resource.externalDev.ExternalDev;

/**
 * @description 外部设备管理器
 */
public interface ExternalDevManager<T extends ExternalDev> {
    boolean applyExternalDev(T externalDev);
    boolean releaseExternalDev(T externalDev);
}

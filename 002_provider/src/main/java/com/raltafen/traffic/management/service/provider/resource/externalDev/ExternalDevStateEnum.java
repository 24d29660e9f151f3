/*
 * Lifecycle states of an external device: off, preparing, or on.
 */
package com.raltafen.traffic.management.service.provider.resource.externalDev;

public enum  ExternalDevStateEnum {
    OFF,// 关闭
    PERPARING, // 正在准备
    ON;// 开启
}

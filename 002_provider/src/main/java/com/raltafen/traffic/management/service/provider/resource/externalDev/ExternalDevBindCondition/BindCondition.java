package com.raltafen.traffic.management.service.provider.resource.externalDev.ExternalDevBindCondition;

/**
 * @description 外部设备绑定策略条件接口
 */
public interface BindCondition {
}

package com.raltafen.traffic.management.service.provider.resource.externalDev.ExternalDevBindCondition;

import com.raltafen.traffic.management.service.provider.strategy.doubleline.DoubleLineSpotResource;

import java.util.List;

/**
 * @description 外部设备绑定管理器接口
 */
public interface ExternalDevBindManager {
    /**
     * @description 设置外部设备绑定至对应库位
     * @param doubleLineSpotResources
     */
    void applyConditions(List<DoubleLineSpotResource> doubleLineSpotResources);
}

package com.raltafen.traffic.management.service.provider.resource.resourceHandler;

import com.raltafen.traffic.management.service.provider.strategy.doubleline.DoubleLineSpotResource;

/**
 * 资源处理器
 *
 */
public interface ResourceHandler {
    /**
     * 申请管制点信控点
     * @param applierId
     * @param spot
     * @return
     */
    boolean applyResource(String applierId,DoubleLineSpotResource spot);

    /**
     * 提前申请管制点信控点
     * @param applierId
     * @param spot
     * @return
     */
    boolean preApplyResource(String applierId,DoubleLineSpotResource spot);

    /**
     * 释放管制点信控点
     * @param applierId
     * @param spot
     */
    void releaseResource(String applierId,DoubleLineSpotResource spot);

    /**
     * 提前释放管制点信控点
     * @param applierId
     * @param spot
     */
    void preReleaseResource(String applierId,DoubleLineSpotResource spot);

    /**
     * 判断是不是管制点 或信控点
     * @param spot
     * @return
     */
    boolean support(DoubleLineSpotResource spot);
}

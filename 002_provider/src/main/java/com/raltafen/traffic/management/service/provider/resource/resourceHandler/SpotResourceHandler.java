/*
 * Refuses every apply and pre-apply request, ignores releases, and claims support only for spots
 * whose runtime class is exactly DoubleLineSpotResource.
 */
package com.raltafen.traffic.management.service.provider.resource.resourceHandler;

import com.raltafen.traffic.management.service.provider.strategy.doubleline.DoubleLineSpotResource;

/**
 * 简单点资源禁用处理器
 *
 */
public class SpotResourceHandler implements ResourceHandler {
    @Override
    public boolean applyResource(String applierId, DoubleLineSpotResource spot) {
        return false;
    }

    @Override
    public boolean preApplyResource(String applierId, DoubleLineSpotResource spot) {
        return false;
    }

    @Override
    public void releaseResource(String applierId, DoubleLineSpotResource spot) {

    }

    @Override
    public void preReleaseResource(String applierId, DoubleLineSpotResource spot) {

    }

    @Override
    public boolean support(DoubleLineSpotResource doubleLineSpotResource) {
        // An exact class comparison, not instanceof, so an instance of any subclass of
        // DoubleLineSpotResource is not supported here.
        if(doubleLineSpotResource != null)
            return doubleLineSpotResource.getClass() == DoubleLineSpotResource.class;
        return false;
    }
}

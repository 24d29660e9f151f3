/*
 * Contract for locking areas through an external traffic system: a vehicle applies for an area
 * code and releases it, and spots and codes are mapped in both directions.
 */
package com.raltafen.traffic.management.service.provider.third;

import com.raltafen.map.info.model.Spot;

import java.util.List;
import java.util.Set;

/**
 * 用于管控非本系统部分交管规则接口
 * 由一个第三方软件接口用于交管加锁,
 * 需要规定在运行过程中,访问第三方软件,避免两个车同时进入这块区域
 */
public interface ThirdTrafficManager {

    boolean applyThirdTraffic(int vehicleId, String code);

    void releaseThirdTraffic(int vehicleId, String code);

    Set<String> getCodesBySpots(List<Spot> spot);

    List<Spot> getSpotsByCode(String code);
}

package com.raltafen.thrid.party.standin;

import com.raltafen.thrid.party.api.ThirdTraffic;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Stand-in for a third-party area traffic system, found by the circle strategy under the bean
 * name in third.traffic.impl.class: each spot code is granted to one vehicle at a time, from its
 * own state, until that vehicle no longer holds it.
 */
@Component("thirdTrafficStandIn")
public class ThirdTrafficStandIn implements ThirdTraffic {
    private final Map<String, String> holders = new ConcurrentHashMap<>();

    @Override
    public boolean apply(String spotCode, String vehicleId) {
        return vehicleId.equals(holders.computeIfAbsent(spotCode, code -> vehicleId));
    }

    @Override
    public void release(List<String> heldCodes, String vehicleId) {
        holders.entrySet().removeIf(e -> e.getValue().equals(vehicleId) && !heldCodes.contains(e.getKey()));
    }
}

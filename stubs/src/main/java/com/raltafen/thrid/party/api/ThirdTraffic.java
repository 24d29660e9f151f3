package com.raltafen.thrid.party.api;

import java.util.List;

/**
 * Stand-in for the maker's third-party area traffic interface: a third-party system grants the
 * spot codes of its areas to one vehicle at a time.
 */
public interface ThirdTraffic {

    /** True when the spot code is granted to the vehicle. */
    boolean apply(String spotCode, String vehicleId);

    /** The vehicle now holds only heldCodes: every other code it was granted is freed. */
    void release(List<String> heldCodes, String vehicleId);
}

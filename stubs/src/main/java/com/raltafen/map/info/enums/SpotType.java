package com.raltafen.map.info.enums;

/**
 * Stand-in for the map-information module's spot types (the maker's library is not available).
 */
public enum SpotType {
    SPOT_TYPE_NORMAL(0),
    SPOT_TYPE_ROUTE(1),
    SPOT_TYPE_RESTING(2),
    SPOT_TYPE_CHARGING(3),
    SPOT_TYPE_DOCKING(4),
    SECOND_SPOT(5);

    private final int code;

    SpotType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

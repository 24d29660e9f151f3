/*
 * Lifecycle states of a Resource, from pre-occupied to released.
 */
package com.raltafen.traffic.management.service.provider.base;

public enum ResourceState {

    PRE_OCCUPIED,
    UN_OCCUPIED,
    OCCUPIED,
    PRE_RELEASED,
    RELEASED;

}

package com.raltafen.route.service.api;

/**
 * Stand-in for the maker's route service interface: referenced by the circle strategy, never
 * called.
 */
public interface RouteApi {
}

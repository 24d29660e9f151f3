/*
 * Builds each PreOccupyManager with new and a fresh Opt set by reflection. It sets the reservation
 * lifetime through the static Conf.PRE_OCCUPY_MINUTE, which every manager reads, so each test sets
 * it first and restore puts it back.
 */
package com.raltafen.traffic.management.service.provider.strategy.circle;

import com.raltafen.traffic.management.service.provider.strategy.circle.scheInfo.Conf;
import com.raltafen.traffic.management.service.provider.strategy.circle.scheInfo.Opt;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Pre-occupation: one live reservation a vehicle, refused to others until it expires.
 */
class PreOccupyManagerTest {
    /**
     * Taken when the instance is made, before any test changes the static, so restore can undo the
     * change for tests that run later.
     */
    private final int minutes = Conf.PRE_OCCUPY_MINUTE;

    private static PreOccupyManager manager() {
        PreOccupyManager manager = new PreOccupyManager();
        ReflectionTestUtils.setField(manager, "opt", new Opt());
        return manager;
    }

    @AfterEach
    void restore() {
        Conf.PRE_OCCUPY_MINUTE = minutes;
    }

    @Test
    void aReservationHoldsUntilItExpires() {
        Conf.PRE_OCCUPY_MINUTE = 5;
        PreOccupyManager manager = manager();
        assertTrue(manager.preOccupy(1L, 12L, true));
        // one live reservation a vehicle
        assertFalse(manager.preOccupy(1L, 10L, true));
        assertEquals(Long.valueOf(12), manager.getSpotByVehicle(1L));

        // With a lifetime of zero, vehicle 1's reservation of spot 12 no longer blocks vehicle 2,
        // and vehicle 1's lookup is then expected to give null.
        Conf.PRE_OCCUPY_MINUTE = 0;
        // A fresh manager, so the five-minute reservation made above is not in its state.
        PreOccupyManager expiring = manager();
        assertTrue(expiring.preOccupy(1L, 12L, true));
        assertTrue(expiring.preOccupy(2L, 12L, true));
        assertNull(expiring.getSpotByVehicle(1L));
    }
}

/*
 * Calls parseBlockConfig on a config built with new: an empty JSON array stands for the saved
 * block config and an empty string for the no-expand property, both set by reflection.
 */
package com.raltafen.traffic.management.service.provider.config;

import com.raltafen.traffic.management.service.provider.strategy.circle.scheInfo.Conf;

import java.util.Collections;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The circle strategy's block config at a start with no saved config: the no-expand spots come
 * from their property.
 */
class CircleStrategyConfigTest {

    @Test
    void anEmptyNoExpandPropertyGivesNoSuchSpots() {
        CircleStrategyConfig config = new CircleStrategyConfig();
        ReflectionTestUtils.setField(config, "config", new ByteArrayResource("[]".getBytes()));
        ReflectionTestUtils.setField(config, "noExpandSpot", "");
        // NO_EXPAND_SPOT_SET is a static field that other code reads, so the test keeps the old
        // set and puts it back in the finally block whatever the assertion does.
        Set<Long> before = Conf.NO_EXPAND_SPOT_SET;
        try {
            config.parseBlockConfig();
            assertEquals(Collections.emptySet(), Conf.NO_EXPAND_SPOT_SET);
        } finally {
            Conf.NO_EXPAND_SPOT_SET = before;
        }
    }
}

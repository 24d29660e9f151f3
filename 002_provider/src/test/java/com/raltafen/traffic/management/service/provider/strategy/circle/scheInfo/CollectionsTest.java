package com.raltafen.traffic.management.service.provider.strategy.circle.scheInfo;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The edge test the cycle search rests on: is a run of nodes already in a path.
 */
class CollectionsTest {

    @Test
    void aRunIsIncludedOnlyWhereThePathHoldsItWhole() {
        assertTrue(Collections.isInclude(Arrays.asList(1L, 2L, 3L), Arrays.asList(2L, 3L)));
        assertFalse(Collections.isInclude(Arrays.asList(1L, 2L, 3L), Arrays.asList(2L, 4L)));
        // the edge from the path's last node to a new one is not in the path yet
        assertFalse(Collections.isInclude(Arrays.asList(1L, 2L, 3L), Arrays.asList(3L, 4L)));
        assertTrue(Collections.isInclude(Arrays.asList(1L, 2L), Arrays.<Long>asList()));
        // a run whose first node is not in the path
        assertFalse(Collections.isInclude(Arrays.asList(1L, 2L, 3L), Arrays.asList(5L, 1L)));
    }
}

/*
 * Builds a small route graph in memory and gives it to the parser through a mocked CollisionCache
 * set by reflection. Then the test finds the straight passageway from A to H among those the
 * parser returns and checks that it carries no special elements.
 */
package com.raltafen.traffic.management.service.provider.strategy.collision.passageway;

import com.raltafen.map.info.enums.SpotType;
import com.raltafen.map.info.model.Line;
import com.raltafen.map.info.model.Spot;
import com.raltafen.traffic.management.service.provider.strategy.collision.CollisionCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.*;

/**
 * Passageways from a junction: route spot A (id 1) leads both ways to stations B and C (ids 2, 3),
 * which lead on to route spots E and F (ids 5, 6), and straight to route spot H (id 8).
 */
class PassageWayParserTest {

    /**
     * The code is the letter at the id's position: id 1 gives "A", 2 gives "B", 8 gives "H". Spots
     * 4 and 7 (D and G) get no lines.
     */
    private static Spot spot(long id, SpotType type) {
        Spot spot = new Spot();
        spot.setId(id);
        spot.setMapId(1);
        spot.setCode(String.valueOf((char) ('A' + id - 1)));
        spot.setType(type);
        return spot;
    }

    @Test
    void aBranchFromTheJunctionGetsNoStationsOfTheBranchesBeforeIt() {
        List<Spot> spots = Arrays.asList(spot(1, SpotType.SPOT_TYPE_ROUTE), spot(2, SpotType.SPOT_TYPE_NORMAL),
                spot(3, SpotType.SPOT_TYPE_NORMAL), spot(4, SpotType.SPOT_TYPE_ROUTE), spot(5, SpotType.SPOT_TYPE_ROUTE),
                spot(6, SpotType.SPOT_TYPE_ROUTE), spot(7, SpotType.SPOT_TYPE_ROUTE), spot(8, SpotType.SPOT_TYPE_ROUTE));
        List<Line> lines = new ArrayList<>();
        // Each pair is added in both directions, so five links give ten lines. The A–B and A–C
        // branches come before A–H in the list.
        for (long[] link : new long[][]{{1, 2}, {2, 5}, {1, 3}, {3, 6}, {1, 8}}) {
            for (int end = 0; end < 2; end++) {
                Line line = new Line();
                line.setStartSpotId(link[end]);
                line.setEndSpotId(link[1 - end]);
                lines.add(line);
            }
        }
        CollisionCache cache = mock(CollisionCache.class);
        when(cache.getLineList(1L)).thenReturn(lines);
        // The answer reads the id argument and returns spots.get(id - 1), which works only because
        // the list holds the spots in id order from 1; any map id other than 1 gets nothing
        // stubbed.
        when(cache.getSpot(eq(1L), any(Long.class))).thenAnswer(call -> spots.get(((Long) call.getArgument(1)).intValue() - 1));
        PassageWayParser parser = new PassageWayParser();
        ReflectionTestUtils.setField(parser, "collisionCache", cache);

        List<PassageWay> passageWays = parser.parse(1L).getValue();
        // Fails with AssertionError if no passageway has exactly the elements A then H.
        PassageWay straight = passageWays.stream().filter(way -> way.getElements().equals(Arrays.asList("A", "H")))
                .findFirst().orElseThrow(AssertionError::new);
        // Stations B and C lie on branches from A that come before A–H, and the straight way must
        // not take them as special elements.
        assertEquals(Collections.emptySet(), straight.getSpecialElements());
    }
}

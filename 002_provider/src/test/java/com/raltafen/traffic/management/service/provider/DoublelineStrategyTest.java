/*
 * Runs the doubleline strategy end to end through the Dubbo client. Routes are registered with
 * makeResourceList, and queryAvailablePoint grants spots in route order until one is locked by
 * another vehicle. held lists every spot a vehicle has locked. That can be more than it applied
 * for, because a two-way run or a block is taken whole. Before each test Redis db 0 is flushed and
 * TRAFFIC_BLOCK is reset to the single block B, so no locks or extra blocks carry over.
 */
package com.raltafen.traffic.management.service.provider;

import com.raltafen.map.info.model.Spot;
import com.raltafen.traffic.management.api.TrafficManagementApi;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

import static com.raltafen.traffic.management.service.provider.TestServers.codes;
import static com.raltafen.traffic.management.service.provider.TestServers.spot;
import static com.raltafen.traffic.management.service.provider.TestServers.spots;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The doubleline strategy through the exported facade, called over Dubbo, with real Redis (db 0),
 * real MariaDB holding block B (B2, B3) in TRAFFIC_BLOCK, and the stand-in map server.
 */
@SpringBootTest(properties = {"traffic.strategy.block=false", "traffic.strategy.doubleline=true",
        "dubbo.protocol.port=20894"})
class DoublelineStrategyTest {
    // The client uses port 20894, the port this class's context exports on.
    static final TrafficManagementApi api = TestServers.client(20894);

    @Resource
    JdbcTemplate jdbcTemplate;

    @BeforeEach
    void reset() {
        TestServers.flushDefaultDb();
        // Clears every block row before inserting the one this class relies on.
        jdbcTemplate.update("DELETE FROM TRAFFIC_BLOCK");
        // SPOT_IDS lists the spot ids with a semicolon before, between and after them.
        jdbcTemplate.update("INSERT INTO TRAFFIC_BLOCK (BLOCK_NAME, SPOT_IDS) VALUES (?, ?)", "B", ";8;9;");
    }

    private static void route(String vehicle, String... codes) {
        api.makeResourceList(vehicle, spots(codes), null, false, false, null);
    }

    private static List<String> grant(String vehicle, String... codes) {
        return codes(api.queryAvailablePoint(vehicle, 1, Arrays.asList(codes)).getSpots());
    }

    // Sorted codes of every spot the vehicle holds on map 1, whether granted or pre-occupied.
    private static List<String> held(String vehicle) {
        return api.getVehicleOccupiedAllSpots(1, vehicle).stream().map(Spot::getCode).sorted().collect(Collectors.toList());
    }

    @Test
    void aTwoWayRunOfTheRouteIsTakenAsOne() {
        route("1", "A1", "A2", "A3", "A4");
        // Applying for A1 alone locks the whole two-way run from A1 to A4, and both queries report
        // all four spots.
        assertEquals(Arrays.asList("A1"), grant("1", "A1"));
        assertEquals(Arrays.asList("A1", "A2", "A3", "A4"), held("1"));
        assertEquals(Arrays.asList("A1", "A2", "A3", "A4"), codes(api.getVehicleOccupiedSpots(1, "1")));
        route("2", "A5", "A4");
        // Vehicle 2 comes the other way, and even its first spot A5 is refused while vehicle 1
        // holds the run.
        assertEquals(Collections.emptyList(), grant("2", "A5"));
    }

    @Test
    void spotsAreGrantedInOrderUntilOneIsLockedByAnotherVehicle() {
        // Vehicle 2 pre-occupies B1, so vehicle 1's grant stops at C2.
        assertTrue(api.preOccupiedResource("2", spot("B1")));
        route("1", "C1", "C2", "B1");
        assertEquals(Arrays.asList("C1", "C2"), grant("1", "C1", "C2", "B1"));
        assertEquals(Arrays.asList("C1", "C2"), held("1"));
    }

    @Test
    void aBlockSpotIsGrantedOnlyWithTheWholeBlockFreeAndTheBlockIsHeld() {
        assertTrue(api.preOccupiedResource("2", spot("B3")));
        route("1", "B1", "B2");
        // B2 is in block B and vehicle 2 holds B3, so B2 is refused and vehicle 1 keeps only B1.
        assertEquals(Arrays.asList("B1"), grant("1", "B1", "B2"));
        // the failed block gave back what it had taken
        assertEquals(Arrays.asList("B1"), held("1"));

        api.releaseVehicleAllOccupiedPoints("2", 1);
        // With B3 freed, B2 is granted and the whole block comes with it.
        assertEquals(Arrays.asList("B2"), grant("1", "B2"));
        assertEquals(Arrays.asList("B1", "B2", "B3"), held("1"));
        // B3 now belongs to vehicle 1 through the block, so vehicle 3 cannot pre-occupy it.
        assertFalse(api.preOccupiedResource("3", spot("B3")));
    }

    @Test
    void aPreOccupiedSpotIsLockedForItsVehicle() {
        assertTrue(api.preOccupiedResource("1", spot("D1")));
        // D1 is already locked for vehicle 1.
        assertFalse(api.preOccupiedResource("2", spot("D1")));
        assertEquals(Arrays.asList("D1"), held("1"));
    }

    @Test
    void releasingAtASpotReleasesTheSpotsBehindIt() {
        route("3", "C1", "C2", "B1", "B2");
        assertEquals(Arrays.asList("C1", "C2", "B1"), grant("3", "C1", "C2", "B1"));
        // Releasing at B1 frees C1 and C2, which lie behind it.
        api.releaseVehicleOccupiedPoint("3", 1, "B1");
        assertEquals(Arrays.asList("B1"), held("3"));
        // nothing is behind the first spot
        api.releaseVehicleOccupiedPoint("3", 1, "B1");
        assertEquals(Arrays.asList("B1"), held("3"));
    }

    @Test
    void releaseAllVariantsFreeWhatTheyShould() {
        route("3", "C1", "C2", "B1");
        grant("3", "C1", "C2", "B1");
        // Keeps only C2.
        api.releaseOccupiedPointsBesidesCurrentOne(1, "3", spot("C2"));
        assertEquals(Arrays.asList("C2"), held("3"));
        api.releaseVehicleAllOccupiedPoints("3", 1);
        assertEquals(Collections.emptyList(), held("3"));

        route("4", "C1", "C2", "B1");
        grant("4", "C1", "C2", "B1");
        // Keeps C1 and B1 and releases C2.
        api.releaseAllResourceBesidesSpecified("4", spot("C1"), spot("B1"));
        assertEquals(Arrays.asList("B1", "C1"), held("4"));
    }

    @Test
    void occupiedQueriesAndFindVehicleBySpot() {
        route("7", "C1", "C2", "B1");
        grant("7", "C1", "C2");
        assertEquals(Arrays.asList("C1", "C2"), codes(api.getVehicleOccupiedSpots(1, "7")));
        assertEquals(Arrays.asList("C1", "C2"), held("7"));
        assertEquals(Long.valueOf(7), api.findOccupiedVehicleIdBySpot(spot("C2")));
        // B1 was never granted, so no vehicle is found there.
        assertNull(api.findOccupiedVehicleIdBySpot(spot("B1")));
    }

    @Test
    void aBlockHeldForTwoSpotsIsFreedWithTheLast() {
        route("1", "B2", "B3", "A5");
        // B2 and B3 make up the whole of block B.
        assertEquals(Arrays.asList("B2", "B3"), grant("1", "B2", "B3"));
        api.releaseVehicleOccupiedPoint("1", 1, "B3");
        // B3's resource still references the block
        assertEquals(Arrays.asList("B2", "B3"), held("1"));
        api.releaseVehicleAllOccupiedPoints("1", 1);
        assertEquals(Collections.emptyList(), held("1"));
        // After the full release the block is free, so another vehicle can pre-occupy B2.
        assertTrue(api.preOccupiedResource("2", spot("B2")));
    }
}

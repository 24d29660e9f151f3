/*
 * Runs the collision strategy end to end through the Dubbo client. Each vehicle's position,
 * heading and carrying state are written with TestServers.vehicle before its route is registered,
 * and queryAvailablePoint grants are compared as sorted codes. The scenarios cover holders,
 * footprint overlap under the vehicle and shelf scales, head-on stretches, freezing, releases, map
 * reloads and avoid spots for two vehicles that wait on each other. vehicles() resets the server's
 * in-memory state before every test, and the Redis vehicle records are removed both before and
 * after each test.
 */
package com.raltafen.traffic.management.service.provider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.raltafen.map.info.model.Spot;
import com.raltafen.traffic.management.api.TrafficManagementApi;
import com.raltafen.traffic.management.model.Pair;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

import static com.raltafen.traffic.management.service.provider.TestServers.spot;
import static com.raltafen.traffic.management.service.provider.TestServers.spots;
import static com.raltafen.traffic.management.service.provider.TestServers.vehicle;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The collision strategy through the exported facade, called over Dubbo, with the fleet's vehicle
 * records in real Redis and the stand-in map server serving the sample map. Its state is in
 * memory, so each test first parks vehicles 1 to 9 on one-spot routes holding nothing, unfreezes
 * them and sets the footprints back to the settings.
 */
@SpringBootTest(properties = {"traffic.strategy.block=false", "traffic.strategy.collision=true",
        "dubbo.protocol.port=20892"})
class CollisionStrategyTest {
    // The client uses port 20892, the port this class's context exports on.
    static final TrafficManagementApi api = TestServers.client(20892);

    @BeforeEach
    void vehicles() {
        // Removes vehicle records left in Redis, so footprints come only from the positions this
        // test writes.
        TestServers.removeVehicles();
        for (long id = 1; id <= 9; id++) {
            api.releaseVehicleAllOccupiedSpot(id);
            // Replaces any longer route an earlier test registered with the single spot C1.
            api.makeResourceList(String.valueOf(id), spots("C1"), null, false, false, null);
        }
        // A null vehicle id with false lifts a freeze for all vehicles.
        // aFrozenVehicleIsGrantedNothing sets that freeze with null and true.
        api.freezeTraffic(null, false);
        // The first argument is the front, as aLargerFootprintIsRefusedWhereTheSmallerWasGranted
        // shows. Its partial calls change one side and start from these values.
        api.setVehicleScale(0.4, 0.4, 0.3, 0.3);
        // Shelf scales apply only to carrying vehicles. The front value 0.7 is the reach the
        // footprint test relies on.
        api.setShelfScale(0.7, 0.7, 0.7, 0.7);
    }

    @AfterEach
    void cleanUp() {
        TestServers.removeVehicles();
    }

    /** Registers the vehicle's route, standing at its first spot heading along the x axis. */
    private static void route(String vehicle, boolean carrying, double dir, String... codes) {
        // The record is written first, so the vehicle's position and carrying state are known when
        // it applies.
        vehicle(vehicle, codes[0], dir, carrying);
        api.makeResourceList(vehicle, spots(codes), null, false, false, null);
    }

    // Always applies on map 1.
    private static List<String> grant(String vehicle, String... codes) {
        return codes(api.queryAvailablePoint(vehicle, 1, Arrays.asList(codes)).getSpots());
    }

    private static List<String> codes(List<Spot> spots) {
        // Sorted, so the assertions do not depend on the order in which the server returns spots.
        return spots.stream().map(Spot::getCode).sorted().collect(Collectors.toList());
    }

    @Test
    void makeResourceListRegistersTheRouteAndRedispatchKeepsTheCurrentSpot() {
        vehicle("1", "A1", 0, false);
        // A vehicle with a position but no route is granted nothing.
        assertEquals(Collections.emptyList(), grant("1", "A1"));
        route("1", false, 0, "A1", "A2", "A3");
        assertEquals(Arrays.asList("A1", "A2"), grant("1", "A1", "A2"));

        // The fifth argument true re-dispatches. Afterwards A2, the first spot of the new route,
        // is the only spot still held, and A1 is gone.
        api.makeResourceList("1", spots("A2", "A3", "A4"), null, false, true, null);
        assertEquals(Arrays.asList("A2"), codes(api.getVehicleOccupiedAllSpots(1, "1")));
        // The rest of the new route is granted from A3 onward.
        assertEquals(Arrays.asList("A3", "A4"), grant("1", "A3", "A4"));
    }

    @Test
    void aSpotHeldByAnotherVehicleEndsTheGrant() {
        route("1", false, 0, "A1", "A2", "A3");
        route("2", false, 0, "A3", "A4", "A5");
        // Vehicle 2 holds A3, so vehicle 1's grant stops before A3.
        assertEquals(Arrays.asList("A3"), grant("2", "A3"));
        assertEquals(Arrays.asList("A1", "A2"), grant("1", "A1", "A2", "A3"));
        // a spot outside the route is refused with everything after it
        assertEquals(Collections.emptyList(), grant("1", "B1"));
    }

    @Test
    void aSpotWhoseFootprintCollidesWithAnotherVehicleIsRefused() {
        // the carrying vehicle's footprint reaches 0.7 back from A4
        route("2", true, 0, "A4", "A5", "D1");
        assertEquals(Arrays.asList("A4"), grant("2", "A4"));
        route("1", false, 0, "A1", "A2", "A3");
        // A3 falls within the carrying vehicle's footprint, so the grant stops at A2.
        assertEquals(Arrays.asList("A1", "A2"), grant("1", "A1", "A2", "A3"));
    }

    @Test
    void aHeadOnStretchHeldByAnotherVehicleIsRefused() {
        route("1", false, 0, "A1", "A2", "A3", "A4");
        // Vehicle 2 faces the other way, at PI radians, and runs back along the same line from A5
        // toward A2.
        route("2", false, Math.PI, "A5", "A4", "A3", "A2");
        assertEquals(Arrays.asList("A1", "A2"), grant("1", "A1", "A2"));
        assertEquals(Arrays.asList("A5"), grant("2", "A5"));
        // Vehicle 1 holds A1 and A2 on the stretch vehicle 2 must run head-on, so A4 is refused
        // although no vehicle holds A4.
        assertEquals(Collections.emptyList(), grant("2", "A4"));
    }

    @Test
    void releasingAtASpotFreesTheSpotsBehindIt() {
        route("1", false, 0, "A1", "A2", "A3", "A4");
        grant("1", "A1", "A2", "A3");
        // Releasing at A2 frees A1, which lies behind it. A2 and A3 stay held.
        api.releaseVehicleOccupiedPoint("1", 1, "A2");
        assertEquals(Arrays.asList("A2", "A3"), codes(api.getVehicleOccupiedAllSpots(1, "1")));
    }

    @Test
    void releaseAllVariantsFreeWhatTheyShould() {
        route("1", false, 0, "A1", "A2", "A3");
        grant("1", "A1", "A2", "A3");
        // Frees every spot vehicle 1 holds on map 1.
        api.releaseVehicleAllOccupiedPoints("1", 1);
        assertEquals(Collections.emptyList(), api.getVehicleOccupiedAllSpots(1, "1"));

        // The route is still registered after the release, so the same spots can be granted again.
        grant("1", "A1", "A2", "A3");
        // Keeps A1 and A3 and releases A2.
        api.releaseAllResourceBesidesSpecified("1", spot("A1"), spot("A3"));
        assertEquals(Arrays.asList("A1", "A3"), codes(api.getVehicleOccupiedAllSpots(1, "1")));
    }

    @Test
    void occupiedQueriesAndFindVehicleBySpot() {
        route("7", false, 0, "A1", "A2", "A3");
        grant("7", "A1", "A2");
        assertEquals(Arrays.asList("A1", "A2"), codes(api.getVehicleOccupiedSpots(1, "7")));
        // Asked with 2 as the first argument, the all-spots query still returns the spots granted
        // on map 1.
        assertEquals(Arrays.asList("A1", "A2"), codes(api.getVehicleOccupiedAllSpots(2, "7")));
        assertEquals(Long.valueOf(7), api.findOccupiedVehicleIdBySpot(spot("A2")));
        assertNull(api.findOccupiedVehicleIdBySpot(spot("A3")));
    }

    @Test
    void aFrozenVehicleIsGrantedNothing() {
        route("1", false, 0, "A1", "A2", "A3");
        route("2", false, 0, "C1", "C2", "B1");
        // Freezes vehicle 1 only, so vehicle 2 is still granted C1.
        api.freezeTraffic(1L, true);
        assertEquals(Collections.emptyList(), grant("1", "A1"));
        assertEquals(Arrays.asList("C1"), grant("2", "C1"));
        api.freezeTraffic(1L, false);
        assertEquals(Arrays.asList("A1"), grant("1", "A1"));

        // A null id freezes every vehicle. vehicles() lifts this freeze before the next test.
        api.freezeTraffic(null, true);
        assertEquals(Collections.emptyList(), grant("1", "A2"));
        assertEquals(Collections.emptyList(), grant("2", "C2"));
    }

    @Test
    void aLargerFootprintIsRefusedWhereTheSmallerWasGranted() {
        route("2", false, 0, "A4", "A5");
        // Vehicle 2 stands at A4 and holds it, and it is the obstacle for vehicle 1's footprint.
        grant("2", "A4");
        route("1", false, 0, "A2", "A3");
        assertEquals(Arrays.asList("A2", "A3"), grant("1", "A2", "A3"));
        api.releaseVehicleAllOccupiedPoints("1", 1);

        // only the front grows; the other sides keep their settings
        api.setVehicleScale(0.8, null, null, null);
        // With the front at 0.8, the footprint at A3 reaches vehicle 2, so A3 is refused.
        assertEquals(Arrays.asList("A2"), grant("1", "A2", "A3"));

        // the shelf scale applies to carrying vehicles only
        api.setVehicleScale(0.4, null, null, null);
        // A larger shelf front changes nothing while vehicle 1 is not carrying.
        api.setShelfScale(0.8, null, null, null);
        assertEquals(Arrays.asList("A2", "A3"), grant("1", "A2", "A3"));
        api.releaseVehicleAllOccupiedPoints("1", 1);
        // Rewrites vehicle 1's record at A2 as carrying. The shelf front of 0.8 now applies, and
        // A3 is refused again.
        vehicle("1", "A2", 0, true);
        assertEquals(Arrays.asList("A2"), grant("1", "A2", "A3"));
    }

    @Test
    void updateMapCycleReloadsTheMapAndDropsLocksOnRemovedSpots() throws Exception {
        route("1", false, 0, "A4", "A5", "D1");
        assertEquals(Arrays.asList("A4", "A5", "D1"), grant("1", "A4", "A5", "D1"));
        String sample = new String(Files.readAllBytes(TestServers.MAP_FILE));
        try {
            // the map without D1 and its lines
            JSONObject root = JSON.parseObject(sample);
            JSONObject map = root.getJSONArray("maps").getJSONObject(0);
            // Drops spot id 12, which is D1, and every line that starts or ends at it, so no line
            // points to a missing spot.
            map.getJSONArray("spots").removeIf(o -> ((JSONObject) o).getLongValue("id") == 12);
            map.getJSONArray("lines").removeIf(o -> ((JSONObject) o).getLongValue("startSpotId") == 12
                    || ((JSONObject) o).getLongValue("endSpotId") == 12);
            Files.write(TestServers.MAP_FILE, root.toJSONString().getBytes());
            // Gives the file a modification time different from the one it had when it was first
            // served.
            Files.setLastModifiedTime(TestServers.MAP_FILE, java.nio.file.attribute.FileTime.fromMillis(1));
            api.updateMapCycle(1L, 1L);
            // The lock on the removed D1 is dropped, while A4 and A5 stay held.
            assertEquals(Arrays.asList("A4", "A5"), codes(api.getVehicleOccupiedAllSpots(1, "1")));
        } finally {
            // Runs even when an assertion fails, so D1 is back on the map for the other tests.
            Files.write(TestServers.MAP_FILE, sample.getBytes());
            api.updateMapCycle(1L, 1L);
        }
    }

    @Test
    void twoWaitingVehiclesBlockingEachOtherGetAnAvoidSpot() {
        route("1", false, 0, "A2", "A3", "A4");
        // Vehicle 1 holds A2 and heads toward A4.
        assertEquals(Arrays.asList("A2"), grant("1", "A2"));
        route("2", false, Math.PI, "A4");
        // A one-spot route lets vehicle 2 take A4 before its full route back toward A2 is
        // registered.
        assertEquals(Arrays.asList("A4"), grant("2", "A4"));
        route("2", false, Math.PI, "A4", "A3", "A2");
        // each waits for the other: the head-on stretch A2-A4 is held at both ends
        assertEquals(Collections.emptyList(), grant("1", "A3"));
        assertEquals(Collections.emptyList(), grant("2", "A3"));

        // One pair is expected: the vehicle picked to move aside and the spot it is sent to.
        List<Pair<Long, Spot>> avoid = api.tryAcquireAvoidPoints();
        assertEquals(1, avoid.size());
        String frozen = String.valueOf(avoid.get(0).getKey());
        assertNotNull(avoid.get(0).getValue());
        // Frees every spot of the other vehicle.
        api.releaseVehicleAllOccupiedSpot(frozen.equals("1") ? 2L : 1L);
        // The picked vehicle is still refused A3 even with the way ahead freed.
        assertEquals(Collections.emptyList(), grant(frozen, "A3"));
    }
}

/*
 * Before every test the traffic database is flushed and CONFIG is reloaded, so each test starts
 * with no holds. The tests then drive the facade: makeResourceList sets a vehicle's path,
 * queryAvailablePoint grants spots, preOccupiedResource reserves one, and the release calls free
 * them. Each test checks which spot codes come back. The helpers build Spots on map 1 from ids and
 * turn a grant into its list of codes.
 */
package com.raltafen.traffic.management.service.provider;

import com.raltafen.map.info.model.Spot;
import com.raltafen.traffic.management.api.TrafficManagementApi;
import com.raltafen.traffic.management.model.QueryPointOMsg;
import com.raltafen.traffic.management.service.provider.strategy.block.RedisHelper;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

import static com.raltafen.traffic.management.service.provider.TestServers.codes;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The block strategy through the exported facade, called over Dubbo, with real Redis and the
 * stand-in map server serving the sample map.
 */
@SpringBootTest(properties = {"traffic.strategy.block=true", "dubbo.protocol.port=20890"})
class BlockStrategyTest {
    // Map 1 has junction spot 6 and block B made of spots 8 and 9, and spot 4 affects spot 5.
    static final String CONFIG = "[{\"map\":1,\"junctions\":[6],\"blocks\":[{\"name\":\"B\",\"ids\":[8,9]}],"
            + "\"affects\":[{\"id\":4,\"affectsIds\":[5]}]}]";

    // This port matches dubbo.protocol.port in the test properties. The field is static, so all
    // tests share one client.
    static final TrafficManagementApi api = TestServers.client(20890);

    // Flushing first clears holds left by the previous test. Reloading restores CONFIG after tests
    // that replace it with updateSpotMap.
    @BeforeEach
    void reset() {
        TestServers.flushTrafficDb();
        api.updateSpotMap(CONFIG);
    }

    // Builds a Spot that carries only an id and map 1, with no code set.
    private static Spot spot(long id) {
        Spot spot = new Spot();
        spot.setId(id);
        spot.setMapId(1);
        return spot;
    }

    private static List<Spot> path(long... ids) {
        return Arrays.stream(ids).mapToObj(BlockStrategyTest::spot).collect(Collectors.toList());
    }

    // Returns the codes of the spots that were actually granted, in the order the facade returned
    // them.
    private static List<String> grant(String vehicle, String... codes) {
        QueryPointOMsg msg = api.queryAvailablePoint(vehicle, 1, Arrays.asList(codes));
        return codes(msg.getSpots());
    }

    @Test
    void freeSpotsAreGrantedAndAHeldSpotIsRefused() {
        // Vehicle 1 gets A1 and A2, so vehicle 2 is refused A2 but gets the free A3.
        api.makeResourceList("1", path(1, 2, 3), null, false, false, null);
        assertEquals(Arrays.asList("A1", "A2"), grant("1", "A1", "A2"));
        assertEquals(Collections.emptyList(), grant("2", "A2"));
        assertEquals(Arrays.asList("A3"), grant("2", "A3"));
        // the grant stops at the first refused spot
        assertEquals(Collections.emptyList(), grant("1", "A3", "A4"));
    }

    @Test
    void aSpotBeforeAJunctionIsGrantedWithTheJunctionRun() {
        // Granting up to junction J1 also takes the spot after it, B1, for vehicle 1.
        api.makeResourceList("1", path(3, 6, 7, 8), null, false, false, null);
        assertEquals(Arrays.asList("A3", "J1"), grant("1", "A3", "J1"));
        // the spot after the junction was taken with it
        assertEquals(Collections.emptyList(), grant("2", "B1"));
    }

    @Test
    void aJunctionIsNotGrantedWhenTheSpotAfterItIsHeld() {
        // Vehicle 2 holds B1 first. Vehicle 1 then gets A3 but not J1, and nothing of the junction
        // run stays held.
        assertEquals(Arrays.asList("B1"), grant("2", "B1"));
        api.makeResourceList("1", path(3, 6, 7), null, false, false, null);
        assertEquals(Arrays.asList("A3"), grant("1", "A3", "J1"));
        assertEquals(Arrays.asList("A3"), codes(api.getVehicleOccupiedAllSpots(1, "1")));
    }

    @Test
    void aBlockIsTakenWholeAndAffectsAreTakenWithTheirSpot() {
        // B2 and B3 share block B, so vehicle 2 is refused B3. A4 affects A5, so granting A4 keeps
        // A5 from vehicle 2.
        assertEquals(Arrays.asList("B2"), grant("1", "B2"));
        assertEquals(Collections.emptyList(), grant("2", "B3"));
        assertEquals(Arrays.asList("A4"), grant("1", "A4"));
        assertEquals(Collections.emptyList(), grant("2", "A5"));
    }

    @Test
    void aPreOccupiedSpotIsKeptForItsVehicle() {
        // Spot 12 is D1. Once vehicle 1 reserves it, vehicle 2 can neither reserve it nor be
        // granted it.
        assertTrue(api.preOccupiedResource("1", spot(12)));
        assertFalse(api.preOccupiedResource("2", spot(12)));
        assertEquals(Collections.emptyList(), grant("2", "D1"));
        assertEquals(Arrays.asList("D1"), grant("1", "D1"));
        // a junction is never pre-occupied
        assertFalse(api.preOccupiedResource("1", spot(6)));
    }

    @Test
    void releasingASpotFreesTheSpotsPassedBeforeIt() {
        // With A1 to A3 held, releasing A3 frees A1 and A2 and keeps A3.
        api.makeResourceList("1", path(1, 2, 3, 4), null, false, false, null);
        grant("1", "A1", "A2", "A3");
        api.releaseVehicleOccupiedPoint("1", 1, "A3");
        assertEquals(Arrays.asList("A3"), codes(api.getVehicleOccupiedSpots(1, "1")));
        assertEquals(Arrays.asList("A1", "A2"), grant("2", "A1", "A2"));
        // the first spot of the path has none before it: nothing is released
        api.releaseVehicleOccupiedPoint("2", 1, "A1");
        assertEquals(Collections.emptyList(), grant("3", "A1"));
    }

    @Test
    void releaseAllVariantsFreeWhatTheyShould() {
        // releaseVehicleAllOccupiedPoints frees A1 and A2 for vehicle 2. Keeping held.get(1),
        // which is A2, then leaves only A2.
        grant("1", "A1", "A2");
        api.releaseVehicleAllOccupiedPoints("1", 1);
        List<Spot> held = api.queryAvailablePoint("2", 1, Arrays.asList("A1", "A2")).getSpots();
        assertEquals(Arrays.asList("A1", "A2"), codes(held));
        api.releaseOccupiedPointsBesidesCurrentOne(1, "2", held.get(1));
        assertEquals(Arrays.asList("A2"), codes(api.getVehicleOccupiedAllSpots(1, "2")));

        // Vehicle 5 keeps C1 and D1, indexes 0 and 2, so C2 becomes free for vehicle 6.
        List<Spot> more = api.queryAvailablePoint("5", 1, Arrays.asList("C1", "C2", "D1")).getSpots();
        api.releaseAllResourceBesidesSpecified("5", more.get(0), more.get(2));
        assertEquals(Arrays.asList("C1", "D1"), codes(api.getVehicleOccupiedAllSpots(1, "5")));
        assertEquals(Arrays.asList("C2"), grant("6", "C2"));
    }

    @Test
    void occupiedQueriesAndFindVehicleBySpot() {
        // A2 is granted before A1, to show that the query below returns them in path order.
        api.makeResourceList("7", path(1, 2, 3), null, false, false, null);
        grant("7", "A2", "A1");
        api.preOccupiedResource("7", spot(12));
        // in path order, on the path only
        assertEquals(Arrays.asList("A1", "A2"), codes(api.getVehicleOccupiedSpots(1, "7")));
        // Arguments 1 and 0 give the same list, and 2 gives an empty one.
        assertEquals(Arrays.asList("A1", "A2"), codes(api.getVehicleOccupiedSpots(0, "7")));
        assertEquals(Collections.emptyList(), api.getVehicleOccupiedSpots(2, "7"));
        // locked, then reserved
        assertEquals(Arrays.asList("A2", "A1", "D1"), codes(api.getVehicleOccupiedAllSpots(1, "7")));

        // Spot 1 (A1) is granted to vehicle 7. Spot 3 is on its path but not granted, so no
        // vehicle is found.
        assertEquals(Long.valueOf(7), api.findOccupiedVehicleIdBySpot(spot(1)));
        assertNull(api.findOccupiedVehicleIdBySpot(spot(3)));
    }

    @Test
    void leavingOneBlockKeepsThePassedSpotsOfAnotherBlockStillHeld() {
        // block Y holds A1 and A4, block X A2 and A3
        api.updateSpotMap("[{\"map\":1,\"junctions\":[],\"blocks\":[{\"name\":\"Y\",\"ids\":[1,4]},"
                + "{\"name\":\"X\",\"ids\":[2,3]}]}]");
        // Asking for A1 and A2 takes both blocks whole. Y brings A4 along, which is why A4 shows
        // up as held below.
        assertEquals(Arrays.asList("A1", "A2"), grant("1", "A1", "A2"));
        // the vehicle stays at A4, in Y, and leaves X whole
        api.releaseAllResourceBesidesSpecified("1", TestServers.spot("A4"));
        assertEquals(Arrays.asList("A2", "A3"), grant("2", "A2", "A3"));
        assertEquals(Arrays.asList("A4", "A1"), codes(api.getVehicleOccupiedAllSpots(1, "1")));
    }

    @Test
    void flushingTheDatabaseGivesItsConnectionBack() {
        // Runs ten flushes back to back under a ten-second preemptive timeout, so a flush that
        // does not hand its connection back shows up as a hang.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            for (int i = 0; i < 10; i++) {
                RedisHelper.flushDb();
            }
        });
    }

    @Test
    void updateSpotMapLoadsANewConfigAndFreesTheMapsSpots() {
        // A1 is held by vehicle 1 until updateSpotMap frees the map's spots.
        grant("1", "A1");
        api.updateSpotMap("[{\"map\":1,\"junctions\":[],\"blocks\":[]}]");
        assertEquals(Arrays.asList("A1"), grant("2", "A1"));
        // the affect of A4 on A5 is gone with the old config
        assertEquals(Arrays.asList("A4"), grant("1", "A4"));
        assertEquals(Arrays.asList("A5"), grant("2", "A5"));
    }

    @Test
    void theFacadeChecksItsArguments() {
        // A null spot yields false rather than an exception.
        assertFalse(api.preOccupiedResource("1", null));

        // The unknown code ZZ sets warnId 2 and stops the grant there, so only A1 is returned.
        QueryPointOMsg msg = api.queryAvailablePoint("1", 1, Arrays.asList("A1", "ZZ", "A2"));
        assertEquals(2, msg.getWarnId());
        assertEquals(Arrays.asList("A1"), codes(msg.getSpots()));

        // An empty spot code is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> api.releaseVehicleOccupiedPoint("1", 1, ""));
    }
}

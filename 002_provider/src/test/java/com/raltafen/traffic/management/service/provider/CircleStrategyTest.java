/*
 * Runs the circle strategy end to end through the Dubbo client. Each test registers routes with
 * makeResourceList, applies for spots with queryAvailablePoint and compares the granted codes with
 * the ones expected. The route and grant helpers wrap those two calls, and grant names the map it
 * applies on. The server keeps its state between tests, so releaseAll frees vehicles 1 to 9,
 * clears what vehicle 99 took in the third-party system and pushes an empty block configuration
 * after every test. The recentConfig directory that updateSpotMap writes is deleted before and
 * after the class.
 */
package com.raltafen.traffic.management.service.provider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.raltafen.thrid.party.api.ThirdTraffic;
import com.raltafen.traffic.management.api.TrafficManagementApi;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.util.FileSystemUtils;

import static com.raltafen.traffic.management.service.provider.TestServers.codes;
import static com.raltafen.traffic.management.service.provider.TestServers.spot;
import static com.raltafen.traffic.management.service.provider.TestServers.spots;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The circle strategy through the exported facade, called over Dubbo, with the stand-in map
 * server (domain 1: the sample maps 1 and 2) and the stand-in third-party area system. Its state
 * is in memory: each test releases its vehicles and clears the block configuration afterwards.
 */
@SpringBootTest(properties = {"traffic.strategy.block=false", "traffic.strategy.circle=true",
        "dubbo.protocol.port=20893"})
class CircleStrategyTest {
    // One entry with no block groups and no spot settings. Pushing it through updateSpotMap undoes
    // any forced group a test set, and it also overwrites the saved configuration file.
    static final String NO_BLOCKS = "[{\"block-info\":[],\"spot-info\":[]}]";
    // The directory where updateSpotMap saves the configuration as traffic-config.json. A map
    // reload reads the block configuration from the same saved state, so a file left from an
    // earlier run would carry its groups into these tests.
    static final File RECENT = new File("recentConfig");
    // The client uses the port set in this class's properties, 20893, so it reaches this context's
    // provider and not the provider of another test class.
    static final TrafficManagementApi api = TestServers.client(20893);

    // The third-party area bean. Calling apply and release on it with vehicle "99" marks spots as
    // held, or no longer held, outside the traffic server.
    @Resource
    ThirdTraffic thirdTrafficStandIn;

    @BeforeAll
    static void servers() {
        // Removes a configuration saved by an earlier run so its block groups are not read.
        FileSystemUtils.deleteRecursively(RECENT);
    }

    @AfterEach
    void releaseAll() {
        // Ids 1 to 9 cover every vehicle the tests here register.
        for (long id = 1; id <= 9; id++) {
            api.releaseVehicleAllOccupiedSpot(id);
        }
        // An empty list with vehicle 99 clears what spotsTheThirdPartySystemRefusesAreTrimmed
        // applied, even when that test stopped before reaching its own release.
        thirdTrafficStandIn.release(Collections.emptyList(), "99");
        api.updateSpotMap(NO_BLOCKS);
    }

    @AfterAll
    static void removeRecentConfig() {
        FileSystemUtils.deleteRecursively(RECENT);
    }

    // Passes null and false for the remaining options, so only the vehicle and its ordered spot
    // list take effect.
    private static void route(String vehicle, String... codes) {
        api.makeResourceList(vehicle, spots(codes), null, false, false, null);
    }

    // Returns the codes of the granted spots. An empty list means nothing at all was granted.
    private static List<String> grant(String vehicle, long map, String... codes) {
        return codes(api.queryAvailablePoint(vehicle, map, Arrays.asList(codes)).getSpots());
    }

    @Test
    void makeResourceListRegistersTheRoute() {
        // Before a route is registered, even a free spot is refused.
        assertEquals(Collections.emptyList(), grant("1", 1, "A1"));
        route("1", "A1", "A2", "A3");
        assertEquals(Arrays.asList("A1", "A2", "A3"), grant("1", 1, "A1", "A2", "A3"));
    }

    @Test
    void aSpotAnotherVehicleHoldsIsRefused() {
        route("1", "A1", "A2", "A3");
        // Vehicle 1 now holds A2, so vehicle 2, whose route starts there, is granted nothing.
        assertEquals(Arrays.asList("A1", "A2"), grant("1", 1, "A1", "A2"));
        route("2", "A2", "A3");
        assertEquals(Collections.emptyList(), grant("2", 1, "A2"));
    }

    @Test
    void aSpotThatWouldCloseACycleIntoDeadlockIsRefused() {
        // the one-way ring R1 -> R2 -> R3 -> R4 -> R1 holds three vehicles at most
        route("1", "R1", "R2");
        route("2", "R2", "R3");
        route("3", "R3", "R4");
        // After these three grants R1, R2 and R3 each hold one vehicle, and R4 is the only free
        // spot left on the ring.
        assertEquals(Arrays.asList("R1"), grant("1", 2, "R1"));
        assertEquals(Arrays.asList("R2"), grant("2", 2, "R2"));
        assertEquals(Arrays.asList("R3"), grant("3", 2, "R3"));
        // Vehicle 4 enters from R0, which is off the ring and is granted. R4 would put a fourth
        // vehicle on the ring and is cut.
        route("4", "R0", "R4", "R1");
        assertEquals(Arrays.asList("R0"), grant("4", 2, "R0", "R4"));
        // a vehicle already on the ring may move on
        assertEquals(Arrays.asList("R4"), grant("3", 2, "R4"));
    }

    @Test
    void aForcedBlockGroupIsTakenWholeOrRefused() {
        // A single forced group with spot ids 8 and 9. The holdings asserted below show that
        // taking B2 pulls in B3 as well.
        assertTrue(api.updateSpotMap("[{\"block-info\":[{\"blocks\":[{\"ids\":[8,9],\"force\":true}]}],\"spot-info\":[]}]"));
        route("1", "B1", "B2", "B3");
        assertEquals(Arrays.asList("B1", "B2"), grant("1", 1, "B1", "B2"));
        // B3 is held although it was not applied for, because it belongs to the group that B2
        // opened.
        assertEquals(Arrays.asList("B1", "B2", "B3"), codes(api.getVehicleOccupiedSpots(1, "1")));
        api.releaseVehicleAllOccupiedSpot(1L);

        // Vehicle 2 now holds B3, so the group cannot be taken whole.
        route("2", "B3", "A5");
        assertEquals(Arrays.asList("B3"), grant("2", 1, "B3"));
        route("1", "B1", "B2", "B3");
        // Vehicle 1 is therefore cut before B2 and keeps only B1.
        assertEquals(Arrays.asList("B1"), grant("1", 1, "B1", "B2"));
    }

    @Test
    void theGrantIsCutAtTheApplyDistance() {
        // apply.max.distance 3: the spot that passes it is the last one granted
        route("1", "A1", "A2", "A3", "A4", "A5", "D1");
        assertEquals(Arrays.asList("A1", "A2", "A3", "A4", "A5"), grant("1", 1, "A1", "A2", "A3", "A4", "A5", "D1"));
        // what is held already counts
        assertEquals(Collections.emptyList(), grant("1", 1, "D1"));
    }

    @Test
    void spotsTheThirdPartySystemRefusesAreTrimmed() {
        // Vehicle 99 takes A2 in the third-party system, so vehicle 1's grant is trimmed just
        // before A2.
        thirdTrafficStandIn.apply("A2", "99");
        route("1", "A1", "A2", "A3");
        assertEquals(Arrays.asList("A1"), grant("1", 1, "A1", "A2", "A3"));
        thirdTrafficStandIn.release(Collections.emptyList(), "99");
        // Once the third-party system frees A2, the rest of the route is granted.
        assertEquals(Arrays.asList("A2", "A3"), grant("1", 1, "A2", "A3"));
    }

    @Test
    void aPreOccupiedChargingSpotIsRefusedToOthers() {
        // A pre-occupied spot is listed by getVehicleOccupiedAllSpots for the vehicle that
        // pre-occupied it.
        assertTrue(api.preOccupiedResource("3", spot("D1")));
        assertEquals(Arrays.asList("D1"), codes(api.getVehicleOccupiedAllSpots(1, "3")));
        // A second vehicle cannot pre-occupy a spot that is already pre-occupied.
        assertFalse(api.preOccupiedResource("4", spot("D1")));
        route("4", "A5", "D1");
        // Vehicle 4's route runs into D1, so its grant stops at A5. Vehicle 3, which pre-occupied
        // D1, is granted D1 once it registers a route.
        assertEquals(Arrays.asList("A5"), grant("4", 1, "A5", "D1"));
        route("3", "D1");
        assertEquals(Arrays.asList("D1"), grant("3", 1, "D1"));
    }

    @Test
    void releasingAtASpotFreesTheSpotsBeforeIt() {
        route("1", "A1", "A2", "A3", "A4");
        grant("1", 1, "A1", "A2", "A3");
        // Releasing at A3 frees A1 and A2, which come before A3 on the route, and keeps A3.
        api.releaseVehicleOccupiedPoint("1", 1, "A3");
        assertEquals(Arrays.asList("A3"), codes(api.getVehicleOccupiedSpots(1, "1")));
        route("2", "A2", "A1");
        // A2 is free again, so another vehicle can take it.
        assertEquals(Arrays.asList("A2"), grant("2", 1, "A2"));
    }

    @Test
    void releaseAllVariantsFreeWhatTheyShould() {
        route("1", "A1", "A2", "A3");
        grant("1", 1, "A1", "A2", "A3");
        // Releases everything vehicle 1 holds on map 1.
        api.releaseVehicleAllOccupiedPoints("1", 1);
        assertEquals(Collections.emptyList(), api.getVehicleOccupiedSpots(1, "1"));

        route("2", "C1", "C2", "B1");
        grant("2", 1, "C1", "C2", "B1");
        // Keeps C2 and B1 for vehicle 2 and releases C1.
        api.releaseAllResourceBesidesSpecified("2", spot("C2"), spot("B1"));
        assertEquals(Arrays.asList("C2", "B1"), codes(api.getVehicleOccupiedSpots(1, "2")));
    }

    @Test
    void occupiedQueriesAndFindVehicleBySpot() {
        route("7", "A1", "A2", "A3");
        grant("7", 1, "A1", "A2");
        // The pre-occupied D1 shows up only in the all-spots query below, not in
        // getVehicleOccupiedSpots.
        api.preOccupiedResource("7", spot("D1"));
        assertEquals(Arrays.asList("A1", "A2"), codes(api.getVehicleOccupiedSpots(1, "7")));
        assertEquals(Arrays.asList("A1", "A2", "D1"), codes(api.getVehicleOccupiedAllSpots(1, "7")));
        assertEquals(Long.valueOf(7), api.findOccupiedVehicleIdBySpot(spot("A2")));
        // A3 lies on the route but was never granted, so no vehicle is found at A3.
        assertNull(api.findOccupiedVehicleIdBySpot(spot("A3")));
    }

    @Test
    void updateSpotMapTakesEffectAndIsSavedForTheNextStart() throws Exception {
        // Puts spot ids 1 and 2 into one forced group. While it is in force, vehicle 2 is refused
        // A2 after vehicle 1 has taken A1. Once NO_BLOCKS replaces it, A2 is granted.
        String config = "[{\"block-info\":[{\"blocks\":[{\"ids\":[1,2],\"force\":true}]}],\"spot-info\":[]}]";
        assertTrue(api.updateSpotMap(config));
        // The saved file holds exactly the text that was passed in.
        assertEquals(config, new String(Files.readAllBytes(Paths.get("recentConfig", "traffic-config.json"))));
        route("1", "A1", "C1");
        grant("1", 1, "A1");
        route("2", "A3", "A2");
        grant("2", 1, "A3");
        // reloading a map reads the block configuration as the start does: the saved one stays
        assertTrue(api.updateMapCycle(1L, 1L));
        assertEquals(Collections.emptyList(), grant("2", 1, "A2"));
        assertTrue(api.updateSpotMap(NO_BLOCKS));
        assertEquals(Arrays.asList("A2"), grant("2", 1, "A2"));
        // Text that is not JSON is rejected with false.
        assertFalse(api.updateSpotMap("not json"));
    }

    @Test
    void updateMapCycleReloadsOneMapOfTheDomain() throws Exception {
        route("1", "A4", "A5");
        grant("1", 1, "A4", "A5");
        // Keeps the sample map text so the finally block can write it back and reload map 1 for
        // the later tests.
        String sample = new String(Files.readAllBytes(TestServers.MAP_FILE));
        try {
            JSONObject root = JSON.parseObject(sample);
            // Renames the fifth spot of the first map to A5X. Vehicle 1 holds that spot, so the
            // reload has to carry the new code into its holdings.
            root.getJSONArray("maps").getJSONObject(0).getJSONArray("spots").getJSONObject(4).put("code", "A5X");
            Files.write(TestServers.MAP_FILE, root.toJSONString().getBytes());
            // Gives the file a modification time different from the one it had when it was first
            // served.
            Files.setLastModifiedTime(TestServers.MAP_FILE, java.nio.file.attribute.FileTime.fromMillis(1));
            assertTrue(api.updateMapCycle(1L, 1L));
            assertEquals(Arrays.asList("A4", "A5X"), codes(api.getVehicleOccupiedSpots(1, "1")));
            assertFalse(api.updateMapCycle(2L, 1L));
        } finally {
            // Runs even when an assertion fails, so the other tests still find A5 on map 1.
            Files.write(TestServers.MAP_FILE, sample.getBytes());
            api.updateMapCycle(1L, 1L);
        }
    }
}

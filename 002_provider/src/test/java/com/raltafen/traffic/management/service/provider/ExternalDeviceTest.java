package com.raltafen.traffic.management.service.provider;

import com.raltafen.map.info.model.Spot;
import com.raltafen.traffic.management.api.TrafficManagementApi;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

import static com.raltafen.traffic.management.service.provider.TestServers.spot;
import static com.raltafen.traffic.management.service.provider.TestServers.spots;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Devices bound to spots under doubleline, through the exported facade over Dubbo, with the
 * stand-in devices: on map 3's one-way corridor E0 -> E1 -> ... -> E8, spot E1 is bound to the HS
 * gate, E2 the TK door, E3 the TY door, E4 the Toshiba door, E5 the WB door, E6 the YanJiuSuo
 * Modbus door, E7 the YJS elevator and E8 the PaiXun station (bindCondition.json).
 */
@SpringBootTest(properties = {"traffic.strategy.block=false", "traffic.strategy.doubleline=true",
        "dubbo.protocol.port=20895"})
class ExternalDeviceTest {
    static final TrafficManagementApi api = TestServers.client(20895);

    @BeforeAll
    static void servers() throws Exception {
        TestServers.startDevices();
    }

    @BeforeEach
    void reset() {
        TestServers.flushDefaultDb();
    }

    private static List<String> grant(String vehicle, String code) {
        Spot spot = spot(code);
        return api.queryAvailablePoint(vehicle, spot.getMapId(), Collections.singletonList(code)).getSpots()
                .stream().map(Spot::getCode).collect(Collectors.toList());
    }

    /**
     * The vehicle stands at the spot before the bound one and applies for the bound one: refused
     * while the device is not ready, granted once it is (within the tries). Returns the tries.
     */
    private static int applyUntilGranted(String vehicle, String before, String bound) throws InterruptedException {
        api.makeResourceList(vehicle, spots(before, bound), null, false, false, null);
        assertEquals(Collections.singletonList(before), grant(vehicle, before));
        for (int tries = 1; tries <= 20; tries++) {
            if (!grant(vehicle, bound).isEmpty()) {
                return tries;
            }
            Thread.sleep(100);
        }
        return fail("the spot bound to the device was never granted");
    }

    private static void release(String vehicle) {
        api.releaseVehicleAllOccupiedPoints(vehicle, 3);
    }

    /**
     * Granted after more than the tries given; the device, released with its spot, makes the next
     * vehicle wait for it again.
     */
    private static void applyReleaseAndApplyAgain(String before, String bound, int tries) throws Exception {
        assertTrue(applyUntilGranted("1", before, bound) > tries);
        release("1");
        assertTrue(applyUntilGranted("2", before, bound) > 1);
        release("2");
    }

    private static void boxPresent(boolean present) throws Exception {
        HttpURLConnection box = (HttpURLConnection) new URL("http://127.0.0.1:9108/box/state?present=" + present).openConnection();
        box.setRequestMethod("POST");
        assertEquals(200, box.getResponseCode());
    }

    @Test
    void hsGate() throws Exception {
        applyReleaseAndApplyAgain("E0", "E1", 1);
    }

    @Test
    void tkDoor() throws Exception {
        applyReleaseAndApplyAgain("E1", "E2", 2);
    }

    @Test
    void tyDoor() throws Exception {
        applyReleaseAndApplyAgain("E2", "E3", 2);
    }

    @Test
    void toshibaDoor() throws Exception {
        applyReleaseAndApplyAgain("E3", "E4", 1);
    }

    @Test
    void wbDoor() throws Exception {
        applyReleaseAndApplyAgain("E4", "E5", 1);
    }

    @Test
    void yanJiuSuoModbusDoor() throws Exception {
        applyReleaseAndApplyAgain("E5", "E6", 1);
    }

    @Test
    void yjsElevator() throws Exception {
        // called to the floor, then the door opened, then granted
        applyReleaseAndApplyAgain("E6", "E7", 2);
    }

    @Test
    void paiXunStation() throws Exception {
        boxPresent(true);
        api.makeResourceList("9", spots("E7", "E8"), null, false, false, null);
        assertEquals(Collections.singletonList("E7"), grant("9", "E7"));
        assertEquals(Collections.emptyList(), grant("9", "E8"));
        boxPresent(false);
        assertEquals(Collections.singletonList("E8"), grant("9", "E8"));
    }
}

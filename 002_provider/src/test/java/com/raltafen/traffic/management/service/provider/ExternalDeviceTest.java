package com.raltafen.traffic.management.service.provider;

import com.raltafen.device.standin.DeviceStandIn;
import com.raltafen.map.info.model.Spot;
import com.raltafen.traffic.management.api.TrafficManagementApi;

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
        "dubbo.protocol.port=20895", "lanxin.external.hongshi=true", "lanxin.external.tkplc=true",
        "lanxin.external.tysocket=true", "lanxin.external.toshiba=true", "lanxin.external.wbplc=true",
        "lanxin.external.yjs=true", "lanxin.external.paixun=true"})
class ExternalDeviceTest {
    static TrafficManagementApi api;
    static DeviceStandIn devices;

    @BeforeAll
    static void servers() throws Exception {
        TestServers.startMapServer();
        devices = TestServers.startDevices();
    }

    @BeforeEach
    void reset() {
        if (api == null) {
            api = TestServers.client(20895);
        }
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

    @Test
    void hsGate() throws Exception {
        assertTrue(applyUntilGranted("1", "E0", "E1") > 1);
        assertTrue(devices.isOpen("hs"));
        release("1");
        assertFalse(devices.isOpen("hs"));
    }

    @Test
    void tkDoor() throws Exception {
        assertTrue(applyUntilGranted("2", "E1", "E2") > 2);
        assertTrue(devices.isOpen("tk"));
        release("2");
        // released: the next vehicle has to wait for the door again
        assertTrue(applyUntilGranted("3", "E1", "E2") > 2);
    }

    @Test
    void tyDoor() throws Exception {
        assertTrue(applyUntilGranted("4", "E2", "E3") > 2);
        assertTrue(devices.isOpen("ty"));
        release("4");
        assertFalse(devices.isOpen("ty"));
    }

    @Test
    void toshibaDoor() throws Exception {
        assertTrue(applyUntilGranted("5", "E3", "E4") > 1);
        assertTrue(devices.isOpen("toshiba"));
        release("5");
        assertFalse(devices.isOpen("toshiba"));
    }

    @Test
    void wbDoor() throws Exception {
        assertTrue(applyUntilGranted("6", "E4", "E5") > 1);
        assertTrue(devices.isOpen("wb"));
        release("6");
        assertFalse(devices.isOpen("wb"));
    }

    @Test
    void yanJiuSuoModbusDoor() throws Exception {
        assertTrue(applyUntilGranted("7", "E5", "E6") > 1);
        assertTrue(devices.isOpen("yjs.modbus"));
        release("7");
        assertFalse(devices.isOpen("yjs.modbus"));
    }

    @Test
    void yjsElevator() throws Exception {
        // called to floor 3, then the door opened, then granted
        assertTrue(applyUntilGranted("8", "E6", "E7") > 2);
        assertEquals("3", devices.getElevatorFloor());
        assertTrue(devices.isOpen("yjs.elevator"));
        release("8");
        assertFalse(devices.isOpen("yjs.elevator"));
    }

    @Test
    void paiXunStation() throws Exception {
        devices.setBoxPresent(true);
        api.makeResourceList("9", spots("E7", "E8"), null, false, false, null);
        assertEquals(Collections.singletonList("E7"), grant("9", "E7"));
        assertEquals(Collections.emptyList(), grant("9", "E8"));
        devices.setBoxPresent(false);
        assertEquals(Collections.singletonList("E8"), grant("9", "E8"));
    }
}

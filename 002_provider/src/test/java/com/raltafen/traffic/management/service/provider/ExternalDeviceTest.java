/*
 * Checks devices bound to spots in two ways. Through the facade, a vehicle's grant of a bound spot
 * waits until its device is ready. Directly, each kind's manager is driven against small socket
 * servers this class starts on free loopback ports. The device helper runs one such server,
 * records each command it reads and sends a chosen reply late or split in two, and dev points a
 * device at it from JSON. The direct tests check that a silent device does not hold up the next
 * one, that a reply split across reads is assembled, and that releasing one device stops only its
 * own repeated commands.
 */
package com.raltafen.traffic.management.service.provider;

import com.alibaba.fastjson.JSON;
import com.raltafen.map.info.model.Spot;
import com.raltafen.traffic.management.api.TrafficManagementApi;
import com.raltafen.traffic.management.service.provider.base.ResourceState;
import com.raltafen.traffic.management.service.provider.resource.externalDev.ExternalDev;
import com.raltafen.traffic.management.service.provider.resource.externalDev.ExternalDevBindCondition.DefaultExternalDevBindManager;
import com.raltafen.traffic.management.service.provider.resource.externalDev.ExternalDevContainer;
import com.raltafen.traffic.management.service.provider.resource.externalDev.HSExternalDev;
import com.raltafen.traffic.management.service.provider.resource.externalDev.TKJLMExternalDev;
import com.raltafen.traffic.management.service.provider.resource.externalDev.TYBLMExternalDev;
import com.raltafen.traffic.management.service.provider.resource.externalDev.ToshibaExternalDev;
import com.raltafen.traffic.management.service.provider.resource.externalDev.WBZDMExternalDev;
import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.ExternalDevManager;
import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.HSExternalDevManager;
import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.TKJLMExternalDevManager;
import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.TYBLMExternalDevManager;
import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.ToshibaExternalDevManager;
import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.WBZDMExternalDevManage;
import com.raltafen.traffic.management.service.provider.strategy.doubleline.DoubleLineSpotResource;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.test.util.ReflectionTestUtils;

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
    // The client uses port 20895, the port this class's context exports on.
    static final TrafficManagementApi api = TestServers.client(20895);
    // The bound for each preemptive timeout. grantedAfterASilentDevice allows twice as long,
    // because the silent device has to be waited out first.
    static final Duration WAIT = Duration.ofSeconds(10);

    @Resource
    HSExternalDevManager hs;
    @Resource
    TKJLMExternalDevManager tk;
    @Resource
    TYBLMExternalDevManager ty;
    @Resource
    ToshibaExternalDevManager toshiba;
    @Resource
    WBZDMExternalDevManage wb;
    // Looks up the devices configured for the map by id, such as hs-1.
    @Resource
    ExternalDevContainer container;

    @BeforeAll
    static void servers() throws Exception {
        // Starts the devices the E corridor is bound to.
        TestServers.startDevices();
    }

    @BeforeEach
    void reset() {
        // Clears the locks left in Redis db 0.
        TestServers.flushDefaultDb();
    }

    private static List<String> grant(String vehicle, String code) {
        // Looks up the spot so the application goes to that spot's own map, map 3 for the
        // corridor.
        Spot spot = spot(code);
        return api.queryAvailablePoint(vehicle, spot.getMapId(), Collections.singletonList(code)).getSpots()
                .stream().map(Spot::getCode).collect(Collectors.toList());
    }

    /**
     * The vehicle stands at the spot before the bound one and applies for the bound one: refused
     * while the device is not ready, granted once it is (within the tries). Returns the tries.
     */
    private static int applyUntilGranted(String vehicle, String before, String bound) throws InterruptedException {
        // Registers a two-spot route and takes the spot before the bound one first, the way a
        // vehicle approaches the device.
        api.makeResourceList(vehicle, spots(before, bound), null, false, false, null);
        assertEquals(Collections.singletonList(before), grant(vehicle, before));
        // Up to 20 tries, 100 ms apart, which gives the device about two seconds to become ready.
        for (int tries = 1; tries <= 20; tries++) {
            if (!grant(vehicle, bound).isEmpty()) {
                return tries;
            }
            Thread.sleep(100);
        }
        // fail is generic in its return type, so it satisfies the int result while always
        // throwing.
        return fail("the spot bound to the device was never granted");
    }

    private static void release(String vehicle) {
        // Frees the vehicle's spots on map 3, and the bound device is released with its spot.
        api.releaseVehicleAllOccupiedPoints(vehicle, 3);
    }

    /**
     * Granted after more than the tries given; the device, released with its spot, makes the next
     * vehicle wait for it again.
     */
    private static void applyReleaseAndApplyAgain(String before, String bound, int tries) throws Exception {
        // The first vehicle has to wait for more than the given tries. The second vehicle then has
        // to wait again, which shows that releasing the spot also released the device.
        assertTrue(applyUntilGranted("1", before, bound) > tries);
        release("1");
        assertTrue(applyUntilGranted("2", before, bound) > 1);
        release("2");
    }

    private static void boxPresent(boolean present) throws Exception {
        // Posts the box state to the local endpoint on port 9108. Any status other than 200 fails
        // the test.
        HttpURLConnection box = (HttpURLConnection) new URL("http://127.0.0.1:9108/box/state?present=" + present).openConnection();
        box.setRequestMethod("POST");
        assertEquals(200, box.getResponseCode());
    }

    /**
     * A device on a free port of this machine. Each command it reads is kept in commands. The
     * reply made from it is written after delayMs, in two parts split after splitAt bytes (if it
     * is longer) and 50 ms apart, or never when the reply is null.
     */
    private static int device(List<byte[]> commands, long delayMs, int splitAt, Function<byte[], byte[]> reply) throws Exception {
        // Port 0 picks a free port, and the backlog of 50 lets several managers connect at the
        // same time.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    byte[] buffer = new byte[256];
                    // The command is as long as the first read returned. A read of -1 makes copyOf
                    // throw, and that ends the thread.
                    byte[] command = Arrays.copyOf(buffer, socket.getInputStream().read(buffer));
                    commands.add(command);
                    // A null reply plays a device that never answers: nothing is written, and the
                    // thread waits for the manager to close the connection.
                    byte[] answer = reply.apply(command);
                    if (answer != null) {
                        // With splitAt 6 and a 10-byte answer, 6 bytes go out first and the other
                        // 4 follow 50 ms later. With splitAt 64 the whole answer goes first and
                        // the second write is empty.
                        int first = Math.min(splitAt, answer.length);
                        Thread.sleep(delayMs);
                        OutputStream out = socket.getOutputStream();
                        out.write(answer, 0, first);
                        out.flush();
                        Thread.sleep(50);
                        out.write(answer, first, answer.length - first);
                        out.flush();
                    }
                    // until the manager closes the connection
                    socket.getInputStream().read();
                } catch (Exception e) {
                    // Any exception stops the thread, and after that the device accepts no more
                    // connections.
                    return;
                }
            }
        });
        // A daemon thread, so the blocked accept does not keep the JVM alive after the tests.
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    private static int device(int splitAt, Function<byte[], byte[]> reply) throws Exception {
        // The commands go into a list that no test reads, and the reply is sent without delay.
        return device(new CopyOnWriteArrayList<>(), 0, splitAt, reply);
    }

    private static <D extends ExternalDev> D dev(Class<D> type, String id, int port, String settings) {
        // settings is pasted into the JSON object, so it must be empty or begin with a comma.
        return JSON.parseObject("{\"id\":\"" + id + "\",\"ip\":\"127.0.0.1\",\"port\":" + port + settings + "}", type);
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low eight bits, so values up to 0xFF, such as 0x9A, fit in a
            // signed byte.
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /** Granted within the tries after a device of the same kind that never answers. */
    private static <D extends ExternalDev> void grantedAfterASilentDevice(ExternalDevManager<D> manager, D silent, D device, int tries) {
        assertTimeoutPreemptively(WAIT.multipliedBy(2), () -> {
            // The silent device is refused. The working device must then be granted within the
            // given tries, and it is released at once.
            assertFalse(manager.applyExternalDev(silent));
            for (int i = 1; i <= tries; i++) {
                if (manager.applyExternalDev(device)) {
                    manager.releaseExternalDev(device);
                    return;
                }
            }
            fail("the device was not granted after the silent one");
        });
    }

    /** Two devices in use: the first one's release stops only its own repeated open command. */
    private static <D extends ExternalDev> void releasingOneKeepsTheOtherRepeating(ExternalDevManager<D> manager, D first, D second,
                                                                                 List<byte[]> secondCommands) throws Exception {
        // Both devices are in use when the first one is released.
        manager.applyExternalDev(first);
        manager.applyExternalDev(second);
        manager.releaseExternalDev(first);
        // Waits 200 ms for the release to settle before counting the commands the second device
        // has received.
        Thread.sleep(200);
        int sent = secondCommands.size();
        Thread.sleep(1500);
        // 1.5 s later the count must have grown, so the second device's open command is still
        // being repeated.
        assertTrue(secondCommands.size() > sent);
        manager.releaseExternalDev(second);
    }

    @Test
    void hsGatesAppliedAtOnceGetTheirOwnRepliesSentInParts() throws Exception {
        // Every command gets the same reply, from both gates.
        Function<byte[], byte[]> available = command -> bytes(0, 1, 0, 0, 0, 4, 1, 3, 0, 1);
        // The slow gate answers 300 ms late, split after six bytes. The quick gate answers at
        // once, also split after six bytes.
        HSExternalDev slow = dev(HSExternalDev.class, "hs-slow", device(new CopyOnWriteArrayList<>(), 300, 6, available), ",\"queryBytes\":\"01\"");
        HSExternalDev quick = dev(HSExternalDev.class, "hs-quick", device(6, available), ",\"queryBytes\":\"01\"");
        // Applies for the slow gate on another thread and, 100 ms later, for the quick one while
        // the slow reply is still pending. Both must return true, so neither reply may be taken
        // for the other gate's.
        CompletableFuture<Boolean> first = CompletableFuture.supplyAsync(() -> hs.applyExternalDev(slow));
        Thread.sleep(100);
        assertTimeoutPreemptively(WAIT, () -> assertTrue(hs.applyExternalDev(quick)));
        assertTrue(first.get(WAIT.getSeconds(), TimeUnit.SECONDS));
    }

    @Test
    void toshibaReplySentInParts() throws Exception {
        // the read reply keeps the request's transaction id; apply bit 01 and done bit 02 set
        int port = device(6, command -> bytes(command[0], command[1], 0, 0, 0, 5, 1, 3, 2, 0, 3));
        ToshibaExternalDev door = dev(ToshibaExternalDev.class, "toshiba-parts", port,
                ",\"applyByte\":\"01\",\"readByte\":\"02\",\"errorByte\":\"08\",\"releaseByte\":\"04\"");
        assertTimeoutPreemptively(WAIT, () -> assertTrue(toshiba.applyExternalDev(door)));
    }

    @Test
    void wbDoorAfterASilentOneWithAReplySentInParts() throws Exception {
        String commands = ",\"queryBytes\":\"01\",\"openBytes\":\"0301\",\"closeBytes\":\"0300\"";
        // The silent door never answers. The open door replies in two parts split after two bytes
        // and must be granted on the first try after the silent one.
        WBZDMExternalDev silent = dev(WBZDMExternalDev.class, "wb-silent", device(0, command -> null), commands);
        WBZDMExternalDev open = dev(WBZDMExternalDev.class, "wb-open", device(2, command -> bytes(0x81, 0, 1, 0)), commands);
        grantedAfterASilentDevice(wb, silent, open, 1);
    }

    private static byte[] tkReply(byte[] command) {
        // a query is answered "ready", an open command with its echo
        return command[7] == 0x01 ? bytes(0x10, 0x9A, 0, 0, 0, 4, 1, 1, 1, 1) : bytes(0x10, 0x9A, 0, 0, 0, 6, 1, 0x0F, 0, 0x14, 0, 1);
    }

    @Test
    void tkGateAfterASilentOneWithRepliesSentInParts() throws Exception {
        TKJLMExternalDev silent = dev(TKJLMExternalDev.class, "tk-silent", device(0, command -> null), "");
        TKJLMExternalDev gate = dev(TKJLMExternalDev.class, "tk-parts", device(6, ExternalDeviceTest::tkReply), "");
        // opened, then ready, then granted
        grantedAfterASilentDevice(tk, silent, gate, 3);
    }

    @Test
    void tkReleasingOneGateKeepsTheOtherRepeating() throws Exception {
        List<byte[]> commands = new CopyOnWriteArrayList<>();
        // A split point of 64 is longer than the 12-byte reply, so each reply arrives whole.
        TKJLMExternalDev first = dev(TKJLMExternalDev.class, "tk-first", device(64, ExternalDeviceTest::tkReply), "");
        TKJLMExternalDev second = dev(TKJLMExternalDev.class, "tk-second", device(commands, 0, 64, ExternalDeviceTest::tkReply), "");
        releasingOneKeepsTheOtherRepeating(tk, first, second, commands);
    }

    // The JSON escape \\r makes each order end in a carriage return.
    private static final String TY_ORDERS = ",\"openOrder\":\"%01#WCSR00201**\\r\",\"statusOrder\":\"%01#RCSR0020**\\r\","
            + "\"closeOrder\":\"%01#WCSR00200**\\r\"";

    private static byte[] tyReply(byte[] command) {
        // a status query is answered "ready", other orders with an acknowledgement
        return (new String(command).startsWith("%01#RCSR") ? "%01$RD1E00000062\r" : "%01$WC14\r").getBytes();
    }

    @Test
    void tyDoorAfterASilentOne() throws Exception {
        TYBLMExternalDev silent = dev(TYBLMExternalDev.class, "ty-silent", device(0, command -> null), TY_ORDERS);
        // Replies are shorter than 64 bytes, so each arrives whole.
        TYBLMExternalDev door = dev(TYBLMExternalDev.class, "ty-door", device(64, ExternalDeviceTest::tyReply), TY_ORDERS);
        grantedAfterASilentDevice(ty, silent, door, 3);
    }

    @Test
    void tyReleasingOneDoorKeepsTheOtherRepeating() throws Exception {
        List<byte[]> commands = new CopyOnWriteArrayList<>();
        TYBLMExternalDev first = dev(TYBLMExternalDev.class, "ty-first", device(64, ExternalDeviceTest::tyReply), TY_ORDERS);
        TYBLMExternalDev second = dev(TYBLMExternalDev.class, "ty-second", device(commands, 0, 64, ExternalDeviceTest::tyReply), TY_ORDERS);
        releasingOneKeepsTheOtherRepeating(ty, first, second, commands);
    }

    @Test
    void aVehicleTheDeviceRefusesHoldsNoPointThere() {
        api.makeResourceList("1", spots("E0", "E1"), null, false, false, null);
        assertEquals(Collections.singletonList("E0"), grant("1", "E0"));
        // the HS gate bound to E1 is not ready yet
        assertEquals(Collections.emptyList(), grant("1", "E1"));
        // no device is bound to E1 on this route
        api.makeResourceList("2", spots("E1", "E2"), null, false, false, null);
        assertEquals(Collections.singletonList("E1"), grant("2", "E1"));
        // Releases the gate vehicle 1 applied for, so the gate is not left in use for hsGate.
        hs.releaseExternalDev((HSExternalDev) container.getExternalDev("hs-1"));
    }

    @Test
    void aShorterConditionIsTriedWhereALongerOneRunsPastTheEnd() throws Exception {
        // Built by hand, with its container and configuration set by reflection and
        // afterPropertiesSet called directly, so only these two conditions apply.
        DefaultExternalDevBindManager binder = new DefaultExternalDevBindManager();
        ReflectionTestUtils.setField(binder, "container", container);
        ReflectionTestUtils.setField(binder, "config", new ByteArrayResource(("["
                + "{\"spotOrderIds\":[36,37,38],\"bindSpotId\":38,\"applyExternalDevIds\":[\"elevator-1\"],\"releaseExternalDevIds\":[]},"
                + "{\"spotOrderIds\":[37,38],\"bindSpotId\":38,\"applyExternalDevIds\":[\"paixun-1\"],\"releaseExternalDevIds\":[]}]").getBytes()));
        binder.afterPropertiesSet();
        // Unoccupied resources for a route of just E7 and E8.
        List<DoubleLineSpotResource> resources = spots("E7", "E8").stream().map(spot -> {
            DoubleLineSpotResource resource = new DoubleLineSpotResource();
            resource.setSpot(spot);
            resource.setState(ResourceState.UN_OCCUPIED);
            return resource;
        }).collect(Collectors.toList());
        binder.applyConditions(resources);
        // The three-spot condition cannot fit two resources, so the two-spot condition binds
        // paixun-1 to the second resource, E8.
        assertEquals(Collections.singletonList(container.getExternalDev("paixun-1")), resources.get(1).getApplyExternalDevs());
    }

    @Test
    void hsGate() throws Exception {
        // Each device test gives the spot before the bound one and a count of tries that the first
        // grant must exceed.
        applyReleaseAndApplyAgain("E0", "E1", 1);
    }

    @Test
    void tkDoor() throws Exception {
        // More than two tries, because the TK door must first be opened and then report ready.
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
        // While the box is present, E8 is refused. Once the box is reported gone, the grant goes
        // through.
        boxPresent(true);
        api.makeResourceList("9", spots("E7", "E8"), null, false, false, null);
        assertEquals(Collections.singletonList("E7"), grant("9", "E7"));
        assertEquals(Collections.emptyList(), grant("9", "E8"));
        boxPresent(false);
        assertEquals(Collections.singletonList("E8"), grant("9", "E8"));
    }
}

package com.raltafen.traffic.management.service.provider;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.raltafen.device.standin.DeviceStandIn;
import com.raltafen.map.info.api.MapInfoApi;
import com.raltafen.map.info.model.Spot;
import com.raltafen.map.info.server.MapInfoServer;
import com.raltafen.traffic.management.api.TrafficManagementApi;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import redis.clients.jedis.Jedis;

/**
 * Starts the stand-in map server once per test run (a copy of the sample map in MAP_FILE, port
 * 20891) and points the provider's map reference at it; gives a Dubbo client of the provider's
 * exported facade, the sample map's spots and the fleet's vehicle records in Redis.
 */
public final class TestServers {
    public static final int MAP_PORT = 20891;
    public static Path MAP_FILE;
    private static MapInfoApi map;
    private static DeviceStandIn devices;

    private TestServers() {
    }

    public static synchronized void startMapServer() throws Exception {
        if (map == null) {
            MAP_FILE = Files.createTempFile("sample-map", ".json");
            try (InputStream in = MapInfoServer.class.getResourceAsStream("/sample-map.json")) {
                Files.copy(in, MAP_FILE, StandardCopyOption.REPLACE_EXISTING);
            }
            map = MapInfoServer.start(MAP_FILE.toString(), MAP_PORT, "1.0.0").getRef();
            System.setProperty("dubbo.reference.url", "dubbo://127.0.0.1:" + MAP_PORT);
        }
    }

    /** Starts the stand-in devices once per test run, on their ports from device-stand-in.properties. */
    public static synchronized void startDevices() throws Exception {
        if (devices == null) {
            devices = new DeviceStandIn();
            devices.start();
        }
    }

    /** The sample maps' spot of that code (map 1, 2 or 3), as the map server gives it. */
    public static Spot spot(String code) {
        for (long mapId = 1; mapId <= 3; mapId++) {
            Spot spot = map.getSpotByCode(mapId, code);
            if (spot != null) {
                return spot;
            }
        }
        return null;
    }

    /** The sample maps' spots of those codes, in order. */
    public static List<Spot> spots(String... codes) {
        return Arrays.stream(codes).map(TestServers::spot).collect(Collectors.toList());
    }

    public static List<String> codes(List<Spot> spots) {
        return spots.stream().map(Spot::getCode).collect(Collectors.toList());
    }

    /**
     * Writes the record that the fleet's vehicle service keeps for a vehicle (Redis db 0):
     * waiting for traffic, standing at the spot with the heading, carrying a shelf or not.
     */
    public static void vehicle(String id, String spot, double dir, boolean carrying) {
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            jedis.set("vehicle:" + id, "{\"po\":{\"id\":\"" + id + "\"},\"dto\":{\"status\":\"TRAFFIC_REQUIRE\","
                    + "\"prePoint\":\"" + spot + "\",\"mapId\":1,\"dir\":" + dir + ",\"carryState\":" + (carrying ? 1 : 0) + "}}");
        }
    }

    /** Empties Redis db 0, where the doubleline strategy keeps its locks and resources. */
    public static void flushDefaultDb() {
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            jedis.flushDB();
        }
    }

    public static void removeVehicles() {
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            jedis.keys("vehicle:*").forEach(jedis::del);
        }
    }

    /**
     * Starts the map server (once) and gives a Dubbo client of the provider that the test's
     * context exports on that port; it connects at its first call, once the context is up. Kept in
     * a static field of the test class, so both come before the context.
     */
    public static TrafficManagementApi client(int providerPort) {
        try {
            startMapServer();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        ReferenceConfig<TrafficManagementApi> reference = new ReferenceConfig<>();
        reference.setApplication(new ApplicationConfig("traffic-test-client"));
        reference.setInterface(TrafficManagementApi.class);
        reference.setUrl("dubbo://127.0.0.1:" + providerPort);
        reference.setVersion("1.0.0");
        reference.setTimeout(10000);
        reference.setRetries(0);
        reference.setLazy(true);
        // the map server's address, a system property, would override this client's own url
        String mapUrl = System.clearProperty("dubbo.reference.url");
        try {
            return reference.get();
        } finally {
            System.setProperty("dubbo.reference.url", mapUrl);
        }
    }

    /** Empties the traffic database (Redis db 1) of the local Redis server. */
    public static void flushTrafficDb() {
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            jedis.select(1);
            jedis.flushDB();
        }
    }
}

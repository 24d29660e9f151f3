package com.raltafen.traffic.management.service.provider;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.raltafen.map.info.server.MapInfoServer;
import com.raltafen.traffic.management.api.TrafficManagementApi;

import redis.clients.jedis.Jedis;

/**
 * Starts the stand-in map server once per test run (sample map, port 20891) and points the
 * provider's map reference at it; gives a Dubbo client of the provider's exported facade.
 */
public final class TestServers {
    public static final int MAP_PORT = 20891;
    private static boolean started;

    private TestServers() {
    }

    public static synchronized void startMapServer() throws Exception {
        if (!started) {
            MapInfoServer.start(null, MAP_PORT, "1.0.0");
            System.setProperty("dubbo.reference.url", "dubbo://127.0.0.1:" + MAP_PORT);
            started = true;
        }
    }

    public static TrafficManagementApi client(int providerPort) {
        ReferenceConfig<TrafficManagementApi> reference = new ReferenceConfig<>();
        reference.setApplication(new ApplicationConfig("traffic-test-client"));
        reference.setInterface(TrafficManagementApi.class);
        reference.setUrl("dubbo://127.0.0.1:" + providerPort);
        reference.setVersion("1.0.0");
        reference.setTimeout(10000);
        reference.setRetries(0);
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

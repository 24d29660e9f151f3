/*
 * Runs the area manager against a JDK HttpServer on the loopback address, with url, release time
 * and a mocked ResourceManager set by reflection. The mock's call count stands for the number of
 * background release tasks that ran. The server stops in the finally block, so a failed assertion
 * does not leave it bound.
 */
package com.raltafen.traffic.management.service.provider.third.cc;

import com.raltafen.traffic.management.service.provider.base.ResourceManager;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

/**
 * The area system's answers as the manager reads them, and its background release, against a
 * small HTTP server on this machine that grants area c01 and answers any other one without a
 * Success field.
 */
class CcThirdTrafficManagerTest {

    @Test
    void anAnswerWithoutSuccessRefusesAndReleasesShareOneBackgroundTask() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String request;
            try (InputStream in = exchange.getRequestBody()) {
                request = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // The answer depends only on whether the request body holds "c01" in quotes. Any other
            // area gets a body with a Message and no Success field.
            byte[] body = (request.contains("\"c01\"") ? "{\"Success\":true}" : "{\"Message\":\"busy\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        CcThirdTrafficManager manager = new CcThirdTrafficManager();
        ResourceManager resourceManager = mock(ResourceManager.class);
        when(resourceManager.getOccupiedAllResource("1")).thenReturn(Collections.emptyList());
        ReflectionTestUtils.setField(manager, "url", "http://127.0.0.1:" + server.getAddress().getPort() + "/area");
        ReflectionTestUtils.setField(manager, "releaseTime", 60);
        ReflectionTestUtils.setField(manager, "resourceManager", resourceManager);
        // Registers c01 with no spots, straight in the manager's map, so a release of c01 has an
        // entry to work on.
        manager.codeSpotsMap.put("c01", Collections.emptyList());
        try {
            // c02's answer has no Success field, and the manager is expected to read it as a
            // refusal.
            assertFalse(manager.applyThirdTraffic(1, "c02"));
            assertTrue(manager.applyThirdTraffic(1, "c01"));
            // Three releases of the same vehicle and area, one after another, which are expected
            // to lead to a single background task.
            for (int i = 0; i < 3; i++) {
                manager.releaseThirdTraffic(1, "c01");
            }
            // Gives the background task time to run before the verify; a shorter wait could make
            // the count flaky.
            Thread.sleep(500);
            // one task looked at vehicle 1's spots once
            verify(resourceManager, times(1)).getOccupiedAllResource("1");
        } finally {
            server.stop(0);
        }
    }
}

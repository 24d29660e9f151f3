package com.raltafen.thrid.party.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the third-party area traffic system (a host): takes the JSON POST
 * {"code","vehicleId","action"} (1 apply, 0 release) on /area and answers {"Success":true|false}
 * from its own state: an area code is granted to one vehicle at a time and freed when that
 * vehicle releases it. GET /area lists the codes and their vehicles.
 *
 * Start: java -Dloader.main=com.raltafen.thrid.party.standin.AreaTrafficServer
 * -cp stubs/target/stubs-1.0.0-server.jar org.springframework.boot.loader.PropertiesLauncher [port]
 * (default 9110, on 127.0.0.1).
 */
public class AreaTrafficServer {
    private final Map<String, Integer> holders = new ConcurrentHashMap<>();

    public synchronized boolean handle(String code, int vehicleId, int action) {
        if (action == 1) {
            return holders.computeIfAbsent(code, c -> vehicleId) == vehicleId;
        }
        return holders.remove(code, vehicleId);
    }

    public HttpServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/area", exchange -> {
            String answer;
            if ("POST".equals(exchange.getRequestMethod())) {
                JSONObject request = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                boolean success = handle(request.getString("code"), request.getIntValue("vehicleId"), request.getIntValue("action"));
                answer = "{\"Success\":" + success + "}";
            } else {
                answer = JSON.toJSONString(holders);
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        return http;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9110;
        new AreaTrafficServer().start(port);
        System.out.println("third-party area stand-in on http://127.0.0.1:" + port + "/area");
        Thread.currentThread().join();
    }
}

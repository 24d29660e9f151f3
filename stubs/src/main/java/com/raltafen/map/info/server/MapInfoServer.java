package com.raltafen.map.info.server;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.raltafen.dba.paginator.Page;
import com.raltafen.map.info.api.MapInfoApi;
import com.raltafen.map.info.model.Line;
import com.raltafen.map.info.model.Map;
import com.raltafen.map.info.model.Spot;
import com.raltafen.map.info.model.custom.DomainExt;
import com.raltafen.map.info.param.QueryDomainParam;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Stand-in for the remote map-information server: loads a map file and serves MapInfoApi over
 * Dubbo (no registry; clients connect to dubbo://host:port directly).
 *
 * Start: java -jar stubs-1.0.0-server.jar [mapFile] [port] [version]
 * (defaults: the bundled sample-map.json, 20881, 1.0.0).
 *
 * Map file: {"maps":[{"id":1,"spots":[{"id":1,"code":"A1","type":"SPOT_TYPE_NORMAL","x":0,"y":0,
 * "dir":0}],"lines":[{"startSpotId":1,"endSpotId":2,"property2":"0","pointMode":0}]}],
 * "domains":[{"id":1,"mapIds":[1]}]}. Lines are directed: a two-way line is listed both ways.
 * A line's end coordinates and, when left out, its weight (the distance) come from its spots.
 * A map file that changes on disk is loaded again at the next call.
 */
public class MapInfoServer implements MapInfoApi {

    private final java.util.Map<Long, Map> maps = new LinkedHashMap<>();
    private final java.util.Map<Long, Spot> spots = new LinkedHashMap<>();
    private final List<DomainExt> domains = new ArrayList<>();
    private Path mapFile;
    private long loadedModified;

    public MapInfoServer(String json) {
        load(json);
    }

    private synchronized void refresh() {
        try {
            long modified = mapFile == null ? loadedModified : Files.getLastModifiedTime(mapFile).toMillis();
            if (modified != loadedModified) {
                loadedModified = modified;
                load(new String(Files.readAllBytes(mapFile), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read map file " + mapFile, e);
        }
    }

    private void load(String json) {
        maps.clear();
        spots.clear();
        domains.clear();
        JSONObject root = JSON.parseObject(json);
        JSONArray domainArray = root.getJSONArray("domains");
        if (domainArray != null) {
            domains.addAll(domainArray.toJavaList(DomainExt.class));
        }
        for (Object o : root.getJSONArray("maps")) {
            JSONObject m = (JSONObject) o;
            Map map = new Map();
            map.setId(m.getLong("id"));
            List<Spot> mapSpots = new ArrayList<>();
            for (Spot spot : m.getJSONArray("spots").toJavaList(Spot.class)) {
                spot.setMapId(map.getId());
                spots.put(spot.getId(), spot);
                mapSpots.add(spot);
            }
            List<Line> lines = new ArrayList<>();
            JSONArray lineArray = m.getJSONArray("lines");
            for (Line line : lineArray == null ? new ArrayList<Line>() : lineArray.toJavaList(Line.class)) {
                Spot start = spots.get(line.getStartSpotId());
                Spot end = spots.get(line.getEndSpotId());
                line.setStartSpotX(start.getX());
                line.setStartSpotY(start.getY());
                line.setEndSpotX(end.getX());
                line.setEndSpotY(end.getY());
                if (line.getWeight() == 0) {
                    line.setWeight(Math.hypot(end.getX() - start.getX(), end.getY() - start.getY()));
                }
                lines.add(line);
            }
            map.setSpots(mapSpots);
            map.setLines(lines);
            maps.put(map.getId(), map);
        }
    }

    @Override
    public Map getMapInfo(Long mapId) {
        refresh();
        return maps.get(mapId);
    }

    @Override
    public Spot getSpotByCode(long mapId, String code) {
        refresh();
        Map map = maps.get(mapId);
        if (map == null) {
            return null;
        }
        return map.getSpots().stream().filter(s -> s.getCode().equals(code)).findFirst().orElse(null);
    }

    @Override
    public Spot getSpotInfo(Long spotId) {
        refresh();
        return spots.get(spotId);
    }

    @Override
    public boolean isDoubleDirectedLine(Long spotId1, Long spotId2) {
        return findLineBySpots(spotId1, spotId2) != null && findLineBySpots(spotId2, spotId1) != null;
    }

    @Override
    public Line findLineBySpots(Long startSpotId, Long endSpotId) {
        refresh();
        Spot start = spots.get(startSpotId);
        if (start == null) {
            return null;
        }
        return maps.get(start.getMapId()).getLines().stream()
                .filter(l -> l.getStartSpotId().equals(startSpotId) && l.getEndSpotId().equals(endSpotId))
                .findFirst().orElse(null);
    }

    @Override
    public Page<DomainExt> getDomainExtList(QueryDomainParam param, Page<DomainExt> page) {
        refresh();
        List<Long> ids = param == null ? null : param.getDomainIds();
        return new Page<>(domains.stream().filter(d -> ids == null || ids.isEmpty() || ids.contains(d.getId()))
                .collect(Collectors.toList()));
    }

    /**
     * Loads the map file (a path, or the bundled sample-map.json when null) and exports the
     * service on the port under the version.
     */
    public static ServiceConfig<MapInfoApi> start(String mapFile, int port, String version) throws IOException {
        MapInfoServer server;
        if (mapFile == null) {
            try (InputStream in = MapInfoServer.class.getResourceAsStream("/sample-map.json")) {
                server = new MapInfoServer(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } else {
            server = new MapInfoServer("{\"maps\":[]}");
            server.mapFile = Paths.get(mapFile);
            server.refresh();
        }
        ServiceConfig<MapInfoApi> service = new ServiceConfig<>();
        service.setApplication(new ApplicationConfig("map-info-stand-in"));
        service.setRegistry(new RegistryConfig(RegistryConfig.NO_AVAILABLE));
        ProtocolConfig protocol = new ProtocolConfig("dubbo", port);
        service.setProtocol(protocol);
        service.setInterface(MapInfoApi.class);
        service.setRef(server);
        service.setVersion(version);
        service.export();
        return service;
    }

    public static void main(String[] args) throws Exception {
        String mapFile = args.length > 0 ? args[0] : null;
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 20881;
        String version = args.length > 2 ? args[2] : "1.0.0";
        start(mapFile, port, version);
        System.out.println("map-information stand-in serving " + (mapFile == null ? "sample-map.json" : mapFile)
                + " on port " + port + " version " + version);
        Thread.currentThread().join();
    }
}

/*
 * Supplies collision handling with per-map spot and line data and with live vehicle state. Spots
 * and lines are fetched from MapInfoApi on first use and kept in in-memory maps keyed by map id;
 * clearMapCache empties those entries so the next lookup fetches again. Vehicle state is read
 * fresh from Redis on every call, from JSON values under keys matching vehicle:*, and
 * getHotRobotRecord turns each value into a HotRobotRecord holding footprint scale, heading,
 * current spot and a waiting flag. Scales come from CollisionStrategyConfig, which the two reSet
 * methods change.
 */
package com.raltafen.traffic.management.service.provider.strategy.collision;

import com.alibaba.dubbo.common.utils.CollectionUtils;
import com.alibaba.dubbo.common.utils.StringUtils;
import com.alibaba.dubbo.config.annotation.Reference;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.raltafen.map.info.api.MapInfoApi;
import com.raltafen.map.info.model.Line;
import com.raltafen.map.info.model.Spot;
import com.raltafen.traffic.management.model.HotRobotRecord;
import com.raltafen.traffic.management.model.Scale;
import com.raltafen.traffic.management.service.provider.config.CollisionStrategyConfig;
import com.raltafen.traffic.management.service.provider.strategy.collision.algorithm.AlgGraph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.springframework.data.redis.core.RedisTemplate;

import wcontour.KDTree;

public class CollisionCache {

    /**
     * Maps a map id to a spot-id lookup; an empty inner map is treated as not loaded.
     */
    private Map<Long, HashMap<Long, Spot>> spotCache = new HashMap<>();
    private Map<Long, List<Line>> lineCache = new HashMap<>();
    @Reference(version = "${map.service.version}")
    private MapInfoApi mapInfoApi;
    @Resource
    RedisTemplate<String, JSONObject> vehicleRedisTemplate;
    @Resource
    private CollisionStrategyConfig collisionStrategyConfig;
    @Resource
    AlgGraph algGraph;

    public Spot getSpot(Long mapId, Long spotId) {
        return getSpotCache(mapId).get(spotId);
    }

    /**
     * Linear scan over the map's spots that returns the first spot whose code matches, or null.
     */
    public Spot getSpot(Long mapId, String spotCode) {
        for (Map.Entry<Long, Spot> entry : getSpotCache(mapId).entrySet()) {
            if (entry.getValue().getCode().equals(spotCode)) {
                return entry.getValue();
            }
        }
        return null;
    }

    //cache
    public List<Spot> getSpotList(Long mapId) {
        return new ArrayList<>(getSpotCache(mapId).values());
    }

    //cache
    public List<Line> getLineList(Long mapId) {
        List<Line> lineList = lineCache.get(mapId);
        // An empty cached list counts as missing, which is how clearMapCache forces a reload; the
        // cached list itself is returned, so callers share it.
        if (null != lineList && lineList.size() != 0) {
            return lineList;
        }
        List<Line> lines = mapInfoApi.getMapInfo(mapId).getLines();
        lineCache.put(mapId, lines);
        return lines;
    }

    /**
     * Goes to MapInfoApi on every call; lines found this way are not cached.
     */
    Line getLineBySpots(long startSpot, long endSpot) {
        return mapInfoApi.findLineBySpots(startSpot, endSpot);
    }

    List<Spot> nearestSpots(Long mapId, Long spotId, Double radius) {
        List<Spot> spots = getSpotList(mapId);
        // Builds a new KD tree over all of the map's spots on each call; an unknown spotId gives a
        // null spot, and ballSearch then throws NullPointerException.
        SpotKDTree kdTree = new SpotKDTree(2, spots);
        return kdTree.ballSearch(getSpot(mapId, spotId), radius);
    }

    private HashMap<Long, Spot> getSpotCache(Long mapId) {
        HashMap<Long, Spot> spotHashMap = spotCache.get(mapId);
        if (null != spotHashMap && spotHashMap.size() != 0) {
            return spotHashMap;
        }
        List<Spot> spotList = mapInfoApi.getMapInfo(mapId).getSpots();
        HashMap<Long, Spot> spots = new HashMap<>();
        spotList.forEach(spot -> {
            spots.put(spot.getId(), spot);
        });
        spotCache.put(mapId, spots);
        return spots;
    }

    public List<JSONObject> getActiveVehicles() {
        Set<String> keys = vehicleRedisTemplate.keys("vehicle:*");
        if (CollectionUtils.isNotEmpty(keys)) {
            return vehicleRedisTemplate.opsForValue().multiGet(keys);
        }
        return Lists.newArrayList();
    }

    public HashMap<String, HotRobotRecord> getHotRobotRecord() {
        List<JSONObject> vehicles = getActiveVehicles();
        HashMap<String, HotRobotRecord> robotHotRecord = new HashMap<>(vehicles.size());
        vehicles.forEach(jsonObject -> {
            HotRobotRecord robotRecord = new HotRobotRecord();
            String waitString = parseRobotJson(jsonObject, "dto", "status");
            // A vehicle with no status counts as waiting; otherwise it waits only when status
            // equals TRAFFIC_REQUIRE. Example: status MOVING, carryState 1 and dir 90 give not
            // waiting, the carry scale and theta 90.0.
            boolean isWaiting = true;
            if (null != waitString) {
                isWaiting = waitString.equals("TRAFFIC_REQUIRE");
            }
            String carry = parseRobotJson(jsonObject, "dto", "carryState");
            // carryState must parse as an integer, and any value above zero selects the carry
            // scale.
            boolean isCarry = null != carry && Integer.parseInt(carry) > 0;

            Scale s;
            if (isCarry) {
                s = collisionStrategyConfig.getCarryScale();
            } else {
                s = collisionStrategyConfig.getScale();
            }
            String sTheta = parseRobotJson(jsonObject, "dto", "dir");
            Double theta = StringUtils.isEmpty(sTheta) ? 0.0 : Double.parseDouble(sTheta);

            String curSpot = parseRobotLocation(jsonObject);
            // prePoint holds a spot code that is looked up on the vehicle's map; a missing mapId
            // becomes 0L.
            Spot spot = StringUtils.isEmpty(curSpot) ? null : getSpot(parseRobotMapId(jsonObject), curSpot);

            robotRecord.setScale(s);
            robotRecord.setCurSpot(spot);
            robotRecord.setTheta(theta);
            robotRecord.setWaiting(isWaiting);

            // Keyed by po.id, so when two records share an id only the later one is kept.
            robotHotRecord.put(parseRobotId(jsonObject), robotRecord);
        });
        return robotHotRecord;
    }

    String parseRobotId(JSONObject jsonObject) {
        return parseRobotJson(jsonObject, "po", "id");
    }

    String parseRobotStatus(JSONObject jsonObject) {
        if (null == jsonObject) return null;
        return parseRobotJson(jsonObject, "dto", "status");
    }

    String parseRobotStatus(String robotId) {
        return parseRobotStatus(getRobotJson(robotId));
    }

    Long parseRobotMapId(JSONObject jsonObject) {
        Object o = parseRobotJson(jsonObject, "dto", "mapId");
        if (null == o) {
            return 0L;
        }
        return Long.parseLong(o.toString());

    }

    JSONObject getRobotJson(String robotId) {
        // Reads every active vehicle from Redis and returns the first whose po.id equals robotId,
        // or null.
        return getActiveVehicles().stream().filter(jsonObject -> (parseRobotId(jsonObject).equals(robotId))).findFirst().orElse(null);
    }

    String parseRobotLocation(JSONObject jsonObject) {
        return parseRobotJson(jsonObject, "dto", "prePoint");
    }

    private String parseRobotJson(JSONObject jsonObject, String key1, String key2) {
        // The section under key1 is turned back into text and parsed again as JSON on each access,
        // so this works whether it is stored as an object or as a JSON string; the value found is
        // returned through toString.
        if (null != jsonObject.get(key1) && null != JSON.parseObject(jsonObject.get(key1).toString()).get(key2)) {
            return JSON.parseObject(jsonObject.get(key1).toString()).get(key2).toString();
        } else {
            return null;
        }
    }

    public static class SpotKDTree extends KDTree.Euclidean<Spot> {
        SpotKDTree(int dims, List<Spot> spots) {
            super(dims);
            spots.forEach(this::addSpot);
        }

        void addSpot(Spot spot) {
            double[] coordinate = new double[]{spot.getX(), spot.getY()};
            addPoint(coordinate, spot);
        }

        List<Spot> ballSearch(Spot spot, double radius) {
            double[] coordinate = new double[]{spot.getX(), spot.getY()};
            // Passes the radius doubled to the tree search, e.g. a radius of 1.5 searches a
            // distance of 3.0 around the spot's x and y.
            return ballSearch(coordinate, radius * 2);
        }

    }
    void clearMapCache(Long mapId){
        // maps that were never loaded have no cache entry
        if (lineCache.get(mapId) != null) {
            // The cached collections are cleared in place rather than removed, so lists already
            // handed out by getLineList are emptied too; the next lookup sees the empty entry and
            // reloads.
            lineCache.get(mapId).clear();
        }
        if (spotCache.get(mapId) != null) {
            spotCache.get(mapId).clear();
        }
        // The graph cache is dropped along with the map data, whether or not this map was cached.
        algGraph.clearCache();
    }

    void reSetVehicleScale(Double front,Double back,Double left,Double right){
        collisionStrategyConfig.reSetVehicleScale(front,back,left,right);
    }
    void reSetShelfScale(Double front,Double back,Double left,Double right){
        collisionStrategyConfig.reSetShelfScale(front,back,left,right);
    }
}

/*
 * Holds process-wide scheduling settings in static fields and loads extra map rules from JSON.
 * loadBlock walks each array element and passes its blocks, expands and swells arrays to the
 * parsers. Blocks and swells attach to nodes already in Topo.topoMap, so that map must be filled
 * before loading. Expands go into CUSTOMER_EXPANDS, keyed by start node. Ids missing from the
 * topology are logged and skipped.
 */
package com.raltafen.traffic.management.service.provider.strategy.circle.scheInfo;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.raltafen.traffic.management.service.provider.strategy.circle.scheInfo.entity.CarRoute;
import com.raltafen.traffic.management.service.provider.strategy.circle.scheInfo.entity.CarRouteCollection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Conf {
    public static List<Long> DOMAIN_ID_LIST;
    public static int CAR_MAX_NUM;
    public static int CYCLE_NODE_MAX_NUM;
    public static final int APPLY_WINDOWS = 100;
    public static boolean GO_REST_SPOT_BREAK;
    public static int PRE_OCCUPY_MINUTE;
    public static int TIME_OUT_NUM;
    public static Set<Long> NO_EXPAND_SPOT_SET = new HashSet<>();
    public static double APPLY_MAX_DISTANCE = 5;
    /**
     * Per start node, the extra routes from the expands config; repeated loads append to the same
     * collection instead of replacing it.
     */
    public static Map<Long, CarRouteCollection> CUSTOMER_EXPANDS = new HashMap<>();
    public static int EXPAND_CAR_MAX_NUM;
    private static final Logger logger = LoggerFactory.getLogger(Conf.class);

    /**
     * Any of the three keys may be absent; fastjson then returns null, which each parser skips.
     */
    public static void loadBlock(JSONArray arr) {

        for (int i = 0; i < arr.size(); i++) {
            parseBlocks(arr.getJSONObject(i).getJSONArray("blocks"));
            parseExpands(arr.getJSONObject(i).getJSONArray("expands"));
            parseSwells(arr.getJSONObject(i).getJSONArray("swells"));
        }
    }

    private static void parseBlocks(JSONArray blocks) {
        if (blocks != null) {
            for (int j = 0; j < blocks.size(); j++) {
                JSONObject jsonObject = blocks.getJSONObject(j);
                JSONArray ids = jsonObject.getJSONArray("ids");
                Boolean force = jsonObject.getBoolean("force");
                List<Long> idList = new ArrayList<>();
                for (int k = 0; k < ids.size(); k++) {
                    idList.add(ids.getLong(k));
                }


                // Each id in the group gets its own Block, but all of them share the same idList,
                // so every node in the group sees the whole group as its effective set.
                for (Long id : idList) {
                    Node node = Topo.topoMap.get(id);
                    if (node != null) {
                        Block block = new Block();
                        block.setEffective(idList);
                        // A missing force flag counts as true, so a block is strict unless force
                        // is set to false.
                        if (force==null){
                            force=true;
                        }
                        block.setForceEffective(force);
                        node.addBlock(block);
                    } else {
                        logger.warn("point [{}] not exist!", id);
                    }
                }
            }
        }
    }

    /**
     * Each path is a JSON array of numbers turned into longs. Empty paths and paths whose first id
     * differs from the entry's id are dropped: id 7 with paths [[7,8,9],[8,9]] stores only [7,8,9]
     * under 7.
     */
    private static void parseExpands(JSONArray expands) {
        if (expands != null) {
            for (int j = 0; j < expands.size(); j++) {
                JSONObject jsonObject = expands.getJSONObject(j);
                Long id = jsonObject.getLong("id");
                JSONArray paths = jsonObject.getJSONArray("paths");
                if (id != null && paths != null && paths.size() > 0) {
                    for (int k = 0; k < paths.size(); k++) {
                        JSONArray path = paths.getJSONArray(k);
                        CarRoute carRoute = new CarRoute();
                        for (Object o : path) {
                            carRoute.add(((Number)o).longValue());
                        }
                        if (carRoute.size() > 0) {
                            Long first = carRoute.get(0);
                            if (first.equals(id)) {
                                CarRouteCollection carRoutes = CUSTOMER_EXPANDS.get(id);
                                if (carRoutes != null) {
                                    carRoutes.add(carRoute);
                                } else {
                                    carRoutes = new CarRouteCollection();
                                    carRoutes.add(carRoute);
                                    CUSTOMER_EXPANDS.put(id, carRoutes);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A swell is built from the entry's own id and path. Its refer entries are parsed the same way
     * and added to it. It is attached to its node only when existRefer reports true.
     */
    private static void parseSwells(JSONArray swells) {
        if (swells != null) {
            for (int j = 0; j < swells.size(); j++) {
                JSONObject jsonObject = swells.getJSONObject(j);
                Swell swell = getSwell(jsonObject);
                JSONArray refers = jsonObject.getJSONArray("refer");
                if (refers != null) {
                    for (int i = 0; i < refers.size(); i++) {
                        JSONObject refer = refers.getJSONObject(i);
                        Swell referSwell = getSwell(refer);
                        swell.addSwell(referSwell);
                    }
                }
                if (swell.existRefer()) {
                    Node node = Topo.topoMap.get(swell.getId());
                    if (node != null) {
                        node.addSwell(swell);
                    } else {
                        logger.warn("point [{}] not exist!", swell.getId());
                    }
                }
            }
        }
    }

    /**
     * path is an array of arrays; each inner array becomes one List<Long> of the Swell.
     */
    private static Swell getSwell(JSONObject jsonObject) {
        Long id = jsonObject.getLong("id");
        JSONArray pathArray = jsonObject.getJSONArray("path");
        List<List<Long>> path = new ArrayList<>();
        for (int i = 0; i < pathArray.size(); i++) {
            JSONArray jsonArray = pathArray.getJSONArray(i);
            List<Long> longs = jsonArray.toJavaList(Long.class);
            path.add(longs);
        }

        return new Swell(id, path);
    }
}

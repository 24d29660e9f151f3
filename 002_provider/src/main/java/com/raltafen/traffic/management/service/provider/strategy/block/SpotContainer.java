/*
 * Keeps an in-memory cache from spot id to SpotHolder, filled from the "container-map:*" lists in
 * Redis at startup and rebuilt after each config call. config parses a JSON array: each object
 * with a "map" id gets its spots from MapInfoApi, its junction flags, blocks and affects, while
 * objects without "map" only define blocks, resolved against the spots of every map in the same
 * call. For each configured map the new holders are written to its container list and that map's
 * locked spots are released into a reloaded free set; then the cache is cleared and rebuilt from
 * Redis.
 */
package com.raltafen.traffic.management.service.provider.strategy.block;

import com.alibaba.dubbo.config.annotation.Reference;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.raltafen.map.info.api.MapInfoApi;
import com.raltafen.map.info.model.Spot;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public class SpotContainer implements InitializingBean {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    //map的cache
    private Map<Long, SpotHolder> map = new ConcurrentHashMap<>();

    @Reference(version = "${map.service.version}")
    private MapInfoApi mapInfoApi;

    /**
     * Startup only reloads what Redis already holds; no configuration is parsed here.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        new SpotContainerBuilder().syncBuild();
    }

    /**
     * Example input:
     * [{"map":1,"junctions":[5],"blocks":[{"name":"b1","ids":[3,4]}],"affects":[{"id":3,"affectsIds":[7]}]},{"blocks":[{"name":"x","ids":[4,900]}]}];
     * an input that parses to null changes nothing.
     */
    public void config(String configParam) {
        new SpotContainerBuilder().update(configParam);
    }

    /**
     * Inner, not static, so it can reach the cache, the map service and the logger of the
     * enclosing container.
     */
    class SpotContainerBuilder {
        /**
         * Entries are added but never removed here, so callers clear the cache first; for a spot
         * id found in several lists the last one read wins, and null entries are skipped.
         */
        private void doBuild0() {
            Set<String> keys = RedisHelper.containerKeys();
            Iterator<String> iterator = keys.iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                List<SpotHolder> list = RedisHelper.getList(key);
                list.forEach(spotHolder -> {
                    if (spotHolder != null)
                        map.put(spotHolder.getSpot().getId(), spotHolder);
                });
            }
            logger.info("doBuild0 redis and spot container map is {}", map);
        }

        public void update(String configParam) {
            //  首先循环
            JSONArray arr = JSONArray.parseArray(configParam);
            // Indexes of objects without "map", handled after the loop so their blocks can refer
            // to spots of any configured map.
            List<Integer> crossMapIndex = Lists.newArrayList();
            if (arr != null) {
                //初始化的过程
                //分层的问题，分地图创建
                Map<Long, Map<Long, SpotHolder>> mapJsonMap = new HashMap<>();
                //用作转换block和affect使用
                Map<Long, SpotHolder> spotJsonMap = new HashMap<>();
                //SpotContainer要查看是不是原地图，就必须的按照map来区分
                //单独存储地图信息只是为了清空
                List<Long> mapIds = Lists.newArrayList();
                for (int i = 0; i < arr.size(); i++) {
                    //保存spot 每个json开始都是一个map
                    Long mapId = arr.getJSONObject(i).getLong("map");
                    if (mapId == null) {
                        crossMapIndex.add(i);
                        continue;
                    }
                    mapIds.add(mapId);
                    //根据地图信息，生成所需要的spot
                    Set<Long> junctions = new HashSet<>();
                    // Every object with a "map" must carry a "junctions" array, or toJavaList is
                    // called on null.
                    junctions.addAll(arr.getJSONObject(i).getJSONArray("junctions").toJavaList(Long.class));

                    // An unknown map gives an empty holder map, so its blocks and affects resolve
                    // to null holders.
                    Map<Long, SpotHolder> currentMap = wrapMapSpotHolders(mapId, junctions);
                    //初始化block
                    JSONArray blocks = arr.getJSONObject(i).getJSONArray("blocks");
                    initBlock(blocks, currentMap);
                    //初始化affects
                    JSONArray affects = arr.getJSONObject(i).getJSONArray("affects");
                    initAffects(affects, currentMap);

                    mapJsonMap.put(mapId, currentMap);
                    // A spot id present in two maps keeps the holder of the later one here.
                    spotJsonMap.putAll(currentMap);
                }
                // 对于跨多个地图的多个spotHolder
                for (Integer index : crossMapIndex) {
                    JSONObject object = arr.getJSONObject(index);
                    JSONArray blocks = object.getJSONArray("blocks");
                    initBlock(blocks, spotJsonMap);
                }

                // Redis is updated for each map before the cache is rebuilt, so doBuild0 reads the
                // new lists.
                mapIds.stream().forEach(currentMapId -> {
                    RedisHelper.resetContainer(currentMapId, Lists.newArrayList(mapJsonMap.get(currentMapId).values()));
                    freeCurrentMapSpot(currentMapId, Lists.newArrayList(mapJsonMap.get(currentMapId).values()));
                });
                //清理map  将新的map装入其中
                map.clear();
                doBuild0();
            }
        }

        /**
         * Releases the map's spots from every "<vehicle>:locked" list into the free set, then
         * deletes all of the map's entries from the free set, including those just released, and
         * adds the new holders. Claim, unlocked and reserve keys are not touched.
         */
        private void freeCurrentMapSpot(Long mapId, List<SpotHolder> newlist) {
            //被占用的路径进行移除
            Set<String> keys = RedisHelper.keys(RedisHelper.STATE_LOCKED);
            for (String key : keys) {
                String vehicleId = key.split(":")[0];
                List<SpotHolder> list = RedisHelper.getList(key);
                for (SpotHolder spotHolder : list) {
                    if (mapId.equals(spotHolder.getSpot().getMapId()))
                        RedisHelper.free(vehicleId, spotHolder);
                }
            }
            //移除空闲路径中属于该地图的格子，再放入新的格子
            Set<SpotHolder> set = RedisHelper.getSet(RedisHelper.STATE_FREE, null);
            set.forEach(holder -> {
                if (mapId.equals(holder.getSpot().getMapId())) {
                    RedisHelper.delSet(RedisHelper.STATE_FREE, null, holder);
                }
            });
            RedisHelper.reset(newlist, false);
        }

        /**
         * Ids not found in currentMap put null into the affects list; a missing "affectsIds" array
         * or unknown "id" leads to a NullPointerException.
         */
        private void initAffects(JSONArray array, Map<Long, SpotHolder> currentMap) {
            if (array != null) {
                for (int i = 0; i < array.size(); i++) {
                    Long spotId = array.getJSONObject(i).getLong("id");
                    SpotHolder spotHolder = currentMap.get(spotId);
                    List<Long> affects = array.getJSONObject(i).getJSONArray("affectsIds").toJavaList(Long.class);
                    List<SpotHolder> list = Lists.newArrayList();
                    affects.forEach(affectId -> list.add(currentMap.get(affectId)));
                    spotHolder.setAffects(list);
                }
            }
        }

        /**
         * Every spot of the map gets a fresh holder; those whose ids are listed in junctions are
         * marked as junctions.
         */
        private Map<Long, SpotHolder> wrapMapSpotHolders(Long mapId, Set<Long> junctions) {
            Map<Long, SpotHolder> currentMap = new HashMap<>();
            com.raltafen.map.info.model.Map mapInfo = mapInfoApi.getMapInfo(mapId);
            if (mapInfo == null) {
                return currentMap;
            }

            List<Spot> spots = mapInfo.getSpots();
            spots.forEach(spot -> {
                SpotHolder sh = SpotHolder.wrap(spot);
                currentMap.put(spot.getId(), sh);
                if (junctions.contains(spot.getId()))
                    sh.setJunction(true);
            });
            return currentMap;
        }

        /**
         * Unlike initAffects it needs a non-null "blocks" array; ids absent from currentMap reach
         * Block.buildBlock as null entries.
         */
        private void initBlock(JSONArray blocks, Map<Long, SpotHolder> currentMap) {
            for (int j = 0; j < blocks.size(); j++) {
                JSONObject json = blocks.getJSONObject(j);
                List<Long> blockIds = json.getJSONArray("ids").toJavaList(Long.class);
                List<SpotHolder> list = Lists.newArrayList();
                blockIds.forEach(id -> {
                    list.add(currentMap.get(id));
                });
                Block.buildBlock(json.getString("name"), list);
            }
        }

        public void syncBuild() {
            logger.info("start build spotContainer----------------------------");
            doBuild0();
            logger.info("over  build spotContainer----------------------------");
        }
    }


    /**
     * Returns null for ids not in the cache, including while config is rebuilding it.
     */
    public SpotHolder get(long id) {
        return map.get(id);
    }


}

/*
 * Coordinates area locks with an external traffic system over HTTP, and is only active when
 * lanxin.external.changcheng is true. At startup it loads the area config, resolves each spot id
 * through the map service, fills the two lookup maps and starts one background sweep.
 * applyThirdTraffic asks the external system for an area and records the grant in codeVehicleMap.
 * The sweep sends a release for each recorded area that the holding vehicle no longer occupies,
 * then drops the entry. Writes and removals for the same code lock on a shared interned string.
 */
package com.raltafen.traffic.management.service.provider.third.cc;

import com.alibaba.dubbo.config.annotation.Reference;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.raltafen.common.utils.http.HttpUtil;
import com.raltafen.common.utils.json.JsonUtil;
import com.raltafen.map.info.api.MapInfoApi;
import com.raltafen.map.info.model.Spot;
import com.raltafen.traffic.management.service.provider.base.ResourceManager;
import com.raltafen.traffic.management.service.provider.third.ThirdTrafficManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 用于管控第三方软件的交管规则
 */
@Component
@ConditionalOnProperty(name = "lanxin.external.changcheng", havingValue = "true")
public class CcThirdTrafficManager implements ThirdTrafficManager, InitializingBean {

    private Logger logger = LoggerFactory.getLogger(CcThirdTrafficManager.class);

    // 第三方避让区域的json文件,下面仅供参考
    /*
    *{
          "code": "c01",
          "spotIds": [121, 122, 123, 124]
        }
    * */
    @Value("classpath:thirdTrafficConfig.json")
    private Resource thirdTrafficConfig;

    /**
     * The endpoint used for both apply and release posts.
     */
    @Value("${lanxin.external.changcheng.url}")
    private String url;

    /**
     * The sweep interval in seconds, counted from the end of one run to the start of the next.
     */
    @Value("${lanxin.thirdTraffic.releaseTime}")
    private int releaseTime;

    @Reference(version = "${map.service.version}")
    MapInfoApi mapInfoApi;

    @javax.annotation.Resource
    ResourceManager resourceManager;

    /**
     * Maps an area code to its spots in config order. It is filled once, at startup.
     */
    public Map<String, List<Spot>> codeSpotsMap = new  ConcurrentHashMap<>();

    /**
     * Reverse lookup from spot to area code. A spot listed under several codes keeps the code
     * loaded last.
     */
    public Map<Spot, String> spotCodeMap = new  ConcurrentHashMap<>();

    /**
     * Maps an area code to the vehicle it was granted to. applyThirdTraffic writes it and the
     * sweep clears it.
     */
    private Map<String, Integer> codeVehicleMap = new ConcurrentHashMap<>();

    /**
     * The prefix for each code's lock string. Interning makes equal codes share one monitor
     * object.
     */
    private static final String CODE_VEHICLE_LOCK = "codeVehicleLock";

    private ScheduledExecutorService scheduledExecutorService;

    /**
     * 申请加锁
     * @param vehicleId 小车
     * @param code 第三方软件区域编码
     * @return 申请区域状态
     */
    @Override
    public boolean applyThirdTraffic(int vehicleId, String code) {
        // A vehicle already recorded for this code gets true at once, without contacting the
        // external system.
        if (codeVehicleMap.get(code) != null && codeVehicleMap.get(code).equals(vehicleId)) {
            return true;
        }
        // Action 1 requests the area.
        boolean status = httpRequestBale(vehicleId, code, 1);
        if (status) {
            String codeLock = (CODE_VEHICLE_LOCK + code).intern();
            //同一个code加锁
            synchronized (codeLock) {
                codeVehicleMap.put(code, vehicleId);
            }
        }
        logger.info("third---traffic apply vehicle {} code {} status is -> {}", vehicleId, code, status);
        return status;
    }

    /**
     * 不再需要占用,释放
     * @param vehicleId
     * @param code
     */
    @Override
    public synchronized void releaseThirdTraffic(int vehicleId, String code) {
        // The first call starts the one background task; later calls find it running.
        if (scheduledExecutorService != null) {
            return;
        }
        //开启一条后台线程,定时将所有适合的区域代码都释放掉
        scheduledExecutorService = Executors.newScheduledThreadPool(1);
        // The single-thread executor runs scheduledRelease immediately, then releaseTime seconds
        // after each run ends. vehicleId and code are not read.
        scheduledExecutorService.scheduleWithFixedDelay(
                new Runnable() {
                    @Override
                    public void run() {
                        // The catch stops one failed sweep from cancelling the periodic schedule.
                        try {
                            scheduledRelease();
                        }catch (Exception e) {
                            logger.warn("释放第三方交管异常");
                            e.printStackTrace();
                        }
                    }
                }
                , 0, releaseTime, TimeUnit.SECONDS);
    }

    /**
     * Sweeps every recorded grant and releases an area only when the vehicle holds some spots and
     * none of them lie in that area.
     */
    private void scheduledRelease() {
        if (!CollectionUtils.isEmpty(codeVehicleMap)) {
            for (Map.Entry<String, Integer> entry: codeVehicleMap.entrySet()) {
                String code = entry.getKey();
                Integer vehicleId = entry.getValue();
                List<Long> vehicleOccupiedAllSpots = resourceManager.getOccupiedAllResource(String.valueOf(vehicleId)).stream().map(Spot::getId).collect(Collectors.toList());
                List<Long> spotsByCode = getSpotsByCode(code).stream().map(Spot::getId).collect(Collectors.toList());
                // Example: vehicle 7 holds spots [5, 6] and area c01 covers [121, 122]. The sets
                // are disjoint, so c01 is released. A vehicle that holds nothing keeps its entry.
                if (!CollectionUtils.isEmpty(vehicleOccupiedAllSpots) && !CollectionUtils.isEmpty(spotsByCode) && Collections.disjoint(vehicleOccupiedAllSpots, spotsByCode)) {
                    // Action 0 releases the area. If the request fails, the entry stays and the
                    // next sweep retries it.
                    boolean status = httpRequestBale(vehicleId, code, 0);
                    if (status) {
                        String codeLock = (CODE_VEHICLE_LOCK + code).intern();
                        //同一个code加锁
                        synchronized (codeLock) {
                            // ConcurrentHashMap iteration tolerates this removal while the loop is
                            // running. A vehicle granted the code meanwhile keeps its entry.
                            codeVehicleMap.remove(code, vehicleId);
                        }
                        logger.info("third---traffic release vehicle {} occupy code {}", vehicleId, code);
                    }
                }
            }

        }
    }

    /**
     * 通过点位信息获取所有点位的区域编码的集合
     * @param spots
     * @return
     */
    @Override
    public Set<String> getCodesBySpots(List<Spot> spots) {
        Set<String> codes = new HashSet<>();
        // Spots with no area are skipped, and duplicate codes collapse because the result is a
        // set.
        if (!CollectionUtils.isEmpty(spots)) {
            for (Spot spot: spots) {
                if (spotCodeMap.get(spot) != null) {
                    codes.add(spotCodeMap.get(spot));
                }
            }
        }
        return codes;
    }

    /**
     * 通过区域编码获取点位信息
     * @param code
     * @return
     */
    @Override
    public List<Spot> getSpotsByCode(String code) {
        List<Spot> spots = Lists.newArrayList();
        // An empty code gives an empty list. An unknown code gives the map's lookup result, which
        // is null.
        if  (!StringUtils.isEmpty(code))  {
            spots = codeSpotsMap.get(code);
        }
        return spots;
    }

    //请求第三方软件的区域占用/释放接口
    private boolean httpRequestBale(int vehicleId, String code, int action) {
        // The headers set JSON content and fixed login fields. The body is {code, vehicleId,
        // action}.
        Map<String, String> map = new HashMap<>();
        map.put("Content-Type","application/json");
        map.put("Account","api");
        map.put("Password","<PASSWORD>");
        JSONObject object = new JSONObject();
        object.put("code", code);
        object.put("vehicleId", vehicleId);
        object.put("action", action);
        String response = HttpUtil.doPost(url, map, object.toJSONString());
        // An empty response counts as failure. Otherwise only a boolean Success that is true
        // counts as success; a missing or false field fails.
        if (StringUtils.isEmpty(response)) {
            return false;
        } else {
            JSONObject jsonObject = JSONObject.parseObject(response);
            return Boolean.TRUE.equals(jsonObject.getBoolean("Success"));
        }
    }

    /**
     * 初始化，配置项配置到缓存
     * @throws Exception
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        // Each array entry has the shape shown in the sample above the config field.
        JSONArray array = JsonUtil.fromResourceToJsonArray(thirdTrafficConfig);
        List<Long> spotIdContain = new ArrayList<>();
        List<Spot> spotContain = new ArrayList<>();

        for (Object o : array) {
            List<Spot> spots = Lists.newArrayList();
            JSONObject object = (JSONObject) JSONObject.toJSON(o);
            String code = object.getString("code");
            JSONArray arrays = object.getJSONArray("spotIds");
            List<Long> list = arrays.toJavaList(Long.class);
            for (Long spotId : list) {
                // The first unseen id from a map loads every spot of that map into the cache, so
                // later ids from the same map need no remote call. Ids 121 and 122 on one map cost
                // one getSpotInfo and one getMapInfo.
                if (!spotIdContain.contains(spotId)) {
                    //先查询点位所在地图的所有点位并缓存,避免逐个查询
                    Spot spot = mapInfoApi.getSpotInfo(spotId);
                    if (spot == null) {
                        logger.warn("------- spot {} is not exit --------", spotId);
                        // A configured id that the map service cannot find aborts startup.
                        throw new NullPointerException("区域中设置的的点位不存在");
                    }
                    List<Spot> mapSpots = mapInfoApi.getMapInfo(spot.getMapId()).getSpots();
                    List<Long> collect = mapSpots.stream().map(Spot::getId).collect(Collectors.toList());
                    spotIdContain.addAll(collect);
                    spotContain.addAll(mapSpots);
                }
                // Takes the cached Spot at the index of its id. The same Spot instance goes into
                // both lookup maps.
                Spot spot = spotContain.get(spotIdContain.indexOf(spotId));
                spotCodeMap.put(spot, code);
                spots.add(spot);
            }
            codeSpotsMap.put(code, spots);
        }
        //参数未被使用,仅用于启动定时释放轮询
        releaseThirdTraffic(-1, "");
        // By the time this logs, both maps are filled and the sweep has been scheduled.
        logger.info("init thirdTrafficConfig spotCodeMap {} --- codeSpotsMap{} ", spotCodeMap, codeSpotsMap);

    }
}

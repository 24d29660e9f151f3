/*
 * Active when traffic.strategy.circle is true. Sets up the circle strategy by copying properties
 * into static Conf settings, building a topology from the map service and loading block
 * definitions. Creating the opt() bean fixes the order: parseConf runs first, then init() fetches
 * the configured domains' maps and runs Topo.doCal on each. init() also caches their spots and
 * labels the nodes before Topo.init. The preprocess and Opt are then initialised on Topo.topoMap,
 * and parseBlockConfig loads blocks from a saved file or the jar resource. circleResourceManager
 * gets its ThirdTraffic handler from the application context by a configured bean name.
 */
package com.raltafen.traffic.management.service.provider.config;

import com.alibaba.dubbo.config.annotation.Reference;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.raltafen.common.utils.json.JsonUtil;
import com.raltafen.dba.paginator.Page;
import com.raltafen.map.info.api.MapInfoApi;
import com.raltafen.map.info.model.Spot;
import com.raltafen.map.info.model.custom.DomainExt;
import com.raltafen.map.info.param.QueryDomainParam;
import com.raltafen.route.service.api.RouteApi;
import com.raltafen.thrid.party.api.ThirdTraffic;
import com.raltafen.traffic.management.service.provider.strategy.circle.CircleResourceManager;
import com.raltafen.traffic.management.service.provider.strategy.circle.PreOccupyManager;
import com.raltafen.traffic.management.service.provider.strategy.circle.SpotCacheManager;
import com.raltafen.traffic.management.service.provider.strategy.circle.scheInfo.Conf;
import com.raltafen.traffic.management.service.provider.strategy.circle.scheInfo.Node;
import com.raltafen.traffic.management.service.provider.strategy.circle.scheInfo.Opt;
import com.raltafen.traffic.management.service.provider.strategy.circle.scheInfo.Preprocess;
import com.raltafen.traffic.management.service.provider.strategy.circle.scheInfo.Topo;
import com.raltafen.traffic.management.service.provider.strategy.circle.tool.FileTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.Resource;
import org.springframework.util.CollectionUtils;

@Configuration
@ConditionalOnProperty(name = "traffic.strategy.circle", havingValue = "true")
public class CircleStrategyConfig implements ApplicationContextAware {
    private ApplicationContext context;

    /**
     * Dubbo remote references; init() fetches domains and maps through mapInfoApi.
     */
    @Reference(version = "${map.service.version}")
    private MapInfoApi mapInfoApi;

    @Reference(version = "${route.service.version}")
    private RouteApi routeApi;

    /**
     * A bean name, not a class name: circleResourceManager trims it and looks up a ThirdTraffic
     * bean by it.
     */
    @Value("${third.traffic.impl.class}")
    private String thirdTrafficImplClass;
    @Value("${lanxin.traffic.manager.circle.domainId}")
    private String domainIds;
    @Value("${lanxin.traffic.manager.circle.no.expand.spots}")
    private String noExpandSpot;
    @Value("${vehicle.max.num}")
    private int vehicleMaxNum;
    @Value("${circle.node.max.num}")
    private int circleNodeMaxNum;
    @Value("${reserve.overtime.minute}")
    private int reserveOvertimeMinute;
    @Value("${calculate.time.out.num}")
    private int timeOut;
    @Value("${expand.vehicle.max.num}")
    private int expandCarMaxNum;
    @Value("${vehicle.rest.break}")
    private boolean restVehicleBreak;
    @Value("${apply.max.distance}")
    private double applyMaxDistance;

    /**
     * Fallback block layout used by parseBlockConfig when no saved traffic-config.json is found.
     */
    @Value("classpath:circle-block.json")
    private Resource config;

    @javax.annotation.Resource
    private SpotCacheManager spotCacheManager;

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Bean
    public Opt opt() {
        // Must run first, because init() reads Conf.DOMAIN_ID_LIST, which parseConf sets.
        parseConf();
        Opt opt = new Opt();
        Preprocess preprocess = new Preprocess();
        opt.pro = preprocess;

        // Builds the nodes and passes them to Topo.init before preprocess is given Topo.topoMap.
        init();
        preprocess.setTopo(Topo.topoMap);
        opt.init();
        // Runs after init because it clears and reloads blocks on the nodes in Topo.topoMap.
        parseBlockConfig();

        return opt;
    }

    @Bean
    public PreOccupyManager preOccupyManager() {
        return new PreOccupyManager();
    }


    @Bean
    public CircleResourceManager circleResourceManager() {
        CircleResourceManager circleResourceManager = new CircleResourceManager();
        try {
            // If the bean is missing or of the wrong type, only a warning is logged and the field
            // is left unassigned.
            circleResourceManager.thirdTraffic = context.getBean(thirdTrafficImplClass.trim(),ThirdTraffic.class);
        }catch (Exception e) {
            logger.warn("config third traffic impl class not found!");
        }

        return circleResourceManager;
    }

    private void init() {
        // A single map shared across every domain and map, so each Topo.doCal call adds to one
        // combined node set.
        Map<Long, Node> nodes = new HashMap<>();
        QueryDomainParam param = new QueryDomainParam();
        param.setDomainIds(Conf.DOMAIN_ID_LIST);
        Page<DomainExt> domainExtList = mapInfoApi.getDomainExtList(param, null);
        // When the page holds no data, Topo.init is skipped and the topology is left as it was.
        if (!CollectionUtils.isEmpty(domainExtList.getData())) {
            List<DomainExt> data = domainExtList.getData();

            for (DomainExt datum : data) {
                List<Long> mapIds = datum.getMapIds();
                List<com.raltafen.map.info.model.Map> mapList = new ArrayList<>();
                // One remote getMapInfo call per map id of the domain.
                mapIds.forEach(id -> {
                    mapList.add(mapInfoApi.getMapInfo(id));
                });
                mapList.forEach(map -> {
                    Topo.doCal(map, nodes);
                    List<Spot> spots = map.getSpots();
                    spots.forEach(e -> {
                        spotCacheManager.add(e);
                    });
                    // Runs after each map over every node gathered so far, so nodes from earlier
                    // maps are labelled again. Nodes whose key has no cached spot keep their
                    // current fields.
                    nodes.forEach((k, v) -> {
                        Spot spot = spotCacheManager.get(k);
                        if (spot != null) {
                            v.name = spot.getCode();
                            v.mapId = spot.getMapId();
                            v.spotType = spot.getType();
                        }
                    });
                });

            }


            Topo.init(nodes);
        }
    }

    private void parseConf() {
        // Every entry must parse as a long after trimming, e.g. "3, 7" gives [3, 7]. An empty or
        // malformed entry throws NumberFormatException, which fails bean creation.
        String[] split = domainIds.split(",");
        List<Long> domainIdList = Lists.newArrayList();
        for (String s : split) {
            domainIdList.add(Long.parseLong(s.trim()));
        }
        Conf.DOMAIN_ID_LIST = domainIdList;
        Conf.CAR_MAX_NUM = vehicleMaxNum;
        Conf.CYCLE_NODE_MAX_NUM = circleNodeMaxNum;
        Conf.GO_REST_SPOT_BREAK = restVehicleBreak;
        Conf.PRE_OCCUPY_MINUTE = reserveOvertimeMinute;
        Conf.TIME_OUT_NUM = timeOut;
        Conf.EXPAND_CAR_MAX_NUM = expandCarMaxNum;
        Conf.APPLY_MAX_DISTANCE = applyMaxDistance;
    }

    public void parseBlockConfig() {
        JSONArray arr;
        // A saved traffic-config.json takes precedence over the jar's circle-block.json.
        String recentConfig = FileTools.readFile("traffic-config.json");
        if (recentConfig != null) {
            logger.info("load recent traffic config [recentConfig/traffic.config]");
            JSONArray jobArray = JSON.parseArray(recentConfig);
            // Only the first element of the saved array is read; it holds both block-info and
            // spot-info.
            JSONObject job = jobArray.getJSONObject(0);
            arr = job.getJSONArray("block-info");
            // Every node's existing blocks are cleared before arr is passed to Conf.loadBlock.
            Topo.topoMap.forEach((k, e) -> {
                if (e.blocks != null) {
                    e.blocks.clear();
                }
            });
            JSONArray spotInfo = job.getJSONArray("spot-info");
            // Adds to the existing NO_EXPAND_SPOT_SET instead of replacing it, so ids already in
            // it stay.
            for (Object o : spotInfo) {
                Conf.NO_EXPAND_SPOT_SET.add(Long.parseLong(String.valueOf(o)));
            }

        } else {
            //没有最近的配置时加载jar包内的配置文件
            logger.info("load jar package config [classes/circle-block.json]");
            arr = JsonUtil.fromResourceToJsonArray(config);
            // Property entries must all parse as longs, for example "12, 15" gives {12, 15}. Blank
            // entries, as in an empty property, are skipped.
            String[] noExpandSpotArray = noExpandSpot.split(",");
            Set<Long> set = Sets.newHashSet();
            for (String s : noExpandSpotArray) {
                if (!s.trim().isEmpty()) {
                    set.add(Long.parseLong(s.trim()));
                }
            }
            // On this branch the set is replaced outright, unlike the saved-file branch.
            Conf.NO_EXPAND_SPOT_SET = set;
        }
        Conf.loadBlock(arr);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.context = applicationContext;
    }


}

/*
 * Grants and releases route spots for vehicles, with per-vehicle state kept through RedisHelper: a
 * "res" list holding the planned route, a "locked" list of held spots in order, an "unlocked" set
 * and a "reserve" set. applyResource and getRealReleaseSpot read the route that generateResource
 * stored. applyResource asks each SpotHolder in turn, and the release methods call leave on the
 * chosen holders. Applying, releasing, route generation and getOccupiedResource are synchronized
 * on the manager, so they run one at a time; getOccupiedAllResource, findOccupiedVehicleIdBySpot
 * and getRealReleaseSpot are not.
 */
package com.raltafen.traffic.management.service.provider.strategy.block;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.raltafen.map.info.enums.SpotType;
import com.raltafen.map.info.model.Line;
import com.raltafen.map.info.model.Spot;
import com.raltafen.traffic.management.model.Pair;
import com.raltafen.traffic.management.service.provider.base.ResourceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.CollectionUtils;

public class BlockResourceManager implements ResourceManager {
    private Logger logger = LoggerFactory.getLogger(getClass());

    @Resource
    private SpotContainer container;

    /**
     * Minutes passed to SpotHolder.reserve by preApplyResource.
     */
    @Value("${reserve.overtime.minute}")
    private int reserveMinute;


    @Override
    public synchronized void generateResource(
            String applierId,
            List<Spot> path,
            Spot nextOrderTargetPoint,
            Boolean angleByTarget,
            Boolean isReDispatch,
            List<Spot> reDispatchPath
    ) {
        // Rebuilds the stored route from scratch on each call, leaving out spots of type
        // SECOND_SPOT, so the junction look-ahead in applyResource never reaches them.
        List<SpotHolder> spotHolders = Lists.newArrayList();
        path.forEach(spot -> {
            if (!SpotType.SECOND_SPOT.equals(spot.getType())) {
                spotHolders.add(container.get(spot.getId()));
            }
        });
        RedisHelper.resetList("res", applierId, spotHolders);
        logger.info("Vehicle:{} generate new res is {}", applierId, path);
    }

    @Override
    public synchronized List<Spot> applyResource(String applierId, List<Spot> spots) {
        logger.info("**********START APPLY***************");
        logger.info("Vehicle:{} TRY APPLY {}", applierId, spots);
        // 最初的点
        List<Spot> originSpots = Lists.newArrayList(spots);
        // 返回权限点
        List<Spot> availableSpots = Lists.newArrayList();


        if (spots != null && spots.size() > 0) {
            // 判定可行驶路径上 最后一个点是否为交通车道口点
            Spot lastSpot = spots.get(spots.size() - 1);
            SpotHolder spotHolder = container.get(lastSpot.getId());
            // When the request ends on a junction, it is extended along the stored route through
            // any further junctions, up to and including the first non-junction spot. If the route
            // ends in junctions, all of them are added. Nothing is added when the last spot is not
            // on the route. The added spots go into the caller's own list.
            if (spotHolder.isJunction()) {
                logger.warn("Vehicle:{} current spot {} was a junction spot, try look up non-junction spot", applierId, spots);
                List<SpotHolder> list = RedisHelper.getList("res", applierId);
                int i = list.indexOf(spotHolder);
                if (i != -1) {
                    i++;
                    while (i < list.size()) {
                        SpotHolder sh = list.get(i++);
                        if (!sh.isJunction()) {
                            logger.warn("Vehicle:{} traffic-chain add non-function spot {}", applierId, sh.getSpot());
                            spots.add(sh.getSpot());
                            break;
                        } else {
                            logger.warn("Vehicle:{} traffic-chain add function spot {}", applierId, sh.getSpot());
                            spots.add(sh.getSpot());
                        }
                    }
                }
            }
        }

        List<Spot> claimSpots = Lists.newArrayList();

        // Example: request [A, J1] on route A, J1, J2, B, where J1 and J2 are junctions, becomes
        // [A, J1, J2, B]. If all four lock, A is granted at once, J1 and J2 wait in claimSpots
        // until B locks, and then all are added. If B fails, only A is granted.
        for (Spot spot : spots) {
            SpotHolder sh = container.get(spot.getId());
            int ret = sh.apply(applierId);
            // 0 为申请不到当前点 申请终止
            if (RedisHelper.RET_FAILED == ret) {
                break;
            }
            // 收藏交通点的可申请提交
            if (sh.isJunction() && (RedisHelper.RET_CLAIM == ret || RedisHelper.RET_LOCKED == ret)) {
                claimSpots.add(spot);
                continue;
            }
            // 申请成功时 点也要提交给调度程序 连同之前的交通点也一起提交
            if (RedisHelper.RET_LOCKED == ret) {
                availableSpots.addAll(claimSpots);
                availableSpots.add(spot);
                claimSpots.clear();
            }
        }

        // Strips the spots added by the junction extension, which originSpots never held, so the
        // example above returns [A, J1].
        availableSpots.retainAll(originSpots);

        logger.info("Vehicle:{} APPLY RESOURCE RET {}", applierId, availableSpots);
        logger.info("**********FINISHED APPLY*************");
        return availableSpots;
    }

    @Override
    public synchronized boolean preApplyResource(String applierId, Spot spot) {
        SpotHolder spotHolder = container.get(spot.getId());
        int ret = spotHolder.reserve(applierId, reserveMinute);
        // Any result other than RET_FAILED counts as a successful reservation.
        return ret != RedisHelper.RET_FAILED;
    }

    @Override
    public synchronized void releaseResource(String applierId, Spot spot) {
        logger.info("**********START RELEASE***************");
        logger.info("Vehicle:{} TRY RELEASE {}", applierId, spot);

        SpotHolder spotHolder = container.get(spot.getId());
        if (spotHolder == null) {
            logger.warn("can not find target spot holder by spot {}", spot);
        } else {
            List<SpotHolder> list = RedisHelper.getList("locked", applierId);
            if (!CollectionUtils.isEmpty(list)) {
                int index = list.indexOf(spotHolder);
                if (index != -1) {
                    // Releases in order, from the oldest held spot up to and including the given
                    // one. Example: with locked [A, B, C], releasing B makes A and B leave while C
                    // stays held. A spot not in the locked list releases nothing.
                    List<SpotHolder> waitingFreeList = list.subList(0, index + 1);
                    waitingFreeList.forEach(sh -> {
                        sh.leave(applierId);
                    });
                }
            }
        }
        logger.info(">>>>>>>>>>>FINISHED RELEASE>>>>>>>>>>>>>>>>>>>");
    }

    @Override
    public synchronized List<Spot> getOccupiedResource(String applierId) {
        // Returns only those occupied spots that lie on the stored route, in route order and
        // matched by id; occupied spots off the route are left out.
        List<Spot> occupiedAllResource = getOccupiedAllResource(applierId);
        List<SpotHolder> list = RedisHelper.getList("res", applierId);
        List<Long> occupiedId = occupiedAllResource.stream().map(Spot::getId).collect(Collectors.toList());
        return list.stream().filter(e ->
                occupiedId.contains(e.getSpot().getId()))
                .map(SpotHolder::getSpot)
                .collect(Collectors.toList());
    }

    @Override
    public List<Spot> getOccupiedAllResource(String applierId) {
        List<Spot> ret = Lists.newArrayList();
        // Joins locked, unlocked and reserved spots into one list without removing duplicates.
        ret.addAll(RedisHelper.getList("locked", applierId).stream().map(SpotHolder::getSpot).collect(Collectors.toList()));
        ret.addAll(RedisHelper.getSet("unlocked", applierId).stream().map(SpotHolder::getSpot).collect(Collectors.toList()));
        if (!CollectionUtils.isEmpty(RedisHelper.getSet("reserve", applierId))) {
            ret.addAll(RedisHelper.getSet("reserve", applierId).stream().map(SpotHolder::getSpot).collect(Collectors.toList()));
        }
        return ret;
    }

    @Override
    public synchronized void releaseAllResource(String ownerId) {
        // Passes locked and reserved holders to leave; spots held only in the unlocked set are not
        // passed here.
        List<SpotHolder> list = RedisHelper.getList("locked", ownerId);
        if (!CollectionUtils.isEmpty(RedisHelper.getSet("reserve", ownerId))) {
            list.addAll(RedisHelper.getSet("reserve", ownerId));
        }
        list.forEach(spotHolder -> spotHolder.leave(ownerId));
    }

    @Override
    public synchronized void releaseAllResourceBesidesCurrentOne(String ownerId, Spot currentOne) {
        List<SpotHolder> list = RedisHelper.getList("locked", ownerId);
        if (!CollectionUtils.isEmpty(RedisHelper.getSet("reserve", ownerId))) {
            list.addAll(RedisHelper.getSet("reserve", ownerId));
        }
        list.forEach(spotHolder -> {
            // Keeps the holder whose spot equals currentOne by Spot.equals; every other locked or
            // reserved holder leaves.
            if (!spotHolder.getSpot().equals(currentOne)) {
                spotHolder.leave(ownerId);
            }
        });
    }

    @Override
    public synchronized void releaseAllResourceBesidesSpecified(String ownerId, Spot... specifiedSpots) {
        // Lookups in this set rely on Spot's equals and hashCode; calling with no spots releases
        // everything, as releaseAllResource does.
        Set<Spot> keepedSpots = Sets.newHashSet(specifiedSpots);
        List<SpotHolder> list = RedisHelper.getList("locked", ownerId);
        if (!CollectionUtils.isEmpty(RedisHelper.getSet("reserve", ownerId))) {
            list.addAll(RedisHelper.getSet("reserve", ownerId));
        }
        list.forEach(spotHolder -> {
            if (!keepedSpots.contains(spotHolder.getSpot())) {
                spotHolder.leave(ownerId);
            }
        });
    }

    @Override
    public Long findOccupiedVehicleIdBySpot(Spot spot) {
        // Scans the locked list of every vehicle and returns the id for the first list that holds
        // the spot, or null if none does; entries with no holder or no spot are skipped.
        Set<String> keys = RedisHelper.keys("locked");
        for (String key : keys) {
            List<SpotHolder> list = RedisHelper.getList(key);
            for (SpotHolder spotHolder : list) {
                if (spotHolder == null
                        || spotHolder.getSpot() == null) {
                    continue;
                }
                if (spot.getId() == spotHolder.getSpot().getId()) {
                    return RedisHelper.getVehicleId(key);
                }
            }
        }
        return null;
    }

    @Override
    public Spot getRealReleaseSpot(String applyId, Spot currentSpot) {
        // Returns the route spot just before currentSpot. Example: route [A, B, C] with current C
        // gives B; current A, or a spot not on the route, gives null.
        List<SpotHolder> list = RedisHelper.getList("res", applyId);
        Spot lastSpot = null;
        for (SpotHolder spotHolder : list) {
            Spot spot = spotHolder.getSpot();
            if (spot.getId() == currentSpot.getId()) {
                return lastSpot;
            }
            lastSpot = spot;
        }
        return null;
    }

    @Override
    public synchronized boolean updateSpotMap(String json) {
        // Hands the JSON map to container.config and returns true unless that call throws.
        container.config(json);
        return true;
    }

    @Override
    public boolean updateMapCycle(Long domainId, Long mapId) {
        logger.error("未启动环交管...");
        return false;
    }

    @Override
    public List<Pair<Long, Spot>> tryAcquireAvoidPoints() {
        return null;
    }

    @Override
    public boolean freezeTraffic(Long vehicleId, boolean isFreeze) {
        return true;
    }

    @Override
    public void setVehicleScale(Double front, Double back, Double left, Double right) {

    }

    @Override
    public void setShelfScale(Double front, Double back, Double left, Double right) {

    }

    @Override
    public List<Line> checkExceptionLines(Long vehicle, List<Spot> path, List<Long> exceptionVehicles) {
        return new ArrayList<>();
    }

    @Override
    public List<Long> checkAllVehicleExceptionLines(List<Long> exceptionVehicles) {
        return new ArrayList<>();
    }

}

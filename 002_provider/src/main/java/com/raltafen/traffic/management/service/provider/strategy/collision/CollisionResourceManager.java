/*
 * Tracks vehicles driving on one or more maps and grants each one the path points it may drive
 * into, so that no two vehicle contours overlap. generateResource registers a vehicle with its
 * filtered path and refreshes every vehicle's pose. The synchronized applyResource checks the
 * requested points in order, stops at the first point that is locked by another vehicle, collides
 * with a nearby lock, blocks a station entry or lies on a reversed shared segment, and locks the
 * points before it. The release methods remove locks from the shared per-map table.
 * tryAcquireAvoidPoints freezes the vehicles that the deadlock checker picks, and the conflict
 * records written during each check are the input to that deadlock analysis.
 */
package com.raltafen.traffic.management.service.provider.strategy.collision;

import com.raltafen.map.info.enums.SpotType;
import com.raltafen.map.info.model.Line;
import com.raltafen.map.info.model.Spot;
import com.raltafen.traffic.management.model.HotRobotRecord;
import com.raltafen.traffic.management.model.Pair;
import com.raltafen.traffic.management.model.Scale;
import com.raltafen.traffic.management.service.provider.base.ResourceManager;
import com.raltafen.traffic.management.service.provider.config.CollisionStrategyConfig;
import com.raltafen.traffic.management.service.provider.strategy.collision.algorithm.Collision;
import com.raltafen.traffic.management.service.provider.strategy.collision.model.CarItem;
import com.raltafen.traffic.management.service.provider.strategy.collision.model.DeadLockConflictPoint;
import com.raltafen.traffic.management.service.provider.strategy.collision.model.LockedPoint;
import com.raltafen.traffic.management.service.provider.strategy.collision.passageway.PassageWay;
import com.raltafen.traffic.management.service.provider.strategy.collision.passageway.PassageWayManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: 基于碰撞检测的资源管理
 */
public class CollisionResourceManager implements ResourceManager {

    //所有车辆的运行信息
    private ConcurrentHashMap<String, CarItem> allCars = new ConcurrentHashMap<>();

    //所有请求过资源的点，包含车辆在每一点的预测轮廓和方向，key为map的id
    private ConcurrentHashMap<Long, ConcurrentHashMap<Long, LockedPoint>> allLockedPoints = new ConcurrentHashMap<>();

    //死锁检测用：记录车辆最近一个冲突点及占用车辆,key是车辆id
    private ConcurrentHashMap<String, DeadLockConflictPoint> deadLockConflictPoint = new ConcurrentHashMap<>();

    //所有车辆占用的通道和点记录为map,Long为map的id
    private ConcurrentHashMap<Long, ConcurrentHashMap<PassageWay, HashSet<LockedPoint>>> occupyPassageWays = new ConcurrentHashMap<>();

    //通道管理器
    @Resource
    private PassageWayManager passageWayManager;

    /**
     * Source of robot pose records, map lines, spots and nearest-spot queries; every geometric
     * check here reads map data through it.
     */
    @Resource
    private CollisionCache mapCache;

    //碰撞检测算法
    @Resource
    private Collision collision;

    /**
     * Supplies the deadlock analysis used by tryAcquireAvoidPoints, which freezes the vehicles it
     * returns.
     */
    @Resource
    private DeadLockChecker deadLockChecker;

    /**
     * Provides radiusAngle, the heading change above which a point counts as turning, and
     * avoidObstacleRadius, the distance that sets the contour checks' search range.
     */
    @Resource
    CollisionStrategyConfig collisionStrategyConfig;

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Registers or replaces a vehicle's CarItem. It must run before applyResource, which refuses
     * unknown vehicles.
     */
    @Override
    public void generateResource(String applierId, List<Spot> path, Spot nextOrderTargetPoint, Boolean angleByPoint,
                                 Boolean isReDispatch, List<Spot> reDispatchPath) {
        // Every failure is only logged, so a caller cannot tell whether the vehicle was
        // registered; a null isReDispatch, for example, throws on unboxing and ends up here before
        // the put.
        try {
            logger.info("vehicle[{}] angleByPoint:{},isReDispatch:{},generateResource path:{}", applierId, angleByPoint,
                    isReDispatch, path.stream().map(Spot::getCode).collect(Collectors.toList()));
            if (reDispatchPath != null) {
                logger.info("vehicle[{}] generateResource nextPath{}", applierId, reDispatchPath.stream().map(Spot::getCode).collect(Collectors.toList()));
            }
            if (nextOrderTargetPoint != null && !isReDispatch) {
                logger.info("vehicle[{}] generateResource nextSpot{}", applierId, nextOrderTargetPoint.getCode());
            }
            // SECOND_SPOT points are removed here, so they never become path entries, are never
            // locked and are never checked for collision.
            path = path.stream().filter(e -> !SpotType.SECOND_SPOT.equals(e.getType())).collect(Collectors.toList());
            // The new CarItem has only the path; angleByPoint and the targets are set below, and
            // the pose comes from setAllCarsInfo.
            CarItem car = new CarItem(applierId, path);
            car.setAngleByPoint(angleByPoint);
            // A redispatch only carries state over when the vehicle is already registered;
            // otherwise the new CarItem is stored with no next-order target at all.
            if (isReDispatch) {
                if (allCars.containsKey(applierId)) {
                    List<Spot> oldPath = allCars.get(applierId).getPathList();
                    // On redispatch the caller's nextOrderTargetPoint is ignored, and the target
                    // stored on the previous CarItem is carried over instead.
                    Spot oldTarget = allCars.get(applierId).getNextOrderTarget();
                    car.setOldPathList(oldPath);
                    car.setRedispatch(true);
                    car.setNextOrderTarget(oldTarget);
                    if (reDispatchPath != null) {
                        car.setNextPathList(reDispatchPath);
                    }
                    // The release that follows keeps only the lock on the new path's first point,
                    // so an empty path throws at path.get(0) and the vehicle is not re-registered.
                    // Passage-way records are not touched by that release.
                    logger.info("vehicle[{}] generateResource is reDispatch", applierId);
                    //释放自己所有之前申请的点，除了新路径的起点
                    releaseAllResourceBesidesCurrentOne(applierId, path.get(0));
                }
            } else {
                car.setNextOrderTarget(nextOrderTargetPoint);
            }
            // put replaces any earlier CarItem, together with its freeze flag and old path.
            allCars.put(applierId, car);
            // A fresh CarItem has no current spot, scale, waiting flag or theta until this copies
            // them from the cache records.
            setAllCarsInfo(applierId);
            logger.info("vehicle[{}] add in traffic", applierId);
        } catch (Exception e) {
            logger.info("vehicle[{}] generateResource error:{}", applierId, e);
        }
    }

    /**
     * 分配资源
     *
     * @param applierId 申请资源者id
     * @param spots     每段路需要请求资源的点集合
     * @return 分配后实际可以通行的点
     */
    @Override
    public synchronized List<Spot> applyResource(String applierId, List<Spot> spots) {
        // Any exception returns an empty list. Locks are committed only after the checking loop,
        // so an exception inside the loop leaves the lock table unchanged.
        try {
            logger.info("vehicle[{}] applyResource{}", applierId, spots.stream().map(Spot::getCode).collect(Collectors.toList()));
            // Collects every point granted so far, including spin points taken from the next path.
            // Duplicates are possible because a group can repeat the applied point.
            List<Spot> spotList = new ArrayList<>();
            if (allCars.get(applierId) == null) {
                logger.error("vehicle[{}] not exist in traffic", applierId);
                return spotList;
            }
            if (spots.size() == 0) {
                return spotList;
            }
            // Poses are refreshed first because contour shape, heading and scale all depend on the
            // latest theta and scale from the cache.
            if (!setAllCarsInfo(applierId)) {
                logger.error("vehicle[{}] get all vehicle info fail from redis", applierId);
                return spotList;
            }

            CarItem car = allCars.get(applierId);
            // A vehicle frozen by tryAcquireAvoidPoints gets nothing until freezeTraffic(id,
            // false) is called.
            if (car.isFreezeTraffic()) {
                logger.info("vehicle[{}] traffic is freeze", applierId);
                return spotList;
            }
            List<Spot> pathList = car.getPathList();
            if (pathList.size() < spots.size()) {
                logger.error("vehicle[{}] path size is less than apply spots", applierId);
                return spotList;
            }

            // Every requested point is validated against the path before any check runs, so one
            // stray point rejects the whole request.
            for (Spot applySpot : spots) {
                if (!pathList.contains(applySpot)) {
                    logger.error("vehicle[{}] apply point:{} not in path", applierId, applySpot.getCode());
                    return spotList;
                }
            }

            // Holds the LockedPoint that isCollision built for each point that passed, keyed by
            // spot id. The commit step takes contours from here instead of recomputing them.
            HashMap<Long, LockedPoint> lockedPointMap = new HashMap<>();

            // Reversed shared segments with all other vehicles are computed once per call and
            // reused for every requested point.
            HashMap<String, List<HashSet<Spot>>> routCollisionMap = getCollisionRouteByOtherAgv(applierId);

            // Once a point reached is the last point of the current path and a next path exists,
            // turning and heading are computed along the next path. The flag never resets within
            // the call.
            boolean isNext = false;
            List<Spot> calculatePath = pathList;
            // Points are tried in request order, and the first conflict ends the loop, so the
            // grant is always a leading prefix of the request. Each point is expanded by
            // addSpinSpotToList into a group that is granted only as a whole.
            for (Spot applySpot : spots) {
                //申请点为当前路径终点且存在下一段路径时，连同下一段路径上的自旋点一起申请
                List<Spot> completeApplyPoints = addSpinSpotToList(car, applySpot);
                logger.info("vehicle[{}] apply point:{} get spin point list:{}", applierId, applySpot.getCode(), completeApplyPoints.stream().map(Spot::getCode).collect(Collectors.toList()));
                boolean conflict = false;
                for (Spot l : completeApplyPoints) {
                    Long id = l.getId();
                    logger.info("vehicle[{}] apply point id:{},name:{}", applierId, id, l.getCode());
                    // A point outside the vehicle's path aborts the call with an empty list,
                    // discarding groups that had already passed, because nothing has been
                    // committed yet.
                    if (!car.isInPath(l.getId())) {
                        logger.info("vehicle[{}] apply point id:{},name:{} not in path", applierId, id, l.getCode());
                        return new ArrayList<>();
                    }
                    if (!isNext) {
                        //如果申请点是当前运行路径的终点，说明下一段路经被激活，计算规则按照下一段路经走
                        if (pathList.get(pathList.size() - 1).equals(l) && car.getNextPathList() != null) {
                            isNext = true;
                            calculatePath = car.getNextPathList();
                        }
                    }

                    // A point granted in an earlier group is not checked again. Points repeated
                    // within the current group are not in spotList yet, so they are re-checked.
                    if (spotList.contains(l)) {
                        continue;
                    }

                    Long mapId = l.getMapId();
                    // Ensures the map bucket exists, so the allLockedPoints.get(mapId) calls in
                    // the checks below never return null.
                    creatMapObject(mapId);
                    boolean isThePointLocked = isThePointLocked(mapId, l, applierId);

                    if (isThePointLocked) {
                        // The blocking vehicle is recorded as this vehicle's latest conflict so
                        // the deadlock checker can follow who waits on whom.
                        String occupiedRobot = allLockedPoints.get(mapId).get(l.getId()).getRobotId();
                        deadLockConflictPoint.put(applierId, new DeadLockConflictPoint(l.getCode(), occupiedRobot));
                        conflict = true;
                        logger.info("point{} is locked by other robot:{}", l.getCode(), occupiedRobot);
                        break;
                    }

                    // When there is no collision, isCollision also stores the prepared contour in
                    // lockedPointMap; the commit step relies on that entry.
                    boolean collision = isCollision(car, l, lockedPointMap, calculatePath, isNext);
                    if (collision) {
                        conflict = true;
                        logger.info("point{} is collision", l.getCode());
                        break;
                    }

                    // false means another vehicle holds the station target whose entry point lies
                    // close enough to this point that the two contours would overlap.
                    boolean park = canParkAtCrossRoadByTarget(car, l, calculatePath, isNext);
                    if (!park) {
                        conflict = true;
                        logger.info("point{} can not apply because is the entry of station", l.getCode());
                        break;
                    }

                    // Rejects a point on a segment that another vehicle drives in the opposite
                    // direction while holding a lock somewhere on that segment.
                    boolean isInConflictRoute = isInConflictRoute(l, applierId, routCollisionMap);
                    if (isInConflictRoute) {
                        logger.info("point{} is in conflict rout", l.getCode());
                        conflict = true;
                        break;
                    }

                    // The conflict record is cleared whenever a point passes every check, so a
                    // record only survives for the point that actually blocked the request.
                    deadLockConflictPoint.remove(applierId);
                }
                if (conflict) {
                    break;
                }
                // The group is added only after all its points passed. Partial groups are never
                // granted.
                spotList.addAll(completeApplyPoints);
            }

            //锁定申请到的点，更新缓存信息
            spotList.forEach(s -> {
                // Each granted point gets the contour prepared for it. Re-applying a point the
                // vehicle already holds overwrites that lock with the newly computed shape and
                // heading.
                allLockedPoints.get(s.getMapId()).put(s.getId(), lockedPointMap.get(s.getId()));
            });

            HashSet<Spot> onlyResult = new HashSet<>(spotList);
            logger.info("vehicle[{}] locked point list:{}", applierId, onlyResult.stream().map(Spot::getCode).collect(Collectors.toList()));

            // Only the caller's own points are returned, in request order. Spin points stay locked
            // but are not reported. For example, request [A,B,C] where C ends the path and the
            // next path turns at C toward D: spotList becomes [A,B,C,C,D] and the caller gets
            // [A,B,C].
            List<Spot> spotResult = spots.stream().filter(spotList::contains).collect(Collectors.toList());
            if (spotResult.size() > 0) {
                deadLockConflictPoint.remove(applierId);
            }

            logger.info("vehicle[{}] return point list:{}", applierId, spotResult.stream().map(Spot::getCode).collect(Collectors.toList()));

            return spotResult;
        } catch (Exception e) {
            logger.info("vehicle[{}] applyResource error:{}", applierId, e);
            return new ArrayList<>();
        }
    }

    /**
     * Returns the spot alone, unless it is the last point of the current path and a next path
     * exists. In that case it appends the turning run found by getSpinSpot, which starts with the
     * same spot again.
     */
    private List<Spot> addSpinSpotToList(CarItem car, Spot spot) {
        List<Spot> list = new ArrayList<>();
        list.add(spot);
        List<Spot> currentPath = car.getPathList();
        if (currentPath.get(currentPath.size() - 1).equals(spot) && car.getNextPathList() != null) {
            list.addAll(getSpinSpot(car, car.getNextPathList(), true, spot));
        }
        return list;
    }

    /**
     * Walks forward from spot along path while the current point is a turning point, adding the
     * point after each turn. For next path [C,D,E,F] turning at C and D but not E, the result is
     * [C,D,E]. The walk stops at the path end or after the list passes 10 entries, so at most 11
     * points are returned.
     */
    private List<Spot> getSpinSpot(CarItem car, List<Spot> path, boolean isNextPath, Spot spot) {
        List<Spot> list = new ArrayList<>();
        Spot currentSpot = spot;
        int index = path.indexOf(spot);
        list.add(currentSpot);
        while (index != path.size() - 1) {
            if (list.size() > 10) {
                logger.error("vehicle[{}] apply spot:{} get spin point size1 is too much so break loop", car.getId(), spot.getCode());
                break;
            }
            // The point after a turning point is added even if it turns no further, because the
            // vehicle must also clear the turn there.
            if (getShape(car, path, isNextPath, currentSpot) == 1) {
                currentSpot = path.get(index + 1);
                index = path.indexOf(currentSpot);
                list.add(currentSpot);
                continue;
            }
            break;
        }
        return list;
    }

    /**
     * 车辆等待且没有申请点时，将当前点的转向轮廓恢复为非转向，并使用车身当前角度
     *
     * @param car
     * @param applySpots
     */
    private void recoverVehicleShapeWhenWaiting(CarItem car, List<Spot> applySpots) {
        // Runs only for a waiting vehicle with nothing requested, and then resets the contour at
        // its current spot.
        if (car.isWaiting()) {
            if (applySpots.size() == 0) {
                Spot currentSpot = car.getCurrentSpot();
                resetShape(car, currentSpot);
                logger.info("vehicle[{}]恢复当前点{}轮廓,角度{}", car.getId(), currentSpot.getCode(), car.getTheta());
            }
        }
    }

    /**
     * Changes a turning-shape lock held at the current spot into a straight shape at the vehicle's
     * real theta, editing the shared LockedPoint in place. The spot's map bucket must already
     * exist.
     */
    private void resetShape(CarItem car, Spot currentSpot) {
        if (currentSpot != null) {
            if (allLockedPoints.get(currentSpot.getMapId()).containsKey(currentSpot.getId())) {
                LockedPoint pointShape = allLockedPoints.get(currentSpot.getMapId()).get(currentSpot.getId());
                if (pointShape.getShape() == 1) {
                    pointShape.setShape(0);
                    pointShape.setAngle(car.getTheta());
                }
            }
        }
    }

    /**
     * Copies current spot, scale, waiting flag and theta from one cache snapshot into every
     * registered CarItem. A vehicle without a record keeps its previous values. The method returns
     * false only when reading the records throws.
     */
    private boolean setAllCarsInfo(String robot) {

        try {
            // A single snapshot is used, so all vehicles are updated from the same moment.
            HashMap<String, HotRobotRecord> allRobotRecord = mapCache.getHotRobotRecord();
            for (Map.Entry<String, CarItem> entry : allCars.entrySet()) {
                HotRobotRecord record = allRobotRecord.get(entry.getValue().getId());
                if (record != null) {
                    entry.getValue().setCurrentSpot(record.getCurSpot());
                    entry.getValue().setScale(record.getScale());
                    entry.getValue().setWaiting(record.isWaiting());
                    entry.getValue().setTheta(record.getTheta());
                } else {
                    logger.error("vehicle[{}] set robot info fail", entry.getValue().getId());
                }
            }
            return true;
        } catch (Exception e) {
            logger.error("vehicle[{}] set robot info error:{}", robot, e);
            return false;
        }
    }

    //目标点所在的通道由车辆占用
    private void occupyPassageWay(CarItem car, List<Spot> spotList) {
        // The vehicle's target is the last point of its current path. When a passage way reached
        // through spotList also contains that target, the vehicle records a contour at the target
        // in every passage way that contains the target.
        List<Spot> path = car.getPathList();
        Spot targetSpot = path.get(path.size() - 1);
        List<PassageWay> calPassList = new ArrayList<>();
        for (Spot spot : spotList) {
            List<PassageWay> passageWays = passageWayManager.getPassageWay(spot.getMapId(), spot.getCode());
            if (passageWays != null) {
                for (PassageWay passageWay : passageWays) {
                    if (passageWay != null && !calPassList.contains(passageWay)) {
                        //判断目标点是否在当前的passageWay中
                        if (passageWay.checkSpotIsIn(targetSpot.getCode())) {
                            logger.info("vehicle[{}]目标点{}在通道{}内", car.getId(), targetSpot.getCode(), passageWay.getKey());
                            List<PassageWay> passageWaysIncludePoint = passageWayManager.getPassageWay(targetSpot.getMapId(), targetSpot.getCode());
                            if (passageWaysIncludePoint != null) {
                                LockedPoint lockPoint = new LockedPoint(targetSpot.getMapId(),
                                        targetSpot.getCode(), car.getId(), targetSpot.getId());

                                // The shape and heading at the target are computed along the
                                // current path, with the same rules that applyResource uses for an
                                // end point.
                                int shape = getShape(car, car.getPathList(), false, targetSpot);
                                lockPoint.setLockPointShape(targetSpot.getX(), targetSpot.getY(),
                                        getPointAngleByPath(car, car.getPathList(), targetSpot), shape, car.getScale());
                                for (PassageWay lockedPassageWay : passageWaysIncludePoint) {
                                    // Creates the containers on demand before the add. calPassList
                                    // keeps a passage way from being handled twice in this call.
                                    CreatPassageWayObject(targetSpot.getMapId(), lockedPassageWay);
                                    calPassList.add(lockedPassageWay);
                                    occupyPassageWays.get(targetSpot.getMapId()).get(lockedPassageWay).add(lockPoint);
                                    logger.info("vehicle[{}]占用通道{}目标点{}", car.getId(), lockedPassageWay.getKey(), targetSpot.getCode());
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Lazily creates the per-map container and the per-passage-way set, so later get(...).get(...)
     * chains find a set.
     */
    private void CreatPassageWayObject(Long mapId, PassageWay passageWay) {
        if (occupyPassageWays.get(mapId) == null) {
            ConcurrentHashMap<PassageWay, HashSet<LockedPoint>> passageWayMap = new ConcurrentHashMap<>();
            occupyPassageWays.put(mapId, passageWayMap);
        }

        if (occupyPassageWays.get(mapId).get(passageWay) == null) {
            HashSet<LockedPoint> set = new HashSet<>();
            occupyPassageWays.get(mapId).put(passageWay, set);
        }
    }

    /**
     * Lazily creates the lock table for a map. The checks call allLockedPoints.get(mapId) directly
     * and need it to exist.
     */
    private void creatMapObject(Long mapId) {
        if (allLockedPoints.get(mapId) == null) {
            ConcurrentHashMap<Long, LockedPoint> lockedPointMap = new ConcurrentHashMap<>();
            allLockedPoints.put(mapId, lockedPointMap);
        }
    }

    /**
     * Returns true only when a different vehicle holds the spot. A spot that is free or held by
     * the caller returns false. The map bucket must exist.
     */
    private boolean isThePointLocked(Long mapId, Spot spot, String vehicle) {
        if (allLockedPoints.get(mapId).containsKey(spot.getId())) {
            String occupiedRobot = allLockedPoints.get(mapId).get(spot.getId()).getRobotId();
            if (occupiedRobot.equals(vehicle)) {
                return false;
            }
            //如果本次申报的点被占用，且占用车不是当前车，认为被占用了
            return true;
        }
        return false;
    }

    /**
     * Builds the caller's contour at spot (position, heading, turning shape, scale) and tests it
     * against every other vehicle's lock near the spot. On the first overlap it records the
     * conflict and returns true. Otherwise it stores the contour in lockedPointSet for the commit
     * step.
     */
    private boolean isCollision(CarItem car, Spot spot, HashMap<Long, LockedPoint> lockedPointSet,
                                List<Spot> path, boolean isNextPath) {
        // Only points locked by other vehicles come back, so the caller's own locks never count as
        // collisions.
        List<Spot> needCheckCollisionPoints = getCheckCollisionPoints(car, spot);
        List<String> l = needCheckCollisionPoints.stream().map(Spot::getCode).collect(Collectors.toList());
        logger.info("vehicle[{}] apply point{} nearest locked point list:{}", car.getId(), spot.getCode(), l.toString());

        //判断自己在该点是否转向
        int shape = getShape(car, path, isNextPath, spot);

        // The contour's heading comes from getPointAngleByPath along the same path that decided
        // the shape, so both follow the current or next path together.
        LockedPoint lockPoint = new LockedPoint(spot.getMapId(), spot.getCode(), car.getId(), spot.getId());
        lockPoint.setLockPointShape(spot.getX(), spot.getY(), getPointAngleByPath(car, path, spot), shape, car.getScale());
        for (Spot spotCheck : needCheckCollisionPoints) {

            // Never null here: getCheckCollisionPoints kept only points present in the lock table.
            LockedPoint checkPoint = allLockedPoints.get(spotCheck.getMapId()).get(spotCheck.getId());
            logger.info("vehicle[{}] apply point{} check collision shape:{},direct:{},Scale:{}," +
                            "other robot:{},point:{},shape:{},direct:{}" +
                            "Scale:{}",
                    lockPoint.getRobotId(),
                    lockPoint.getVertexCode(), lockPoint.getShape(), lockPoint.getAngle(), lockPoint.getScale().toString(),
                    checkPoint.getRobotId(),
                    checkPoint.getVertexCode(),
                    checkPoint.getShape(), checkPoint.getAngle(), checkPoint.getScale().toString());
            // The Collision algorithm decides whether the two contours overlap. Any single overlap
            // is enough to refuse the point.
            boolean isCollision = collision.checkCollision(lockPoint, checkPoint);
            if (isCollision) {
                logger.info("vehicle[{}] is collision with robotId:{}", car.getId(), checkPoint.getRobotId());
                String occupiedRobot = checkPoint.getRobotId();
                deadLockConflictPoint.put(car.getId(), new DeadLockConflictPoint(spot.getCode(), occupiedRobot));
                return true;
            }
        }
        lockedPointSet.put(spot.getId(), lockPoint);
        return false;
    }

    /**
     * Computes the heading change alpha at spot, wraps it into [0, π] and reports turning when it
     * is strictly above radiusAngle. For example, an incoming line at 0 rad and an outgoing line
     * at π/2 give 1.5708, which counts as turning when radiusAngle is 0.5.
     */
    private boolean isTurning(CarItem car, List<Spot> path, boolean isNextPath, Spot spot) {
        int index = path.indexOf(spot);
        try {
            double alpha = 0.0d;
            // A single-point path has no line to compare, so it is never a turn.
            if (path.size() == 1) {
                logger.info("vehicle[{}] apply spot{} calculate turning rec for total path size : 1", car.getId(), spot.getCode());
                return false;
            }

            if (index == 0) {
                //路径第一点：非下一段路经时用车身角度与第一条线段的角度差，下一段路经时用当前路径最后一条线段与第一条线段的角度差
                Line firstLine = mapCache.getLineBySpots(path.get(0).getId(), path.get(1).getId());
                // On the current path the first point compares the body theta with the first line.
                // On a next path it compares with the last line of the current path, because the
                // vehicle arrives along that line.
                if (!isNextPath) {
                    alpha = car.getTheta() - getLineAngle(firstLine);
                } else {
                    List<Spot> currentPath = car.getPathList();
                    Line lastLine = mapCache.getLineBySpots(currentPath.get(currentPath.size() - 2).getId(),
                            currentPath.get(currentPath.size() - 1).getId());
                    alpha = getLineAngle(firstLine) - getLineAngle(lastLine);
                }
            } else if (index == path.size() - 1) {

                //路径终点：只有按点角度停靠时，才计算点方向与最后一条线段的角度差
                Line lastLine = mapCache.getLineBySpots(path.get(path.size() - 2).getId(), path.get(path.size() - 1).getId());
                // An end point only counts as turning when the vehicle must stop at the point's
                // own direction: either angleByPoint is true, or it is null and the last line's
                // pointMode is 0.
                if (car.isAngleByPoint() == null) {
                    if (lastLine.getPointMode() != 0) {
                        logger.info("vehicle[{}] apply point:{} is not turning isAngleByPoint:{}", car.getId(), spot.getCode(), car.isAngleByPoint());
                        return false;
                    }
                    alpha = spot.getDir() - getLineAngle(lastLine);
                } else if (car.isAngleByPoint()) {
                    alpha = spot.getDir() - getLineAngle(lastLine);
                } else {
                    logger.info("vehicle[{}] apply point:{} is not turning isAngleByPoint:{}", car.getId(), spot.getCode(), car.isAngleByPoint());
                    return false;
                }
            } else {
                // An interior point compares the incoming and outgoing lines. A spot missing from
                // path gives index -1 and lands here, where path.get(-2) throws.
                Line startLine = mapCache.getLineBySpots(path.get(index - 1).getId(), path.get(index).getId());
                Line endLine = mapCache.getLineBySpots(path.get(index).getId(), path.get(index + 1).getId());
                alpha = getLineAngle(endLine) - getLineAngle(startLine);
            }


            // atan2(sin, cos) wraps any difference into (-π, π]. For example, alpha = 3π/2 becomes
            // -π/2, so the magnitude is π/2 and not 3π/2.
            double result = Math.abs(Math.atan2(Math.sin(alpha), Math.cos(alpha)));

            logger.info("vehicle[{}] apply point:{} direction angle:{} isAngleByPoint:{}", car.getId(),
                    spot.getCode(), result, car.isAngleByPoint());
            return result > collisionStrategyConfig.getRadiusAngle();

        } catch (Exception e) {
            logger.info("vehicle[{}] apply point:{} error:{}", car.getId(), spot.getCode(), e);
            return true;
        }
    }

    /**
     * Returns the line's start-to-end heading in radians. When property2 is "1", π is added to
     * flip the heading. For (0,0)→(1,0) that gives 0, or π when flipped. The value is not wrapped,
     * so callers compare differences through isTurning's normalization.
     */
    private double getLineAngle(Line line) {
        double angle = Math.atan2(line.getEndSpotY() - line.getStartSpotY(), line.getEndSpotX() - line.getStartSpotX());
        if (line.getProperty2().equals("1")) {
            angle += Math.PI;
        }
        return angle;
    }

    /**
     * Chooses the heading the vehicle contour takes at spot. A single-point path uses the body
     * theta. An end point uses the point direction or the last line's heading, by the same
     * angleByPoint and pointMode rule as isTurning. Any other point uses the heading of the line
     * leaving it.
     */
    private double getPointAngleByPath(CarItem car, List<Spot> path, Spot spot) {
        int index = path.indexOf(spot);
        try {
            double angle;
            if (path.size() == 1) {
                angle = car.getTheta();
                logger.info("vehicle[{}] apply spot{} calculate point angle:{} for total path size : 1", car.getId(), angle, spot.getCode());
                return angle;
            }

            // The end-point rule mirrors isTurning, so a point judged turning toward its direction
            // also gets that direction as its heading.
            if (index == path.size() - 1) {
                Line lastLine = mapCache.getLineBySpots(path.get(index - 1).getId(), spot.getId());
                if (car.isAngleByPoint() == null) {
                    if (lastLine.getPointMode() == 0) {
                        angle = spot.getDir();
                    } else {
                        angle = getLineAngle(lastLine);
                    }
                } else if (car.isAngleByPoint()) {
                    angle = spot.getDir();
                } else {
                    angle = getLineAngle(lastLine);
                }
            } else {
                //非最后一点计算角度直接按着离开线段
                Line line = mapCache.getLineBySpots(spot.getId(), path.get(index + 1).getId());
                // An interior point takes the leaving line's heading, so a contour at a turning
                // point faces the new direction.
                angle = getLineAngle(line);
            }
            logger.info("vehicle[{}]apply point:{} point angle:{} isAngleByPoint:{}", car.getId(),
                    spot.getCode(), angle, car.isAngleByPoint());
            return angle;

        } catch (Exception e) {
            // Failures fall back to heading 0.0 instead of throwing, so the contour check still
            // runs.
            logger.info("vehicle[{}]apply point:{} point angle error:{}", car.getId(), spot.getCode(), e);
            return 0.0d;
        }
    }

    //目标点被别的车占用时，判断申请点是否会与该车在进站点的轮廓碰撞
    private boolean canParkAtCrossRoadByTarget(CarItem car, Spot spot, List<Spot> path, boolean isNextPath) {
        // Picks one station whose entry matters. If the current leg ends at the entry point of the
        // next order target's station, that target is used. Otherwise the current target is used
        // when it has a separate entry point. When another vehicle holds that station point, the
        // spot is refused if its contour would overlap a contour placed at the entry point.
        Spot currentTarget = car.getPathList().get(car.getPathList().size() - 1);
        Spot nextOrderTarget = car.getNextOrderTarget();
        // The bucket exists because applyResource called creatMapObject for this spot's map before
        // this check.
        ConcurrentHashMap<Long, LockedPoint> mapLockedPoint = allLockedPoints.get(spot.getMapId());

        String enterPoint = null;
        String robotId = null;
        boolean needCheck = false;
        boolean checkCurrentTask = false;
        if (nextOrderTarget != null) {
            enterPoint = passageWayManager.stationEnterPoint(nextOrderTarget.getMapId(), nextOrderTarget.getCode());
            // In this branch the entry point equals the current target, so the contour below is
            // placed on the current target spot.
            if (enterPoint != null && enterPoint.equals(currentTarget.getCode())) {

                logger.info("vehicle[{}] entry:{} of next target:{} is equal current target:{} ",
                        car.getId(), enterPoint, nextOrderTarget.getCode(), currentTarget.getCode());

                if (mapLockedPoint.containsKey(nextOrderTarget.getId())) {
                    robotId = mapLockedPoint.get(nextOrderTarget.getId()).getRobotId();
                    if (mapLockedPoint.containsKey(nextOrderTarget.getId())
                            && !robotId.equals(car.getId())) {
                        needCheck = true;
                        logger.info("vehicle[{}] next target is locked by robot:{} so need consider enter logic", car.getId(), robotId);
                    }
                }

            } else {
                // Any next target whose entry is absent or differs from the current target falls
                // through to checking the current task's station.
                checkCurrentTask = true;
                logger.info("vehicle[{}] entry:{} of next target:{} is not equal current target:{},so need consider current task target",
                        car.getId(), enterPoint, nextOrderTarget.getCode(), currentTarget.getCode());
            }
        } else {
            checkCurrentTask = true;
            logger.info("vehicle[{}] next target is null so only consider current target:{}", car.getId(), currentTarget.getCode());
        }

        if (checkCurrentTask) {
            enterPoint = passageWayManager.stationEnterPoint(currentTarget.getMapId(), currentTarget.getCode());
            if (enterPoint != null) {
                // A target that is its own entry point is skipped, because no separate entry spot
                // exists to check.
                if (!enterPoint.equals(currentTarget.getCode())) {
                    logger.info("vehicle[{}]current task exist entry:{}", car.getId(), enterPoint);
                    if (mapLockedPoint.containsKey(currentTarget.getId())) {
                        robotId = mapLockedPoint.get(currentTarget.getId()).getRobotId();
                        if (mapLockedPoint.containsKey(currentTarget.getId())
                                && !robotId.equals(car.getId())) {
                            needCheck = true;
                            logger.info("vehicle[{}] current target is locked by robot:{},so need consider entry logic",
                                    car.getId(), robotId);
                        }
                    }
                }
            }
        }

        if (needCheck) {
            // The holder must be registered, because its scale sizes the entry contour. An
            // unregistered holder lets the spot through.
            if (allCars.containsKey(robotId)) {
                Spot crossRoadSpot = mapCache.getSpot(spot.getMapId(), enterPoint);
                if (crossRoadSpot != null) {
                    // Plain Euclidean distance; an entry at (3,4) against a spot at (0,0) gives 5,
                    // which is checked only when 5 is below avoidObstacleRadius.
                    double dis = Math.sqrt(Math.pow(crossRoadSpot.getX() - spot.getX(), 2) + Math.pow(crossRoadSpot.getY() - spot.getY(), 2));
                    if (dis < collisionStrategyConfig.getAvoidObstacleRadius()) {
                        int shape = getShape(car, path, isNextPath, spot);
                        LockedPoint lockTestPoint = new LockedPoint(spot.getMapId(), spot.getCode(), car.getId(), spot.getId());
                        lockTestPoint.setLockPointShape(spot.getX(), spot.getY(), getPointAngleByPath(car, path, spot),
                                shape, car.getScale());

                        LockedPoint lockEndPoint = new LockedPoint(crossRoadSpot.getMapId(), crossRoadSpot.getCode(),
                                robotId, crossRoadSpot.getId());
                        // The holder's contour at the entry is built with shape 1 and heading 0.0,
                        // whatever its real heading is.
                        lockEndPoint.setLockPointShape(crossRoadSpot.getX(), crossRoadSpot.getY(), 0.0, 1, allCars.get(robotId).getScale());

                        if (collision.checkCollision(lockTestPoint, lockEndPoint)) {
                            logger.info("vehicle[{}] calculate entry logic: entry:{} is collision with robot:{}", car.getId(), enterPoint, robotId);
                            // The refusal is recorded against the station holder, so the deadlock
                            // checker sees this vehicle waiting on it.
                            deadLockConflictPoint.put(car.getId(), new DeadLockConflictPoint(spot.getCode(), robotId));
                            return false;
                        }
                    }
                }
            } else {
                logger.info("vehicle[{}] entry logic robot:{} is not exist in traffic", car.getId(), robotId);
            }
        }

        return true;
    }


    /**
     * Maps isTurning to the contour code used by LockedPoint: 1 for turning, 0 for straight.
     */
    private int getShape(CarItem car, List<Spot> path, boolean isNextPath, Spot spot) {
        int shape = 0;
        boolean turning = isTurning(car, path, isNextPath, spot);
        if (turning) {
            shape = 1;
        }
        logger.info("vehicle[{}] apply point:{} shape:{}", car.getId(), spot.getCode(), shape);
        return shape;
    }

    /**
     * For each passage way containing spot that has an occupancy record and has not been evaluated
     * yet, this predicts collisions along the vehicle's run through it. It returns false on the
     * first predicted collision. Passage ways that pass are added to calPassageWays so later
     * points skip them.
     */
    private boolean canEnterPassageWay(CarItem car, Spot spot, List<PassageWay> calPassageWays) {
        List<PassageWay> passageWays = passageWayManager.getPassageWay(spot.getMapId(), spot.getCode());
        if (passageWays != null) {
            for (PassageWay passageWay : passageWays) {
                if (passageWay != null && !calPassageWays.contains(passageWay)) {
                    if (!vehicleIsInPassageWay(car.getId(), spot, passageWay)) {
                        //计算经过通道的路径序列
                        List<Spot> checkCollisionPoints = getPointsThroughPassageWay(passageWay, spot, car);
                        // An empty run means the path does not continue through this passage way
                        // from spot, so there is nothing to predict.
                        if (checkCollisionPoints.size() == 0) {
                            logger.error("vehicle[{}]申请点{}计算经过通道:{}的路径序列失败", car.getId(), spot.getCode(), passageWay.getKey());
                            continue;
                        }
                        logger.info("vehicle[{}]计算经过通道:{}的路径序列:{}",
                                car.getId(), passageWay.getKey(), checkCollisionPoints.toString());

                        boolean CollisionResult = predicateCollision(passageWay, checkCollisionPoints, car, spot, car.getScale());
                        if (CollisionResult) {
                            return false;
                        } else {
                            calPassageWays.add(passageWay);
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns true when the map or the passage way has no occupancy set, and false once any set
     * exists, even an empty one.
     */
    private boolean vehicleIsInPassageWay(String robotId, Spot spot, PassageWay passageWay) {
        if (occupyPassageWays.get(spot.getMapId()) == null) {
            return true;
        }
        if (occupyPassageWays.get(spot.getMapId()).get(passageWay) == null) {
            return true;
        }
        return false;
    }

    /**
     * Collects the contiguous points from spot onward that lie in the passage way. For path
     * [A,B,C,D] and a passage way holding B and C, spot B gives [B,C], while spot A gives an empty
     * list because the scan stops at the first point outside.
     */
    private List<Spot> getPointsThroughPassageWay(PassageWay passageWay, Spot spot, CarItem car) {
        List<Spot> elementsIn = new ArrayList<>();
        List<Spot> path = car.getPathList();

        //从申请点开始，取路径上连续处于通道内的点
        int index = path.indexOf(spot);
        for (int i = index; i < path.size(); i++) {
            if (passageWay.checkSpotIsIn(path.get(i).getCode())) {
                elementsIn.add(path.get(i));
                continue;
            }
            break;
        }
        return elementsIn;
    }

    //预测车辆经过通道的点与通道内别的车已占用的点是否碰撞
    private boolean predicateCollision(PassageWay passageWay, List<Spot> checkCollisionPoints, CarItem car, Spot spot, Scale scale) {
        //分别计算每一点和已经占用了通道里面的点之间的轮廓碰撞
        HashSet<LockedPoint> lockedPointIn = occupyPassageWays.get(spot.getMapId()).get(passageWay);
        // Every point of the run is paired with every lock another vehicle holds in the passage
        // way. Only pairs closer than avoidObstacleRadius get the full contour test.
        for (Spot checkSpot : checkCollisionPoints) {
            for (LockedPoint lockedPoint : lockedPointIn) {
                if (lockedPoint != null && lockedPoint.getVertexCode() != null) {
                    if (!lockedPoint.getRobotId().equals(car.getId())) {
                        //计算两点距离
                        double dis = Math.sqrt(Math.pow((lockedPoint.getCoordinate().getX() - checkSpot.getX()), 2) +
                                Math.pow((lockedPoint.getCoordinate().getY() - checkSpot.getY()), 2));
                        if (dis < collisionStrategyConfig.getAvoidObstacleRadius()) {
                            // Shape and heading are computed along the current path, because the
                            // run itself comes from the current path.
                            int shape = getShape(car, car.getPathList(), false, checkSpot);
                            LockedPoint lockPoint = new LockedPoint(checkSpot.getMapId(), checkSpot.getCode(),
                                    car.getId(), checkSpot.getId());
                            lockPoint.setLockPointShape(checkSpot.getX(), checkSpot.getY(),
                                    getPointAngleByPath(car, car.getPathList(), checkSpot), shape, scale);
                            if (collision.checkCollision(lockPoint, lockedPoint)) {
                                logger.info("vehicle[{}]进通道{}预测碰撞时点{}和点{}发生碰撞",
                                        car.getId(), passageWay.getKey(), lockPoint.getVertexCode(), lockedPoint.getVertexCode());
                                // The conflict is recorded against the applied spot, not the run
                                // point that collided, so deadlock analysis sees the point the
                                // vehicle is waiting for.
                                deadLockConflictPoint.put(car.getId(), new DeadLockConflictPoint(spot.getCode(), lockedPoint.getRobotId()));
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    //判断请求的点是否处于别的车的冲突路径中
    private boolean isInConflictRoute(Spot spot, String robotId, HashMap<String, List<HashSet<Spot>>> routCollisionMap) {

        // A point counts as blocked only when it belongs to a reversed shared segment with some
        // vehicle and that same vehicle holds a lock on any point of the segment. A segment locked
        // by a third vehicle does not count.
        for (Map.Entry<String, List<HashSet<Spot>>> entry : routCollisionMap.entrySet()) {
            String otherVehicle = entry.getKey();
            List<HashSet<Spot>> routList = entry.getValue();
            for (HashSet<Spot> rout : routList) {
                if (rout.contains(spot)) {
                    for (Spot p : rout) {
                        Long mapId = p.getMapId();
                        Long id = p.getId();
                        if (allLockedPoints.get(mapId).containsKey(id)) {
                            LockedPoint pointObject = allLockedPoints.get(mapId).get(id);
                            if (pointObject.getRobotId().equals(otherVehicle)) {
                                logger.info("vehicle[{}] conflict rout is occupied by vehicle:{},rout list:{}", robotId,
                                        pointObject.getRobotId(), rout.stream().map(Spot::getCode).collect(Collectors.toList()).toString());
                                deadLockConflictPoint.put(robotId, new DeadLockConflictPoint(spot.getCode(), otherVehicle));
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    //获得与所有车的冲突路径
    private HashMap<String, List<HashSet<Spot>>> getCollisionRouteByOtherAgv(String vehicle) {

        // Only the applicant's current path is compared; the other side uses each vehicle's
        // getCheckConflictPath. Vehicles with no reversed overlap are left out of the map.
        HashMap<String, List<HashSet<Spot>>> collisionMap = new HashMap<>();
        List<Spot> allPath = allCars.get(vehicle).getPathList();
        for (Map.Entry<String, CarItem> entry : allCars.entrySet()) {
            CarItem otherCar = entry.getValue();

            if (otherCar.getId().equals(vehicle)) {
                continue;
            }

            List<Spot> otherAllPath = otherCar.getCheckConflictPath();
            List<HashSet<Spot>> collisionList = getCollisionRoute(allPath, otherAllPath);
            if (collisionList.size() > 0) {
                collisionMap.put(otherCar.getId(), collisionList);
                collisionList.forEach(set -> logger.info("vehicle[{}]与小车{}有冲突路径序列{}", vehicle, entry.getKey(),
                        set.stream().map(Spot::getCode).collect(Collectors.toList()).toString()));
            }
        }
        return collisionMap;
    }


    //获得自己路径与别的车路径反向重合的路段
    private List<HashSet<Spot>> getCollisionRoute(List<Spot> routeApply, List<Spot> routeChecking) {

        // Finds runs where routeApply read forward matches routeChecking read backward, meaning
        // both vehicles use the same points in opposite directions. A run is reported once it
        // reaches 2 points, and longer runs grow the same set. For routeApply [A,B,C,D] and
        // routeChecking [X,C,B,Y], B matches at index 2 and C at index 1, so the result is
        // [{B,C}]. Same-direction overlaps are never reported.
        List<HashSet<Spot>> collisionRouteList = new ArrayList<>();
        int equalNum = 0;
        int lastNumber = 0;
        int checkingIndex = routeChecking.size() - 1;
        for (int applyIndex = 0; applyIndex < routeApply.size(); applyIndex++) {
            for (; checkingIndex >= 0; checkingIndex--) {
                Long applyPoint = routeApply.get(applyIndex).getId();
                Long checkPoint = routeChecking.get(checkingIndex).getId();
                // Inside a run, the next apply point must match the very next point going
                // backward. A mismatch ends the run, and applyIndex-- retries the same apply point
                // as the possible start of a new run.
                if (equalNum > 0) {
                    if (applyPoint.equals(checkPoint)) {
                        equalNum++;
                    } else {
                        lastNumber = 0;
                        equalNum = 0;
                        applyIndex--;
                        continue;
                    }
                } else if (applyPoint.equals(checkPoint)) {
                    equalNum++;
                } else {
                    continue;
                }
                break;
            }

            // When equalNum did not grow, no match was found for this apply point, so the run
            // state resets.
            if (lastNumber != equalNum) {
                lastNumber = equalNum;
                checkingIndex--;
            } else {
                equalNum = 0;
                lastNumber = 0;
            }

            // With no run in progress, the next search starts again from the end of routeChecking.
            if (equalNum == 0) {
                checkingIndex = routeChecking.size() - 1;
            } else if (equalNum == 2) {
                HashSet<Spot> collisionRouteSet = new HashSet<>();
                // At the second match the previous apply point is the run's first point, so both
                // are put in the new set.
                collisionRouteSet.add(routeApply.get(applyIndex - 1));
                collisionRouteSet.add(routeApply.get(applyIndex));
                collisionRouteList.add(collisionRouteSet);
            } else if (equalNum > 2) {
                collisionRouteList.get(collisionRouteList.size() - 1).add(routeApply.get(applyIndex));
            }
        }
        return collisionRouteList;
    }


    /**
     * Returns a one-element list holding spot.
     */
    private List<Spot> ruleByCrossRoads(Spot spot) {
        List<Spot> resultPoints = new ArrayList<>();
        resultPoints.add(spot);
        return resultPoints;
    }

    @Override
    public boolean preApplyResource(String applierId, Spot spot) {

        return false;
    }

    /**
     * 释放车辆已经过的点和不在剩余路径上的点
     *
     * @param applierId 申请资源者id
     * @param spot      车辆当前点
     */
    @Override
    public synchronized void releaseResource(String applierId, Spot spot) {
        // The vehicle's path is split at spot. It releases every lock it holds that is not on the
        // unrun part, plus locks on passed points of the current path, except those in the leading
        // locked part of the next path. For path [A,B,C,D], locks {A,B,C,E} and spot C, the unrun
        // part is [C,D], so E, A and B are released and C stays.
        try {
            logger.info("vehicle[{}] releaseResource currentSpot{}", applierId, spot.toString());
            if (!allCars.containsKey(applierId)) {
                logger.debug("vehicle[{}] not exist in traffic", applierId);
                return;
            }
            CarItem car = allCars.get(applierId);
            //获取小车占用的点
            List<Spot> robotLockedPoints = getLockedPointByRobotId(applierId);
            logger.info("vehicle[{}] occupied point:{} in memory", applierId, robotLockedPoints.stream().map(Spot::getCode).collect(Collectors.toList()));

            // A copy, because the next path is appended below and the car's own path list must
            // stay unchanged.
            List<Spot> pathList = new ArrayList<>(car.getPathList());
            List<Spot> pathNextList = car.getNextPathList();
            List<Spot> LockedPointsOfNextRoad = new ArrayList<>();

            if (pathNextList != null) {
                // The next path is appended from its second point on, so the point joining the two
                // paths appears once.
                pathList.addAll(pathNextList.subList(1, pathNextList.size()));
                // The leading points of the next path that this vehicle still holds are protected
                // from being released as passed, even when they also appear earlier in the current
                // path.
                for (Spot value : pathNextList) {
                    if (!robotLockedPoints.contains(value)) break;
                    LockedPointsOfNextRoad.add(value);
                    logger.info("vehicle[{}] put point:{} in LockedPointsOfNextRoad", applierId, value.getCode());
                }
            }
            List<Spot> releasePointIdList = new ArrayList<>();
            // spot must be on the combined path. Otherwise indexOf gives -1, subList throws and
            // the catch releases nothing.
            List<Spot> unRunRoad = pathList.subList(pathList.indexOf(spot), pathList.size());
            for (Spot l : robotLockedPoints) {
                //不在未运行的路径点中的占用点可以释放
                if (!unRunRoad.contains(l)) {
                    releasePointIdList.add(l);
                    logger.info("vehicle[{}] put point:{} in releasePointIdList because not in path", applierId, l.getCode());
                }
            }

            // A point can land in releasePointIdList twice. The second removal finds no lock and
            // only logs.
            List<Spot> needReleaseCurrentRoad = pathList.subList(0, pathList.indexOf(spot));

            for (Spot s : needReleaseCurrentRoad) {
                if (robotLockedPoints.contains(s) && !LockedPointsOfNextRoad.contains(s)) {
                    releasePointIdList.add(s);
                    logger.info("vehicle[{}] put point:{} in releasePointIdList because passed", applierId, s.getCode());
                }
            }

            logger.info("vehicle[{}] need release point list:{}", applierId,
                    releasePointIdList.stream().map(Spot::getCode).collect(Collectors.toList()));

            // Each id is looked up in every map bucket, and only a lock held by this vehicle is
            // removed. Buckets without the id just log, so one release can log several misses.
            for (Spot s : releasePointIdList) {
                for (Map.Entry<Long, ConcurrentHashMap<Long, LockedPoint>> entryMap : allLockedPoints.entrySet()) {
                    if (entryMap.getValue().containsKey(s.getId())) {
                        LockedPoint lockedPoint = entryMap.getValue().get(s.getId());
                        if (lockedPoint.getRobotId().equals(applierId)) {
                            entryMap.getValue().remove(s.getId());
                            logger.info("vehicle[{}] release point name {}", applierId, s.getCode());
                        } else {
                            logger.info("vehicle[{}] release point name {} fail because it's occupied by other robot{}",
                                    applierId, s.getCode(), entryMap.getValue().get(s.getId()).getRobotId());
                        }
                    } else {
                        logger.info("vehicle[{}] release point name:{} fail because it's not occupied", applierId, s.getCode());
                    }
                }
            }

        } catch (Exception e) {
            logger.info("vehicle[{}] releaseResource error:{}", applierId, e);
        }
    }

    /**
     * Removes this robot's passage-way contours except the one at vertex id, in every map.
     */
    private void releasePassageWayByPoint(String robotId, Long id) {
        occupyPassageWays.forEach((map, passageWayMap) -> {
            for (Map.Entry<PassageWay, HashSet<LockedPoint>> entry : passageWayMap.entrySet()) {
                HashSet<LockedPoint> lockPointList = entry.getValue();
                if (lockPointList.removeIf(next -> next.getRobotId().equals(robotId) && next.getVertexId() != id)) {
                    logger.info("vehicle[{}]释放通道{}", robotId, entry.getKey());
                }
            }
        });
    }

    //返回与车辆id相关的所有占用点信息
    private List<Spot> getLockedPointByRobotId(String robotId) {
        // Scans every map's lock table and turns each lock this robot holds back into a Spot
        // through the map cache.
        List<Spot> lockedSpots = new ArrayList<>();
        for (Map.Entry<Long, ConcurrentHashMap<Long, LockedPoint>> entryMap : allLockedPoints.entrySet()) {
            ConcurrentHashMap<Long, LockedPoint> lockedPoints = entryMap.getValue();
            for (Map.Entry<Long, LockedPoint> entry : lockedPoints.entrySet()) {
                if (entry.getValue().getRobotId().equals(robotId)) {
                    lockedSpots.add(mapCache.getSpot(entryMap.getKey(), entry.getKey()));
                }
            }
        }
        return lockedSpots;
    }


    /**
     * Same result as getOccupiedAllResource: every lock held, on every map.
     */
    @Override
    public List<Spot> getOccupiedResource(String applierId) {
        return getOccupiedAllResource(applierId);
    }

    @Override
    public List<Spot> getOccupiedAllResource(String applierId) {
        return getLockedPointByRobotId(applierId);
    }

    /**
     * 释放设备所有资源
     *
     * @param ownerId 设备id
     */
    @Override
    public synchronized void releaseAllResource(String ownerId) {
        // Removes every lock held by ownerId on every map, then its passage-way contours. Removing
        // while iterating is allowed because ConcurrentHashMap iterators are weakly consistent.
        // The CarItem and its conflict record stay registered.
        try {
            logger.info("vehicle[{}] releaseAllResource", ownerId);
            for (Map.Entry<Long, ConcurrentHashMap<Long, LockedPoint>> entryMap : allLockedPoints.entrySet()) {
                ConcurrentHashMap<Long, LockedPoint> lockedPoints = entryMap.getValue();
                for (Map.Entry<Long, LockedPoint> entry : lockedPoints.entrySet()) {
                    if (entry.getValue().getRobotId().equals(ownerId)) {
                        lockedPoints.remove(entry.getKey());
                        logger.info("vehicle[{}] release point id:{},name{}", ownerId, entry.getKey(), entry.getValue().getVertexCode());
                    }
                }
            }
            releaseAllPassageWayByRobot(ownerId);
        } catch (Exception e) {
            logger.info("vehicle[{}] releaseAllResource error：{}", ownerId, e);
        }
    }

    /**
     * Drops every contour this robot holds in any passage way. The sets stay in place even when
     * they become empty.
     */
    private void releaseAllPassageWayByRobot(String robotId) {
        occupyPassageWays.forEach((map, passageWayMap) -> {
            for (Map.Entry<PassageWay, HashSet<LockedPoint>> entry : passageWayMap.entrySet()) {
                HashSet<LockedPoint> lockPointList = entry.getValue();
                if (lockPointList.removeIf(next -> next.getRobotId().equals(robotId))) {
                    logger.info("vehicle[{}]释放通道{}", robotId, entry.getKey());
                }
            }
        });
    }

    /**
     * 释放设备所有资源除了当前占用的资源
     *
     * @param ownerId
     * @param currentOne
     */
    @Override
    public void releaseAllResourceBesidesCurrentOne(String ownerId, Spot currentOne) {
        // Delegates with a single kept spot. Used by redispatch to keep the new path's starting
        // point.
        releaseAllResourceBesidesSpecified(ownerId, currentOne);
    }

    /**
     * 释放设备所有资源除了指定点占用的资源
     *
     * @param ownerId
     * @param specifiedSpots
     */
    @Override
    public synchronized void releaseAllResourceBesidesSpecified(String ownerId, Spot... specifiedSpots) {
        // Keeps only this owner's locks whose spot id is in specifiedSpots and removes the rest on
        // every map. Ids are matched without regard to map. Passage-way contours are not touched.
        try {
            logger.info("vehicle[{}] releaseAllResourceBesidesSpecified {}", ownerId, Arrays.toString(specifiedSpots));
            List<Long> ids = Arrays.stream(specifiedSpots).map(Spot::getId).collect(Collectors.toList());

            for (Map.Entry<Long, ConcurrentHashMap<Long, LockedPoint>> entryMap : allLockedPoints.entrySet()) {

                ConcurrentHashMap<Long, LockedPoint> lockedPoints = entryMap.getValue();
                for (Map.Entry<Long, LockedPoint> entry : lockedPoints.entrySet()) {
                    if (entry.getValue().getRobotId().equals(ownerId) && !ids.contains(entry.getKey())) {
                        lockedPoints.remove(entry.getKey());
                        logger.info("vehicle[{}] release point:{}", ownerId, entry.getValue().getVertexCode());
                    }
                }
            }
        } catch (Exception e) {
            logger.info("vehicle[{}] releaseAllResourceBesidesSpecified error：{}", ownerId, e);
        }
    }

    @Override
    public Long findOccupiedVehicleIdBySpot(Spot spot) {
        for (Map.Entry<Long, ConcurrentHashMap<Long, LockedPoint>> entryMap : allLockedPoints.entrySet()) {

            ConcurrentHashMap<Long, LockedPoint> lockedPoints = entryMap.getValue();
            for (Map.Entry<Long, LockedPoint> entry : lockedPoints.entrySet()) {
                if (entry.getKey() == spot.getId()) {
                    // Robot ids are stored as strings, so this expects a numeric id. A non-numeric
                    // one makes Long.valueOf throw out of this method.
                    return Long.valueOf(entry.getValue().getRobotId());
                }
            }
        }
        return null;
    }

    /**
     * 获取设备真实可释放的点信息
     *
     * @param applyId     设备id
     * @param currentSpot 当前点位信息
     * @return 当前点位信息
     */
    @Override
    public Spot getRealReleaseSpot(String applyId, Spot currentSpot) {
        // Returns the given spot unchanged.
        return currentSpot;
    }

    @Override
    public boolean updateSpotMap(String json) {
        return false;
    }

    @Override
    public synchronized boolean updateMapCycle(Long domainId, Long mapId) {
        logger.info("update map begin....");
        passageWayManager.clearPassageCache(mapId);
        // Both caches are cleared before removeSpotNotInMap runs, and that method's getSpot
        // lookups decide which locks survive.
        mapCache.clearMapCache(mapId);
        //把不属于新地图中的已占用点作废掉
        removeSpotNotInMap(mapId);
        logger.info("update map end....");
        return true;
    }

    /**
     * Only the bucket for mapId is scanned. A lock is dropped when the map cache no longer returns
     * a spot for its id.
     */
    private void removeSpotNotInMap(Long mapId) {
        for (Map.Entry<Long, ConcurrentHashMap<Long, LockedPoint>> entryMap : allLockedPoints.entrySet()) {
            if (entryMap.getKey().equals(mapId)) {
                for (Map.Entry<Long, LockedPoint> entry : entryMap.getValue().entrySet()) {
                    Spot spot = mapCache.getSpot(entryMap.getKey(), entry.getKey());
                    if (spot == null) {
                        entryMap.getValue().remove(entry.getKey());
                        logger.info("release spot:{} not in new map", entry.getValue().getVertexCode());
                    }
                }
            }
        }
    }


    /**
     * 死锁检测，冻结需要避让的车辆交通并返回避让点
     *
     * @return
     */
    @Override
    public synchronized List<Pair<Long, Spot>> tryAcquireAvoidPoints() {

        // The checker returns (robot id, avoid point) pairs. Each listed robot is frozen, so
        // applyResource refuses it until freezeTraffic(id, false) is called. A null result freezes
        // nothing and is passed back as is.
        List<Pair<Long, Spot>> bestPair = deadLockChecker.checkDeadLock();
        if (bestPair != null) {
            for (Pair<Long, Spot> pair : bestPair) {
                Long robotId = pair.getKey();
                freezeTraffic(robotId, true);
            }
        }
        logger.warn("死锁api层返回结果：{}", bestPair);
        return bestPair;
    }


    /**
     * Decides whether sending a vehicle along an avoid path would conflict, where true means
     * conflict. It returns true for an occupied rest target, any charging target, or a contour
     * overlap with a deadlocked vehicle or with one whose recorded blocker is deadlocked. Unknown
     * vehicles, null paths and paths of one point return false, while exceptions return true.
     */
    boolean checkCollisionToAvoidPoint(List<String> deadRobots, Pair<String, List<Spot>> pathOfAvoidPoint) {
        try {
            logger.info("vehicle[{}] checkCollisionToAvoidPoint vehicle list:{},path list:{}", pathOfAvoidPoint.getKey(),
                    deadRobots.toString(), pathOfAvoidPoint.getValue().stream().map(Spot::getCode).collect(Collectors.toList()));
            String vehicle = pathOfAvoidPoint.getKey();
            if (!allCars.containsKey(vehicle)) {
                logger.info("vehicle[{}] not in traffic", vehicle);
                return false;
            }

            CarItem car = allCars.get(vehicle);
            if (pathOfAvoidPoint.getValue() == null) {
                logger.info("vehicle[{}] avoid path is null", vehicle);
                return false;
            }

            List<Spot> path = pathOfAvoidPoint.getValue();
            if (path.size() <= 1) {
                logger.info("vehicle[{}] avoid path size is 1", vehicle);
                return false;
            }

            //避让目标点为被别的车占用的休息点或者充电点时，直接视为冲突
            Spot spotTarget = path.get(path.size() - 1);

            // A rest point counts only when another vehicle holds it, but a charging target always
            // counts as a conflict.
            if (spotTarget.getType() == SpotType.SPOT_TYPE_RESTING) {
                if (isThePointLocked(spotTarget.getMapId(), spotTarget, vehicle)) {
                    logger.info("vehicle[{}] avoid point:{} is rest station", vehicle, spotTarget.getCode());
                    return true;
                }
            } else {
                if (spotTarget.getType() == SpotType.SPOT_TYPE_CHARGING) {
                    logger.info("vehicle[{}] avoid point:{} is charge station", vehicle, spotTarget.getCode());
                    return true;
                }
            }

            // A simulated CarItem on the avoid path supplies shapes and headings. angleByPoint
            // false makes the end point follow its last line instead of the point direction.
            CarItem simCar = new CarItem(vehicle, path);

            simCar.setCurrentSpot(car.getCurrentSpot());
            simCar.setScale(car.getScale());
            simCar.setTheta(car.getTheta());
            simCar.setAngleByPoint(false);
            for (Spot spot : path) {
                // getCheckCollisionPoints uses only the vehicle id, which the real car and simCar
                // share.
                List<Spot> needCheckCollisionPoints = getCheckCollisionPoints(car, spot);
                List<String> l = needCheckCollisionPoints.stream().map(Spot::getCode).collect(Collectors.toList());
                logger.info("vehicle[{}] avoid point:{} nearest locked point list:{}", car.getId(), spot.getCode(), l.toString());

                //判断自己在该点是否转向
                int shape = getShape(simCar, simCar.getPathList(), false, spot);

                // The contour is only tested and never locked, so this check leaves the lock table
                // unchanged.
                LockedPoint lockPoint = new LockedPoint(spot.getMapId(), spot.getCode(), simCar.getId(), spot.getId());
                lockPoint.setLockPointShape(spot.getX(), spot.getY(), getPointAngleByPath(simCar, simCar.getPathList(), spot), shape, simCar.getScale());
                for (Spot spotCheck : needCheckCollisionPoints) {
                    LockedPoint checkPoint = allLockedPoints.get(spotCheck.getMapId()).get(spotCheck.getId());
                    boolean isCollision = collision.checkCollision(lockPoint, checkPoint);
                    if (isCollision) {
                        boolean isBreak = false;
                        String occupiedRobot = checkPoint.getRobotId();
                        // Collisions with vehicles outside the deadlock set are ignored unless
                        // that vehicle's recorded blocker is in the set. Only this one step of
                        // waiting is followed.
                        if (deadRobots.contains(occupiedRobot)) {
                            isBreak = true;
                        } else {
                            if (deadLockConflictPoint.containsKey(occupiedRobot)) {
                                DeadLockConflictPoint conflictPoint = deadLockConflictPoint.get(occupiedRobot);
                                if (deadRobots.contains(conflictPoint.getOccupiedRobotId())) {
                                    isBreak = true;
                                }
                            }
                        }

                        if (isBreak) {
                            logger.info("vehicle[{}] avoid apply point:{} is collision with robotId:{}",
                                    car.getId(), spot.getCode(), checkPoint.getRobotId());
                            return true;
                        }
                    }
                }
            }
            return false;
        } catch (Exception e) {
            logger.error("vehicle[{}] checkCollisionToAvoidPoint  error:{}", pathOfAvoidPoint.getKey(), e);
            return true;
        }
    }

    /**
     * Searches neighbours within twice avoidObstacleRadius, so a radius of 1.5 searches 3.0, and
     * keeps only spots locked by another vehicle.
     */
    private List<Spot> getCheckCollisionPoints(CarItem car, Spot spot) {
        List<Spot> nearSpots = mapCache.nearestSpots(spot.getMapId(), spot.getId(),
                collisionStrategyConfig.getAvoidObstacleRadius() * 2);
        return nearSpots.stream().filter(s -> isThePointLocked(s.getMapId(), s, car.getId())).collect(Collectors.toList());
    }

    @Override
    public synchronized boolean freezeTraffic(Long vehicleId, boolean isFreeze) {
        if (vehicleId == null) {
            for (Map.Entry<String, CarItem> entry : allCars.entrySet()) {
                if (entry.getValue() != null) {
                    entry.getValue().setFreezeTraffic(isFreeze);
                    logger.info("vehicle[{}] freeze traffic:{}", entry.getKey(), isFreeze);
                }
            }
        } else {
            String vehicle = String.valueOf(vehicleId);
            if (vehicle != null && allCars.containsKey(vehicle)) {
                CarItem car = allCars.get(vehicle);
                car.setFreezeTraffic(isFreeze);
                logger.info("vehicle[{}] freeze traffic:{}", vehicle, isFreeze);
            }
        }
        return true;
    }

    /**
     * Returns the live map itself, so changes made by the caller affect later checks here.
     */
    ConcurrentHashMap<String, DeadLockConflictPoint> getDeadLockConflictPoint() {
        return deadLockConflictPoint;
    }

    /**
     * Returns the live registry, which the caller can read or change directly.
     */
    ConcurrentHashMap<String, CarItem> getAllCars() {
        return allCars;
    }

    /**
     * Only forwards the new vehicle dimensions to the map cache.
     */
    @Override
    public synchronized void setVehicleScale(Double front, Double back, Double left, Double right) {
        logger.info("set vehicle scale front:{},back:{},left:{},right:{}", front, back, left, right);
        mapCache.reSetVehicleScale(front, back, left, right);
    }

    /**
     * Only forwards the new shelf dimensions to the map cache.
     */
    @Override
    public synchronized void setShelfScale(Double front, Double back, Double left, Double right) {
        logger.info("set shelf scale front:{},back:{},left:{},right:{}", front, back, left, right);
        mapCache.reSetShelfScale(front, back, left, right);
    }

    @Override
    public List<Line> checkExceptionLines(Long vehicle, List<Spot> path, List<Long> exceptionVehicles) {
        return new ArrayList<Line>();
    }

    @Override
    public List<Long> checkAllVehicleExceptionLines(List<Long> exceptionVehicles) {
        return new ArrayList<Long>();
    }
}

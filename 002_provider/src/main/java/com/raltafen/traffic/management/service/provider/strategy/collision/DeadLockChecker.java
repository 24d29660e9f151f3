/*
 * Finds deadlocks among vehicles whose status is TRAFFIC_REQUIRE and picks one vehicle per
 * deadlock to move to an avoid spot. checkDeadLock builds a wait-for graph from each vehicle's
 * deadlock conflict point and finds simple cycles with Tarjan's algorithm. For each cycle,
 * findAvoidPoints runs a breadth-first search over the map graph from every member's current spot,
 * and findBestAvoidPair keeps the candidate with the lowest cost to that vehicle's order target.
 * Two instance maps carry memory between calls: which vehicles already moved in a deadlock, and
 * which avoid spots each has tried. findBestAvoidPair may call checkDeadLock again after clearing
 * one of these maps.
 */
package com.raltafen.traffic.management.service.provider.strategy.collision;

import com.alibaba.fastjson.JSONObject;
import com.raltafen.map.info.enums.SpotType;
import com.raltafen.map.info.model.Spot;
import com.raltafen.traffic.management.model.Pair;
import com.raltafen.traffic.management.service.provider.strategy.collision.algorithm.AlgGraph;
import com.raltafen.traffic.management.service.provider.strategy.collision.model.CarItem;
import com.raltafen.traffic.management.service.provider.strategy.collision.model.DeadLockConflictPoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.jgrapht.alg.cycle.TarjanSimpleCycles;
import org.jgrapht.graph.DefaultDirectedWeightedGraph;
import org.jgrapht.graph.DefaultWeightedEdge;
import org.jgrapht.graph.SimpleDirectedGraph;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * Both record maps live on the instance and checkDeadLock reads and rewrites them, so the result
 * of one call depends on what earlier calls on the same instance recorded.
 */
public class DeadLockChecker {

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Supplies per-map routing graphs, path finding and spot-to-spot cost; inside checkDeadLock a
     * local variable named graph hides this field.
     */
    @Resource
    private AlgGraph graph;

    @Resource
    private CollisionResourceManager collisionResourceManager;

    @Resource
    private CollisionCache collisionCache;

    //死锁记录。key为飞行器序号，value为该死锁的飞行器环。该记录用于避免当次死锁过程中同一飞行器(或环内所有车辆)多次变道。
    private HashMap<String, List<String>> deadLockRecord = new HashMap<>();

    //已被飞行器尝试过占用的变道点记录:key为飞行器序号，value为已经被占用过变道点。该记录作用同上，避免飞行器重复变道。
    private HashMap<String, List<String>> hasSolvedAvoidPoints = new HashMap<>();

    /**
     * 检测是否死锁，并为每个死锁环选出一台变道车辆及其变道点
     *
     * @return 变道车辆序号与变道点集合，无死锁或无可用变道点时为null
     */
    List<Pair<Long/*robotId*/, Spot>> checkDeadLock() {
        // Only used to log how long the whole detection took.
        long startTime = System.currentTimeMillis();
        log.warn("死锁检测方法触发。");
        // 只对交管飞行器（等待状态）检测是否死锁
        List<JSONObject> waitingAmrs = collisionCache.getActiveVehicles().stream()
                .filter(o -> {
                    // A vehicle with no parseable status is dropped here rather than failing later
                    // on equals.
                    if (null == o || null == collisionCache.parseRobotStatus(o)) {
                        return false;
                    }
                    return collisionCache.parseRobotStatus(o).equals("TRAFFIC_REQUIRE");
                })
                .collect(Collectors.toList());

        // With a threshold of 1, only an empty waiting list takes this branch: zero waiting
        // vehicles means no deadlock can persist, so both records are wiped and null is returned.
        int minCycleSize = 1;
        if (waitingAmrs.size() < minCycleSize) {
            deadLockRecord.clear();
            hasSolvedAvoidPoints.clear();
            return null;
        }

        //创建有向图, 顶点为飞行器序号
        SimpleDirectedGraph<String, DefaultWeightedEdge> graph = new SimpleDirectedGraph<>(DefaultWeightedEdge.class);

        // 根据等待中的飞行器构建图
        waitingAmrs.forEach(amr -> {
            String robotId = collisionCache.parseRobotId(amr);

            // Each vehicle has at most one conflict point, so each waiting vehicle contributes at
            // most one outgoing edge; cycles in such a graph cannot share vertices.
            DeadLockConflictPoint conflictPoint = collisionResourceManager.getDeadLockConflictPoint().getOrDefault(robotId, null);

            // 没有冲突点，则不参与运算
            if (null == conflictPoint) {
                log.warn("amr[{}]死锁检测没找到变道冲突点.", robotId);
                return;
            }

            // An edge is added only when the occupying vehicle is itself waiting, so the graph
            // holds wait-for relations among waiting vehicles only.
            String conflictRobotId = conflictPoint.getOccupiedRobotId();
            // 判断冲突点车辆是否处于等待状态，如果不是，则不参与死锁检测
            boolean isWaiting = "TRAFFIC_REQUIRE".equals(collisionCache.parseRobotStatus(conflictRobotId));

            if (!isWaiting) {
                log.warn("amr[{}]当前非交管状态,不参与死锁检测.", conflictRobotId);
                return;
            }

            // 如果冲突amr不存在，则不参与死锁检测
            if (StringUtils.isEmpty(conflictRobotId)) {
                log.warn("amr[{}]死锁检测没找到死锁冲突点.", robotId);
                return;
            }

            // 将车辆作为顶点加入图
            if (!robotId.equals(conflictRobotId)) { //  loops not allowed
                log.warn("构成环图的amr:{}", robotId);
                // addVertex ignores a vertex already present, so a vehicle seen both as waiter and
                // as occupier is stored once.
                graph.addVertex(robotId);
                graph.addVertex(conflictRobotId);

                log.warn("添加边:{}(当前点：{}) --> {}(当前点：{})",
                        robotId, collisionCache.parseRobotLocation(amr), conflictRobotId,
                        collisionCache.parseRobotLocation(collisionCache.getRobotJson(conflictRobotId)));
                graph.addEdge(robotId, conflictRobotId);
            } else {
                log.error(" loops not allowed,添加边:{} --> {}", robotId, conflictRobotId);
            }
        });
        // 检测环
        TarjanSimpleCycles<String, DefaultWeightedEdge> simpleCycles = new TarjanSimpleCycles<>(graph);
        // Each cycle is a list of vehicle ids; for example A→B and B→A yield one cycle holding A
        // and B.
        List<List<String>> cycles = simpleCycles.findSimpleCycles();
        // 未检测到死锁clearSolvedLock方法会清理已解锁数据。
        if (cycles.size() == 0) {
            log.warn("未检测到死锁.");
            // Only when no cycle remains are older records checked for release, so records of a
            // deadlock that still exists are kept.
            clearSolvedLock();
            return null;
        }

        log.warn("检测到死锁amr:{}", cycles.toString());

        List<Pair<Long, Spot>> avoidPoints = new ArrayList<>();

        cycles.forEach(list -> {
            // 找到该环对应所有的amr
            List<JSONObject> deadAmrs = new ArrayList<>(list.size());
            // Status is read again per member; members no longer waiting are left out of deadAmrs,
            // while the full id list is still passed on as the cycle.
            for (String robotId : list) {
                // 【注】判断是否仍然处于等待交管
                String robotStatus = collisionCache.parseRobotStatus(robotId);
                if (null != robotStatus) {
                    if (robotStatus.equals("TRAFFIC_REQUIRE")) {
                        deadAmrs.add(collisionCache.getRobotJson(robotId));
                    }
                }
            }
            // 为环内所有amr找变道点
            HashMap<String, Pair<Long, String>> avoidPairs = findAvoidPoints(deadAmrs, list);
            log.warn("find avoid points:{}", avoidPairs);
            // A cycle for which no member has a usable avoid spot yields null and contributes
            // nothing to the result.
            Pair<Long, Spot> bestAvoidPair = findBestAvoidPair(avoidPairs, list);
            if (null == bestAvoidPair) {
                return;
            }
            avoidPoints.add(bestAvoidPair);
        });

        log.warn("检测死锁耗时：{}", System.currentTimeMillis() - startTime);
        log.warn("返回解锁信息：{}", avoidPoints);
        // An empty result is reported as null, the same as "no deadlock".
        return (avoidPoints.size() == 0) ? null : avoidPoints;
    }

    /**
     * @param avoidPairs avoidPoint
     * @param cycle      cycle
     * @return 变道车辆序号与变道点
     */
    private Pair<Long, Spot> findBestAvoidPair(HashMap<String, Pair<Long, String>> avoidPairs, List<String> cycle) {

        // 选择变道点到任务目标点成本最低的车辆
        double minCost = Double.MAX_VALUE;
        // Stays null when every member's search returned no avoid spot.
        Pair<Long, Spot> bestPair = null;
        for (Map.Entry<String, Pair<Long, String>> entry : avoidPairs.entrySet()) {
            String robotId = entry.getKey();
            Pair<Long, String> spotPair = entry.getValue();
            // findAvoidPoints stores members without a spot as a pair with a null value, so those
            // are skipped here.
            if (null == spotPair || null == spotPair.getValue()) {
                continue;
            }
            Long mapId = spotPair.getKey();
            String avoidSpotCode = spotPair.getValue();
            String orderTarget = collisionResourceManager.getAllCars().get(robotId).getOrderTarget();
            log.warn("robot[{}] task target:{}", robotId, orderTarget);

            // The strict comparison keeps the first of equal-cost candidates, in the HashMap's
            // iteration order.
            double cost = graph.costOfTwoSpot(mapId, avoidSpotCode, orderTarget);
            // 选择成本最低的地方
            if (cost < minCost) {
                minCost = cost;
                // Robot ids are assumed to be numeric strings here.
                bestPair = new Pair<>(Long.parseLong(robotId), collisionCache.getSpot(mapId, avoidSpotCode));
            }
        }

        if (null != bestPair) {
            Long findBestRobotId = bestPair.getKey();
            // The cheapest vehicle already moved during this deadlock, so another member of the
            // cycle is preferred.
            if (deadLockRecord.containsKey(findBestRobotId.toString())) {
                // 如果该车辆已经在之前的环中寻找过变道点，则选择本次环中未寻找过变道点的车辆
                List<String> tempCycle = new ArrayList<>(cycle);
                // Example: cycle [1,2,3] with 1 already recorded leaves [2,3]; 2 is recorded and
                // returned if it has a spot, else 3 is tried, each being recorded even without a
                // spot.
                tempCycle.removeAll(deadLockRecord.keySet());
                if (tempCycle.size() != 0) {
                    for (String robotId : tempCycle) {
                        deadLockRecord.put(robotId, cycle);
                        Pair<Long, String> newAvoidPair = avoidPairs.get(robotId);
                        String newAvoidPoint = null == newAvoidPair ? null : newAvoidPair.getValue();
                        if (null != newAvoidPoint) {
                            Long mapId = newAvoidPair.getKey();
                            //return 新点
                            return new Pair<>(Long.parseLong(robotId), collisionCache.getSpot(mapId, newAvoidPoint));
                        }
                    }
                }
                // 否则, 所有车辆都在之前执行过变道操作了
                log.error("已改派所有环内车辆。。。。。");
                // 记录环内各车辆已尝试过的变道点
                avoidPairs.forEach((robot, pair) -> {
                    if (null == pair) {
                        return;
                    }
                    if (hasSolvedAvoidPoints.containsKey(robot)) {
                        hasSolvedAvoidPoints.get(robot).add(pair.getValue());
                    } else {
                        List<String> solvedPoint = new ArrayList<>();
                        solvedPoint.add(pair.getValue());
                        hasSolvedAvoidPoints.put(robot, solvedPoint);
                    }
                });
                //清空deadLockRecord死锁记录，重新遍历死锁；
                deadLockRecord.clear();
                List<Pair<Long, Spot>> pairs = checkDeadLock();
                if (null == pairs) {
                    return null;
                }
                // Only a pick belonging to this same cycle is taken from the new round, and it is
                // recorded against this cycle.
                for (Pair<Long, Spot> p : pairs) {
                    log.warn("遍历新一轮返回值：{};cycles = {}", p != null ? p.getKey() : null, cycle);
                    if (null == p) {
                        continue;
                    }
                    if (cycle.contains(p.getKey().toString())) {
                        deadLockRecord.put(p.getKey().toString(), cycle);
                        return p;
                    }
                }
                return null;
            }
            // First move of this vehicle in this deadlock; the record prevents choosing it again
            // next round.
            deadLockRecord.put(findBestRobotId.toString(), cycle);
        }
        return bestPair;
    }

    /**
     * 为死锁环内各飞行器寻找变道点
     *
     * @return { robotId : (mapId, 变道点) }
     */
    private HashMap<String, Pair<Long, String>> findAvoidPoints(List<JSONObject> deadAmrs, List<String> cycle) {
        // 【记录】所有车辆变道点
        HashMap<String, Pair<Long, String>> allAmrAvoidPoints = new HashMap<>(deadAmrs.size());
        // 环内车辆是否多于两台
        boolean isMoreRingSize = deadAmrs.size() > 2;
        // 为每台飞行器找变道点
        deadAmrs.forEach(robotJson -> {
            String robotId = collisionCache.parseRobotId(robotJson);
            Long mapId = collisionCache.parseRobotMapId(robotJson);
            String currentLocation = collisionCache.parseRobotLocation(robotJson);
            // 存储该飞行器可走到的邻近点：这是一个队列，用于广度优先搜索对应的变道点
            Queue<String> vertexChildren = new LinkedList<String>();

            // outgoingEdgesOf requires the current location to be a vertex of this map's graph.
            DefaultDirectedWeightedGraph<String, DefaultWeightedEdge> g = graph.getAlgorithmGraph(mapId);
            // 获取该点邻近点
            Set<DefaultWeightedEdge> outgoingEdges = g.outgoingEdgesOf(currentLocation);
            for (DefaultWeightedEdge edge : outgoingEdges) {
                // The search starts from the direct successors; the start spot itself is not
                // queued or marked visited.
                vertexChildren.add(g.getEdgeTarget(edge));
            }
            // 已访问顶点，防止重复遍历
            HashSet<String> visitedVertex = new HashSet<>();

            // otherAmrRoads, other amr exclude robot it self
            Collection<List<String>> otherAmrRoads = otherAmrRoads(deadAmrs, robotId); // other robots' unfinished roads
            List<String> othersPoint = otherAmrCurrentPoints(deadAmrs, robotId);       // other robot current position

            // The id list of the cycle is passed as the first argument, while the JSON list is
            // only used to derive other vehicles' roads and positions.
            String avoidPoint = findAvoidPointOfAmr(
                    cycle, otherAmrRoads, robotJson, isMoreRingSize, vertexChildren,
                    visitedVertex, othersPoint, hasSolvedAvoidPoints);
            //allAmrAvoidPoints of each car
            allAmrAvoidPoints.put(robotId, new Pair<>(mapId, avoidPoint));
        });

        return allAmrAvoidPoints;
    }

    /**
     * 寻找单台具体飞行器的变道点
     *
     * @return 变道点，未找到时为null
     */
    private String findAvoidPointOfAmr(List<String> deadAmrs,
                                       Collection<List<String>> otherAmrRoads,
                                       JSONObject amrJson,
                                       boolean isMoreRingSize,
                                       Queue<String> vertexChildren,
                                       HashSet<String> visitedVertices,
                                       List<String> otherAmrCurrentPoints,
                                       HashMap<String, List<String>> solvedAvoidPoint) {
        // An exhausted queue ends the search with no avoid spot.
        if (vertexChildren == null || vertexChildren.size() == 0) {
            return null;
        }
        Long mapId = collisionCache.parseRobotMapId(amrJson);
        String robotId = collisionCache.parseRobotId(amrJson);
        // This vehicle's remaining road is rebuilt on every step of the recursion.
        List<String> amrRoad = collisionResourceManager.getAllCars().get(robotId).getUnFinishRoad().stream().map(Spot::getCode).collect(Collectors.toList());     // this robot's path
        String currentPoint = collisionCache.parseRobotLocation(amrJson);            // this robot's current position
        // 从队列中取出元素
        String vertexCode = vertexChildren.poll();
        if (null == vertexCode) {
            log.warn("robot[{}] return avoid point:{}", robotId, null);
            return null;
        }
        // Each dequeued spot costs one recursion level, including skipped duplicates, so stack
        // depth grows with the number of spots examined.
        if (visitedVertices.contains(vertexCode)) {
            return findAvoidPointOfAmr(deadAmrs, otherAmrRoads, amrJson,
                    isMoreRingSize,
                    vertexChildren,
                    visitedVertices,
                    otherAmrCurrentPoints, hasSolvedAvoidPoints); // 已访问过，继续取下一个
        }
        visitedVertices.add(vertexCode);
        // 该点是否在当前车辆的后续路径上
        boolean isTargetInPath = amrRoad.contains(vertexCode);
        // 该点是否在其他车辆的后续路径上
        boolean isTargetInOtherPath = false;
        // 该点是否为其他车辆当前点
        boolean isInOthersCurrentPoint = otherAmrCurrentPoints.contains(vertexCode);
        // 该点是否为停靠点类型
        boolean isDockingType = collisionCache.getSpot(mapId, vertexCode).getType() == SpotType.SPOT_TYPE_DOCKING;
        // 该点是否为当前车辆所在点
        boolean isCurrentPoint = currentPoint.equals(vertexCode);

        for (List<String> road : otherAmrRoads) {
            isTargetInOtherPath = road.contains(vertexCode);
            if (isTargetInOtherPath) {
                break;
            }
        }
        // 该点是否为普通区类型
        boolean isNormalType = collisionCache.getSpot(mapId, vertexCode).getType() == SpotType.SPOT_TYPE_NORMAL;
        // 该点是否为死锁冲突点中的锁定点
        boolean isConflict = collisionResourceManager.getDeadLockConflictPoint().values().stream()
                .map(DeadLockConflictPoint::getLockedPoint)
                .collect(Collectors.toList())
                .contains(vertexCode);
        // 候选点位：找到当前点到此候选点的路径，且判断此路径是否会发生碰撞，碰撞了返回true。
        boolean isCollision = collisionResourceManager.checkCollisionToAvoidPoint(
                deadAmrs,
                new Pair<>(robotId, graph.findPathOfTwoSpot(mapId, currentPoint, vertexCode))
        );
        // 该点是否已被该车辆尝试过
        boolean hasSolvedRobot = solvedAvoidPoint.containsKey(robotId) && solvedAvoidPoint.get(robotId).contains(vertexCode);

        // 该点是否为当前任务目标点
        boolean isCurrentTarget = collisionResourceManager.getAllCars().get(robotId).getOrderTarget().equals(vertexCode);

        // The non-short-circuit | changes nothing here because every flag has already been
        // computed.
        boolean mustContinueCondition = isDockingType |
                isInOthersCurrentPoint |
                isCollision |
                isCurrentPoint |
                isConflict |
                hasSolvedRobot |
                isCurrentTarget |
                isNormalType;

        // 是否继续搜索
        boolean continueSearch = mustContinueCondition;
        // A spot passing all hard checks is still rejected if it lies on this vehicle's own road
        // (cycle of more than two) or on another member's road (cycle of two or fewer). Example:
        // in a two-vehicle cycle, a spot on the partner's remaining road is passed over.
        if (!continueSearch) {
            continueSearch = isMoreRingSize ? isTargetInPath : isTargetInOtherPath;
        }

        // 是否添加到下层变道点队列
        boolean continueAddVertex = continueSearch && !isInOthersCurrentPoint && !isDockingType && !isCollision && !isCurrentPoint;
        log.warn("robotId:{}(遍历：{}), --isMoreRingSize:{}, isTargetInPath:{},isTargetInOtherPath:{},isInOthersCurrentPoint:{},isCollision:{},isCurrentPoint:{},isDockingType:{},hasSolvedRobot:{},isConflict:{},continueSearch:{},continueAddVertex:{}",
                robotId, vertexCode, isMoreRingSize, isTargetInPath, isTargetInOtherPath, isInOthersCurrentPoint, isCollision, isCurrentPoint, isDockingType, hasSolvedRobot, isConflict,
                continueSearch, continueAddVertex);

        DefaultDirectedWeightedGraph<String, DefaultWeightedEdge> g = graph.getAlgorithmGraph(mapId);
        Set<DefaultWeightedEdge> outgoingEdges = g.outgoingEdgesOf(vertexCode);
        if (continueAddVertex) {
            // 将该点的邻近点加入队列
            for (DefaultWeightedEdge edge : outgoingEdges) {
                vertexChildren.add(g.getEdgeTarget(edge));
            }
        } else if (!continueSearch) {
            log.warn("robot[{}] return avoid point:{}", robotId, vertexCode);
            // The first spot, in breadth-first order, that passes every check is the answer.
            return vertexCode;
        }
        // Neither returned nor expanded, so the next queued spot is tried.
        return findAvoidPointOfAmr(deadAmrs, otherAmrRoads, amrJson,
                isMoreRingSize, vertexChildren, visitedVertices, otherAmrCurrentPoints, hasSolvedAvoidPoints);
    }

    private Collection<List<String>> otherAmrRoads(List<JSONObject> allRobotJson, String robotId) {
        // Keyed by robot id, so a vehicle appearing twice in the list yields one road.
        HashMap<String, List<String>> amrRoads = new HashMap<>(allRobotJson.size());
        allRobotJson.stream()
                .filter(robotJson -> !collisionCache.parseRobotId(robotJson).equals(robotId))
                .forEach(robotJson -> {
                    String otherRobot = collisionCache.parseRobotId(robotJson);
                    List<String> amrRoad = collisionResourceManager.getAllCars().get(otherRobot).getUnFinishRoad().stream()
                            .map(Spot::getCode).collect(Collectors.toList());
                    amrRoads.put(otherRobot, amrRoad);
                });
        return amrRoads.values();
    }

    /**
     * 其他车辆当前所点坐标集合
     *
     * @param amrJsonList    robots
     * @param excludeRobotId exclude robot
     * @return list of spot.code
     */
    private List<String> otherAmrCurrentPoints(List<JSONObject> amrJsonList, String excludeRobotId) {
        // Positions of every other listed vehicle; duplicates are kept, which does not affect the
        // contains checks that use this list.
        return amrJsonList.stream()
                .filter(amrJson -> !collisionCache.parseRobotId(amrJson).equals(excludeRobotId))
                .map(amrJson -> collisionCache.parseRobotLocation(amrJson))
                .collect(Collectors.toList());

    }

    /**
     * 判断死锁环是否解锁
     */
    private void clearSolvedLock() {
        // deadLockRecord holds one entry per moved vehicle, each holding its cycle, so one
        // deadlock may be checked once per moved member.
        Iterator<Map.Entry<String, List<String>>> iterator = deadLockRecord.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<String>> next = iterator.next();
            // A copy is iterated, so the record's own list is not touched while counting.
            List<String> recordCycle = new ArrayList<>(next.getValue());
            // 环内已处于非交管状态的飞行器数量
            int solvedRobotSize = 0;

            for (String s : recordCycle) {
                // A vehicle with unknown status is not counted as released.
                if (null != collisionCache.parseRobotStatus(s) &&
                        !collisionCache.parseRobotStatus(s).equals("TRAFFIC_REQUIRE")) {
                    log.warn("死锁环【{}】中计数非交管{}", recordCycle, s);
                    solvedRobotSize++;
                }
            }
            log.warn("死锁环数量：{}", solvedRobotSize);
            // Two members leaving traffic-wait count as release; for example, in cycle [1,2,3]
            // with 1 and 2 moving, the tried spots of 1, 2 and 3 are dropped together with this
            // entry.
            if (solvedRobotSize >= 2) {
                // 清空该环对环内所有车辆的变道点记录
                next.getValue().forEach((rs) -> {
                    hasSolvedAvoidPoints.remove(rs);
                });
                // 移除该死锁记录
                iterator.remove();
            }
        }
    }
}

/*
 * Finds directed cycles in the node graph and builds Cycle objects from them, each widened by the
 * nodes it reaches over two-way links, for judging where cars may block each other. findCycle runs
 * a bounded depth-first search over the graph set by setTopo and stores each new cycle as an
 * Orders entry. genRootCycle turns those entries into root cycles through the shared Topo.topoMap
 * and merges pairs that share two-way nodes. The calls must run in the order setTopo, findCycle,
 * genRootCycle; after that, findMayBlockedCycles and findDynamicBackCycle fit the root cycles to
 * the current cars and add virtual cycles.
 */
package com.raltafen.traffic.management.service.provider.strategy.circle.scheInfo;

import com.google.common.collect.Lists;
import com.raltafen.map.info.enums.SpotType;
import com.raltafen.traffic.management.service.provider.strategy.circle.scheInfo.entity.CarRoute;
import com.raltafen.traffic.management.service.provider.strategy.circle.scheInfo.entity.CarRouteCollection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 暂时只考虑简单cycle 和 同软沿着节点扩散形成的双向swell cycle
 */
public class Preprocess {


    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Cycles found by findCycle, each holding its node ids in walk order and a map id. findCycle
     * rebuilds this list on each call; newdfs reads it to drop repeated cycles, and genRootCycle
     * reads it to build root cycles.
     */
    private List<Orders> orders;
    /**
     * Root cycles of all maps. This stays null until genRootCycle first runs, so
     * clearCycleByMapId, findMayBlockedCycles and createVirtualCycle need that call first. Later
     * genRootCycle calls append to the list rather than replace it.
     */
    public List<Cycle> cyclesWithEndNodeRoot;
    /**
     * Only findCycle and newdfs read this graph; the other methods read the static Topo.topoMap,
     * so both must hold the nodes.
     */
    private Map<Long, Node> topo;

    public void setTopo(Map<Long, Node> topo) {
        this.topo = topo;
    }

    public void clearCycleByMapId(Long mapId) {
        cyclesWithEndNodeRoot.removeIf(e -> e.getMapId().equals(mapId));
    }

    /**
     * 在初始时只需执行一遍
     */
    void genRootCycle() {

        // This local list shadows the field until the end of the method, where it is either stored
        // in the field or appended to it.
        List<Cycle> cyclesWithEndNodeRoot = new ArrayList<>();
        for (Orders orders : this.orders) {
            // nodes keeps the cycle's own node set. nodesGenDouble grows below into the cycle plus
            // every node joined to it by two-way edges.
            Cycle cycle = new Cycle(orders.mapId, new HashSet<>(orders.orders));
            for (Long p : cycle.nodes) {
                // A node already taken in by an earlier node's two-way component would yield the
                // same component again, so it is skipped.
                if (cycle.nodesGenDouble.contains(p)) {
                    continue;
                }
                Set<Long> doubleRoute = new HashSet<>();
                findCoverMap(p, doubleRoute);
                // An empty set means the node has no two-way neighbour, so it is added alone. A
                // non-empty set already contains p, because findCoverMap reaches p back from its
                // two-way neighbour.
                if (doubleRoute.isEmpty()) {
                    cycle.nodesGenDouble.add(p);
                } else {
                    cycle.nodesGenDouble.addAll(doubleRoute);
                }
            }
            cyclesWithEndNodeRoot.add(cycle);
        }
        for (Cycle cycle : cyclesWithEndNodeRoot) {
            List<String> collect = Topo.topoMap.values()
                    .stream()
                    .filter(e -> cycle.nodes.contains(e.id))
                    .map(e -> e.name)
                    .collect(Collectors.toList());
            logger.info(String.valueOf(collect));
        }

        // 相交的双向点在某个环中既有来向又有去向的非路线点时，合并这两个环
        logger.info("cyclesWithEndNode.size() before merge:  " + cyclesWithEndNodeRoot.size());
        // cycles1 keeps the unmerged cycles. cycles2 also starts with them and collects the
        // merges, so after the two are joined and deduplicated the result holds the originals plus
        // every merge.
        List<Cycle> cycles1 = new ArrayList<>(cyclesWithEndNodeRoot);
        List<Cycle> cycles2 = new ArrayList<>(cyclesWithEndNodeRoot);

        // cycle1 is removed from this copy before the inner loop, so each unordered pair is
        // compared once and no cycle is compared with itself.
        List<Cycle> copyList2 = new ArrayList<>(cyclesWithEndNodeRoot);
        for (Cycle cycle1 : cyclesWithEndNodeRoot) {
            copyList2.remove(cycle1);
            for (Cycle cycle2 : copyList2) {
                Set<Long> intersectId = Collections.getIntersect(cycle1.nodes, cycle2.nodes);

                // Only shared nodes that have a two-way link to another shared node count as merge
                // points.
                Set<Long> intersectDoubleLine = Topo.getIntersectDoubleLine(intersectId);

                for (Long aLong : intersectDoubleLine) {
                    Node node = Topo.topoMap.get(aLong);

                    // These are cycle1's nodes that are neither merge points nor route spots;
                    // docker2 is built the same way for cycle2.
                    Set<Long> docker1 = Topo.topoMap.values().stream()
                            .filter(e -> cycle1.nodes.contains(e.id))
                            .filter(e -> !(intersectDoubleLine.contains(e.id) || e.spotType.equals(SpotType.SPOT_TYPE_ROUTE)))
                            .map(Node::getId)
                            .collect(Collectors.toSet());

                    Set<Long> docker2 = Topo.topoMap.values().stream()
                            .filter(e -> cycle2.nodes.contains(e.id))
                            .filter(e -> !(intersectDoubleLine.contains(e.id) || e.spotType.equals(SpotType.SPOT_TYPE_ROUTE)))
                            .map(Node::getId)
                            .collect(Collectors.toSet());


                    // A merge point qualifies when it has both an outgoing and an incoming
                    // neighbour among one cycle's docker nodes. One pair may be merged once per
                    // qualifying node, and Collections.distinct below removes the repeats.
                    if (
                            (Collections.getIntersect(new HashSet<>(node.connectNodes), docker1).size() > 0 &&
                                    Collections.getIntersect(new HashSet<>(node.fromNodes), docker1).size() > 0)
                                    ||
                                    (Collections.getIntersect(new HashSet<>(node.connectNodes), docker2).size() > 0 &&
                                            Collections.getIntersect(new HashSet<>(node.fromNodes), docker2).size() > 0)) {

                        Cycle merge = Cycle.merge(cycle1, cycle2);
                        cycles2.add(merge);

                    }
                }
            }
        }
        cycles2 = Collections.distinct(cycles2);

        cycles1.addAll(cycles2);
        cyclesWithEndNodeRoot = Collections.distinct(cycles1);

        logger.info("cyclesWithEndNode.size() after merge:  " + cyclesWithEndNodeRoot.size());

        // On the first run the field takes the new list. On later runs the new cycles are
        // appended, so cycles already held for other maps stay.
        if (this.cyclesWithEndNodeRoot == null) {
            this.cyclesWithEndNodeRoot = cyclesWithEndNodeRoot;
        } else {
            this.cyclesWithEndNodeRoot.addAll(cyclesWithEndNodeRoot);
        }

    }


    /**
     * Builds the cycle list for one scheduling round. Each root cycle is cleared and filled again
     * with every car's reachable paths and index. Then a virtual cycle is added for each car whose
     * last node lies outside every root cycle's swell but has two-way neighbours. Virtual cycles
     * come first in the returned list and root cycles after; the root cycles are the field's own
     * objects, so their per-car data changes on each call.
     */
    List<Cycle> findMayBlockedCycles(List<Car> cars) {

        cyclesWithEndNodeRoot.forEach(cycle -> {
            cycle.clearPropertiesBesideNodes();
            cars.forEach(cycle::initReachablePaths);
            cars.forEach(cycle::initIndex);
        });

        List<Cycle> cyclesWithEndNodeVirtual = new ArrayList<>();

        for (Car c : cars) {
            // Each car's nodeList must be non-empty, because its last entry is the node the
            // virtual cycle is built around.
            Long p = c.nodeList.get(c.nodeList.size() - 1);
            //虚拟环
            Cycle virtualCycle = createVirtualCycle(p);
            if (virtualCycle != null) {
                cars.forEach(virtualCycle::initReachablePaths);
                cars.forEach(virtualCycle::initIndex);
                cyclesWithEndNodeVirtual.add(virtualCycle);
            }
        }
        cyclesWithEndNodeVirtual.addAll(cyclesWithEndNodeRoot);

        return cyclesWithEndNodeVirtual;
    }

    /**
     * Works on a copy of the list, but the Cycle objects in it are shared. stayExpand keeps an
     * occupied node from being expanded twice across cars, and contains relies on Cycle equality
     * to skip a virtual cycle that is already present.
     */
    public List<Cycle> findDynamicBackCycle(List<Cycle> cyclesWithEndNode, List<Car> cars) {
        List<Cycle> cycles = new ArrayList<>(cyclesWithEndNode);
        Set<Long> stayExpand = new HashSet<>();

        // 生成当换车去休整车位时在获取的扩散点
        for (Car car : cars) {
            if (car.isBackRest) {
                for (Long occupy : car.occupyList) {

                    if (!stayExpand.contains(occupy)) {
                        Cycle virtualCycle = createVirtualCycle(occupy);
                        stayExpand.add(occupy);
                        if (virtualCycle != null && !cycles.contains(virtualCycle)) {
                            cars.forEach(virtualCycle::initReachablePaths);
                            cars.forEach(virtualCycle::initIndex);
                            cycles.add(virtualCycle);

                        }
                    }
                }
            }
        }

        // This is a fresh list, because inFindDynamicBackCycle uses it up by removing cars from
        // it.
        List<Car> goToRestSpotCar = cars.stream().filter(e -> e.isBackRest).collect(Collectors.toList());
        inFindDynamicBackCycle(cycles, goToRestSpotCar);

        return cycles;

    }

    /**
     * Handles one rest-bound car per recursion level until the list is empty, so the depth equals
     * the number of such cars. A cycle whose swell holds k of the car's occupied nodes is replaced
     * by k clones, one per node, and the next car works on this larger list, so the counts
     * multiply from car to car.
     */
    private void inFindDynamicBackCycle(List<Cycle> cycles, List<Car> goToRestSpotCar) {
        if (goToRestSpotCar.size() > 0) {
            List<Cycle> temp = new ArrayList<>();
            Set<Cycle> delete = new HashSet<>();

            Car car = goToRestSpotCar.get(0);
            goToRestSpotCar.remove(0);

            for (Cycle cycle : cycles) {
                //判断的是扩散出的点
                for (int i = 0; i < car.occupyList.size(); i++) {
                    Long occupy = car.occupyList.get(i);
                    // Each occupied node gets its own clone, which keeps the variants apart from
                    // each other and from the original.
                    Cycle clone = cycle.clone();
                    if (clone.nodesGenDouble.contains(occupy)) {
                        clone.reachablePaths.
                                put(car, findReachablePathsWithNode(occupy, clone.nodesGenDouble));
                        //当前下标计算方式
                        clone.endIndexes.put(car, (car.curNodeIndex - car.occupyList.size() + 1) + i);
                        temp.add(clone);
                        delete.add(cycle);
                    }
                }
            }
            if (!temp.isEmpty()) {
                // Originals are dropped only when at least one clone was made; removeIf removes
                // every entry equal to a matched cycle.
                delete.forEach(e -> cycles.removeIf(e::equals));
                cycles.addAll(temp);
            }

            inFindDynamicBackCycle(cycles, goToRestSpotCar);
        }


    }

    /**
     * 当前点是否在存在的环节点中
     * 不存在则构建虚拟 环
     */
    private Cycle createVirtualCycle(Long nodeId) {

        // Returns null when the node already lies in some root cycle's swell or has no two-way
        // neighbour. Otherwise the node's two-way component serves as both the node set and the
        // swell of the new cycle.
        boolean isExist = false;
        for (Cycle cycle : cyclesWithEndNodeRoot) {
            if (cycle.nodesGenDouble.contains(nodeId)) {
                isExist = true;
                break;
            }

        }

        if (!isExist) {
            Set<Long> doubleRoute = new HashSet<>();

            findCoverMap(nodeId, doubleRoute);
            if (!doubleRoute.isEmpty()) {
                // findCoverMap returns a non-empty set only for a node present in Topo.topoMap, so
                // this lookup finds the node.
                Long mapId = Topo.topoMap.get(nodeId).mapId;

                return new Cycle(mapId, doubleRoute, doubleRoute);
            }
        }
        return null;
    }


    /**
     * 在环的双向点集合中寻找从 applyNode 出发可以到达的路径
     *
     * @param cyDoubleNodes 环的双向点集合
     * @return 每条路径都以 applyNode 开头；applyNode 不在集合中时返回空集合
     */
    public static CarRouteCollection findReachablePathsWithNode(Long applyNode, Set<Long> cyDoubleNodes) {

        if (!cyDoubleNodes.contains(applyNode)) {
            return new CarRouteCollection();
        }

        // This is a layered breadth-first walk. arrivedNodes keeps any node from being reached
        // twice, nodesWithB holds one frontier layer per step, and ways maps each current path end
        // to its path from applyNode.
        List<Long> arrivedNodes = new ArrayList<>();
        List<CarRoute> nodesWithB = new ArrayList<>();

        CarRoute startRoute = new CarRoute();
        startRoute.add(applyNode);
        arrivedNodes.add(applyNode);
        nodesWithB.add(startRoute);

        Map<Long, CarRoute> ways = new HashMap<>();
        ways.put(applyNode, startRoute);

        // The walk takes at most as many layers as the set has nodes, and it stops early once
        // every node of the set has been reached.
        for (int k = 1; k <= cyDoubleNodes.size(); k++) {
            CarRoute nextNodes = new CarRoute();
            for (Long fromId : nodesWithB.get(k - 1)) {
                Node n = Topo.topoMap.get(fromId);
                boolean extended = false;
                for (int i = 0; i < n.connectNodes.size(); i++) {
                    CarRoute wayToThis = new CarRoute(ways.get(fromId));
                    Long cand = n.connectNodes.get(i);

                    //如果可以到达 并且没有到达过这个节点 则放入 到达节点集合中
                    // 下次从这个点开始  向环点集合 中 查找
                    if (cyDoubleNodes.contains(cand) && !arrivedNodes.contains(cand)) {

                        arrivedNodes.add(cand);
                        nextNodes.add(cand);
                        wayToThis.add(cand);
                        ways.put(cand, wayToThis);
                        extended = true;
                    }
                }
                // A node's path is dropped once any neighbour extends it, so only leaf paths
                // remain. For the two-way chain A-B-C starting at A, layer 1 gives [A,B], layer 2
                // gives [A,B,C], and that single path is the result. A start with no neighbour in
                // the set yields just [A].
                if (extended) {
                    ways.remove(fromId);
                }

            }
            nodesWithB.add(nextNodes);
            boolean flag = false;
            for (Long nodeId : cyDoubleNodes) {
                if (!arrivedNodes.contains(nodeId)) {
                    flag = true;
                    break;
                }
            }
            if (!flag) {
                break;
            }

        }
        return new CarRouteCollection(ways.values());
    }


    /**
     * 计算车当前结束位置节点 所能到达的所有可能性路径
     */
    static CarRouteCollection findReachablePaths(Car c, Set<Long> cyDoubleNodes) {

        // nodeListRemainLogic must be non-empty, because the paths start from its last node.
        Long end = c.nodeListRemainLogic.get(c.nodeListRemainLogic.size() - 1);

        return findReachablePathsWithNode(end, cyDoubleNodes);
    }


    /**
     * Extends the walk in order from x. A step back to the first node, on a walk of at least three
     * nodes, records a cycle unless an existing entry contains all its nodes; this skips
     * rotations, reversals and cycles whose node set lies inside one found earlier. The stored
     * list does not repeat the first node. Walks longer than Conf.CYCLE_NODE_MAX_NUM are cut off.
     */
    private void newdfs(long x, List<Long> order) {//order就是记录路径信息的
        if (order.size() > Conf.CYCLE_NODE_MAX_NUM) return;//剪枝
        Node n = topo.get(x);
        for (int i = 0; i < n.connectNodes.size(); i++) {//遍历x指向的所有的点，尝试所有的选择。

            long to = n.connectNodes.get(i);//x可以走向的点。

            List<Long> newOrder = new ArrayList<>(order);
            // The Long is unboxed to compare with the primitive to, so the ids are compared by
            // value.
            if (order.get(0) == to) {
                if (order.size() > 2) {//判断此时路径长度
                    boolean flag = true;

                    for (Orders orders : this.orders) {
                        if (orders.isContain(order)) {
                            flag = false;
                        }
                    }
                    if (flag) {
                        this.orders.add(new Orders(n.mapId, newOrder));//将该次递归的列表保存起来
                    }
                }
            } else {
                // 该边已在路径中时不再继续
                List<Long> list = Lists.newArrayList(x, to);
                if (!Collections.isInclude(order, list)) {
                    newOrder.add(to);
                    newdfs(to, newOrder);
                }
            }
        }
    }


    /**
     * 寻找存在双向连接的点集合
     * 有环的取结果的相反方向即可得到全部环
     *
     * @param id     当前点Id
     * @param result 收集到的双向连接点
     */
    private void findCoverMap(Long id, Set<Long> result) {
        // Walks mutual edges only: a neighbour is taken when it also lists id as a connection. The
        // result holds the whole two-way component reached, including the start once a neighbour
        // leads back to it. The contains check ends the recursion on revisits, and an unknown id
        // adds nothing.
        Node node = Topo.topoMap.get(id);
        if (node == null) {
            return;
        }
        for (int i = 0; i < node.connectNodes.size(); i++) {
            long id1 = node.connectNodes.get(i);
            Node node1 = Topo.topoMap.get(id1);
            if (node1 != null && node1.connectNodes != null && node1.connectNodes.contains(id) && !result.contains(node1.id)) {
                result.add(node1.id);
                findCoverMap(node1.id, result);
            }
        }

    }


    /**
     * Each pass of the while loop starts newdfs from one not-yet-started node and then breaks out
     * of the for loop, so visitedNodes grows by one per pass. Only start nodes are marked visited,
     * so every node is tried as a start, and newdfs drops the cycles already found.
     */
    public void findCycle() {
        orders = new ArrayList<>();

        List<Long> visitedNodes = new ArrayList<>();
        while (visitedNodes.size() < topo.size()) {
            for (Node nd : topo.values()) {
                if (!visitedNodes.contains(nd.id)) {
                    List<Long> orderNew = new ArrayList<>();
                    long startNode = nd.id;
                    visitedNodes.add(nd.id);
                    orderNew.add(startNode);
                    newdfs(startNode, orderNew);
                    break;
                }
            }
        }

    }


    /**
     * One found cycle, holding the map id of the node that closed the walk and its node ids in
     * walk order.
     */
    static class Orders {
        private Long mapId;
        private List<Long> orders;

        public Orders(Long mapId, List<Long> orders) {
            this.mapId = mapId;
            this.orders = orders;
        }

        public Long getMapId() {
            return mapId;
        }

        public void setMapId(Long mapId) {
            this.mapId = mapId;
        }

        public List<Long> getOrders() {
            return orders;
        }

        /**
         * Returns true when every id in list appears in this cycle, whatever their order or
         * repetition.
         */
        public boolean isContain(List<Long> list) {
            return orders.containsAll(list);
        }
    }
}

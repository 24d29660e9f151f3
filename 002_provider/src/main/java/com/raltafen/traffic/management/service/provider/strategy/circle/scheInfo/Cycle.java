/*
 * Represents a set of node ids on one map (nodes, plus the separate nodesGenDouble set) together
 * with the cars whose routes pass through it. initIndex decides whether a car belongs and records
 * where its route enters and leaves the set. initReachablePaths stores paths from Preprocess for
 * such cars. clearPropertiesBesideNodes resets this per-car state so the node sets can be reused.
 * Equality and hashing use only the two node sets and mapId, so car data never affects membership
 * in sets or maps.
 */
package com.raltafen.traffic.management.service.provider.strategy.circle.scheInfo;

import com.raltafen.traffic.management.service.provider.strategy.circle.scheInfo.entity.CarRouteCollection;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class Cycle implements Cloneable {
    Set<Long> nodes;
    Set<Car> cars;
    Map<Car, Integer> startIndexes;
    Map<Car, Integer> endIndexes;
    Set<Long> nodesGenDouble;
    Map<Car, CarRouteCollection> reachablePaths;
    private Long mapId;

    /**
     * Leaves every collection null, so a caller such as clone must fill the fields before use.
     */
    public Cycle(Long mapId) {
        this.mapId = mapId;
    }

    public Long getMapId() {
        return mapId;
    }

    public Cycle(Long mapId, Set<Long> nodes) {
        cars = new HashSet<>();
        this.nodes = nodes;
        startIndexes = new HashMap<>();
        endIndexes = new HashMap<>();
        reachablePaths = new HashMap<>();
        nodesGenDouble = new HashSet<>();
        this.mapId = mapId;
    }

    public Cycle(Long mapId, Set<Long> nodes, Set<Long> nodesGenDouble) {
        cars = new HashSet<>();
        this.nodes = nodes;
        startIndexes = new HashMap<>();
        endIndexes = new HashMap<>();
        reachablePaths = new HashMap<>();
        this.nodesGenDouble = nodesGenDouble;
        this.mapId=mapId;
    }

    public void clearPropertiesBesideNodes() {
        cars.clear();
        startIndexes.clear();
        endIndexes.clear();
        reachablePaths.clear();

    }

    /**
     * Stores paths only when the car's remaining logical route is non-empty and its last node lies
     * in nodesGenDouble; otherwise any earlier entry for the car stays.
     */
    public void initReachablePaths(Car car) {
        if (car.nodeListRemainLogic.size() > 0&&
                nodesGenDouble.contains(car.nodeListRemainLogic.get(car.nodeListRemainLogic.size() - 1))) {
            reachablePaths.put(car, Preprocess.findReachablePaths(car, nodesGenDouble));
        }
    }

    /**
     * Same check, but on expandId instead of the route's last node, with the paths taken from that
     * node.
     */
    public void initReachablePaths(Car car, Long expandId) {
        if (car.nodeListRemainLogic.size() > 0&&
                nodesGenDouble.contains(expandId)) {
            reachablePaths.put(car, Preprocess.findReachablePathsWithNode(expandId, nodesGenDouble));
        }
    }

    /**
     * Scans the full nodeList, counting hits in nodesGenDouble and keeping the first and last hit
     * positions. For example, route [10,11,12,13] with set {11,13} gives num 2, start 1 and end 3.
     * A car with fewer than two hits is still added in two cases: when its route ends in the set,
     * with start and end both at the last index, or when isBackRest is set with exactly one hit.
     */
    public void initIndex(Car c) {
        int num = 0;
        int startIndex = -1;
        int endIndex = -1;
        int s = 0;
        for (Long p : c.nodeList) {
            if (nodesGenDouble.contains(p)) {
                if (startIndex == -1) {
                    startIndex = s;
                }
                endIndex = s;
                num++;
            }
            s++;
        }
        if (num >= 2) {
            cars.add(c);
            startIndexes.put(c, startIndex);
            endIndexes.put(c, endIndex);
        } else if (nodesGenDouble.contains(c.nodeList.get(c.nodeList.size() - 1))) {
            cars.add(c);
            startIndexes.put(c, c.nodeList.size() - 1);
            endIndexes.put(c, c.nodeList.size() - 1);
        }else if (c.isBackRest&&num==1){
            cars.add(c);
            startIndexes.put(c, startIndex);
            endIndexes.put(c, endIndex);
        }
    }

    /**
     * Starts from a copy of cycle1, keeping its cars, indexes and paths, then replaces both node
     * sets with their unions; cycle2's per-car data is not carried over.
     */
    static Cycle merge(Cycle cycle1, Cycle cycle2) {
        Cycle cycle = cycle1.clone();
        cycle.nodes = Collections.getUnite(cycle1.nodes, cycle2.nodes);
        cycle.nodesGenDouble = Collections.getUnite(cycle1.nodesGenDouble, cycle2.nodesGenDouble);
        return cycle;
    }

    @Override
    public Cycle clone() {
        Cycle cycle = new Cycle(mapId);
        cycle.nodes = new HashSet<>(nodes);
        cycle.cars = new HashSet<>(cars);
        cycle.nodesGenDouble = new HashSet<>(nodesGenDouble);
        cycle.startIndexes = new HashMap<>(startIndexes);
        cycle.endIndexes = new HashMap<>(endIndexes);
        cycle.reachablePaths = new HashMap<>(reachablePaths);
        return cycle;
    }
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Cycle cycle = (Cycle) o;
        return Objects.equals(nodes, cycle.nodes) &&
                Objects.equals(nodesGenDouble, cycle.nodesGenDouble) &&
                Objects.equals(mapId, cycle.mapId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(nodes, nodesGenDouble, mapId);
    }
}

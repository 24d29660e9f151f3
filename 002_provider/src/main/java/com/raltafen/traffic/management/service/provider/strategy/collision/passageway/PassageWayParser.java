/*
 * Turns the line list of one map into passageways: runs of two-way links between vertices whose
 * degree is not 2, plus a map that leads pruned leaf vertices back toward the rest of the graph.
 * parse builds a node graph keyed by spot code, collects station elements for each non-route node,
 * prunes leaves through removeIllegalElements and recomputes degrees. It then starts a depth-first
 * walk from every vertex whose degree is not 2. The walks share one result list and one marked
 * list.
 */
package com.raltafen.traffic.management.service.provider.strategy.collision.passageway;

import com.raltafen.map.info.enums.SpotType;
import com.raltafen.map.info.model.Line;
import com.raltafen.map.info.model.Spot;
import com.raltafen.traffic.management.model.Pair;
import com.raltafen.traffic.management.service.provider.strategy.collision.CollisionCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Resource;

public class PassageWayParser {

    @Resource
    private CollisionCache collisionCache;

    public Pair<HashMap<String, String>, List<PassageWay>> parse(Long mapId) {
        List<Line> lines = collisionCache.getLineList(mapId);
        Map<String, Node> nodes = new HashMap<>();

        // getIfAbsent does not insert, so the two puts below register new nodes. Each line adds
        // the target to the source's to list and the source to the target's from list, so a pair
        // linked both ways appears in both lists of each node.
        for(Line edge: lines) {
            Spot source = collisionCache.getSpot(mapId, edge.getStartSpotId());
            Spot target = collisionCache.getSpot(mapId, edge.getEndSpotId());
            Node sourceNode = getIfAbsent(nodes, source);
            Node targetNode = getIfAbsent(nodes, target);
            sourceNode.to.add(targetNode.name);
            targetNode.from.add(sourceNode.name);
            nodes.put(source.getCode(), sourceNode);
            nodes.put(target.getCode(), targetNode);
        }

        //计算站点车站元素
        nodes.forEach((k,e) -> e.calculateDegree());
        // A non-route node collects the codes it reaches through links that run both ways; a route
        // node collects nothing.
        nodes.forEach((k,e) -> e.calculateStationElement(e, nodes));
        HashMap<String, String> fromNode = removeIllegalElements(nodes);
        // Degrees are recomputed because the first pruning phase removed edges from this graph.
        nodes.forEach((k,e) -> e.calculateDegree());
        Collection<Node> values = nodes.values();
        Iterator<Node> iterator = values.iterator();
        List<PassageWay> result = new ArrayList<>();

        // marked is shared by all starts, so a run already walked from one end is not recorded
        // again from its other end.
        List<String> marked = new ArrayList<>();
        while (iterator.hasNext()) {
            Node next = iterator.next();
            // Vertices of degree other than 2 (dead ends, junctions, isolated vertices) start and
            // end passageways; degree-2 vertices are only passed through.
            if (next.degree != 2) {
                PassageWay passageWay = new PassageWay();
                passageWay.setElements(new ArrayList<>());
                passageWay.setSpecialElements(new HashSet<>());
                dfs(passageWay, result, next, nodes, marked);
            }
        }

        return new Pair<>(fromNode, result);
    }

    /**
     * Follows each outgoing link that also has a link back. A degree-2 neighbour is walked into
     * recursively, and any other neighbour closes the run: a new passageway with that neighbour
     * appended gets its key and joins result. The working path is then cut back to its start, as
     * it is after a one-way link. Example: J1 - a - b - J2 yields [J1, a, b, J2].
     */
    private void dfs(PassageWay passageWay, List<PassageWay> result, Node node, Map<String, Node> nodes, List<String> marked) {
        passageWay.getElements().add(node.name);
        passageWay.getSpecialElements().addAll(node.stationElements);
        marked.add(node.name);
        for (String nextName: node.to) {
            Node next = nodes.get(nextName);
            if (!next.to.contains(node.name)) {
                prepareStart(passageWay, nodes);
                continue;
            }

            if (marked.contains(nextName)) {
                continue;
            }

            if (next.degree != 2) {
                PassageWay newPassageWay = new PassageWay(passageWay);
                newPassageWay.getElements().add(next.name);
                newPassageWay.getSpecialElements().addAll(next.stationElements);
                newPassageWay.buildKey();
                result.add(newPassageWay);
                prepareStart(passageWay, nodes);
            } else {
                dfs(passageWay, result, next, nodes, marked);
            }
        }
    }


    private void prepareStart(PassageWay passageWay, Map<String, Node> nodes) {
        // Keeps only the start node and restores a copy of that node's station elements.
        passageWay.setElements(passageWay.getElements().subList(0,1));
        String startName = passageWay.getElements().get(0);
        Node startNode = nodes.get(startName);
        passageWay.setSpecialElements(new HashSet<>(startNode.stationElements));
    }

    /**
     * The copies in nodeMap are made before any pruning, so phase two sees the original graph.
     * Phase one repeatedly takes non-route vertices with exactly one distinct neighbour off their
     * neighbours' lists in nodes, peeling dead-end station branches; a removed vertex keeps its
     * own lists and stays in nodes.
     */
    private HashMap<String, String> removeIllegalElements(Map<String, Node> nodes) {
        HashMap<String, String> fromNode = new HashMap<>();
        HashSet<Node> stationNode = new HashSet<>();
        HashMap<String, Node> nodeMap = new HashMap<>();
        for (Node node : nodes.values()) {
            Node n = new Node(node);
            nodeMap.put(node.name, n);
            if( node.type != SpotType.SPOT_TYPE_ROUTE.getCode() ){
                stationNode.add( node );
            }
        }
        boolean continueRemove = true;
        boolean continueSearch = true;
        while (continueRemove) {
            continueRemove = false;
            Iterator<Node> iterator = stationNode.iterator();
            while (iterator.hasNext()) {
                Node next = iterator.next();
                next.calculateDegree();
                if (next.degree == 1) {
                    continueRemove = true;
                    next.from.forEach(node1 -> {
                        nodes.get(node1).to.remove(next.name);
                    });
                    next.to.forEach(node1 -> {
                        nodes.get(node1).from.remove(next.name);
                    });
                    iterator.remove();
                }
            }
        }
        // Phase two peels degree-1 vertices of any type from the copy until none are left,
        // recording for each its first remaining predecessor. Example: two-way links A-B and B-J,
        // with J linked elsewhere, record A to B and then B to J, so the chain from A ends at J.
        while (continueSearch) {
            continueSearch = false;
            Iterator<Node> iterator = nodeMap.values().iterator();
            while (iterator.hasNext()) {
                Node next = iterator.next();
                next.calculateDegree();
                if (next.degree == 1) {
                    continueSearch = true;
                    next.from.forEach(node1 -> {
                        nodeMap.get(node1).to.remove(next.name);
                    });
                    next.to.forEach(node1 -> {
                        nodeMap.get(node1).from.remove(next.name);
                    });
                    if (next.from.size() != 0) {
                        fromNode.put(next.name, next.from.get(0));
                    }
                    iterator.remove();
                }
            }
        }

        return fromNode;
    }

    /**
     * Returns the existing node for the spot's code, or a fresh one with empty lists that is not
     * yet in the map.
     */
    private Node getIfAbsent(Map<String, Node> nodes, Spot spot) {
        Node node = nodes.get(spot.getCode());
        if (node == null) {
            node = new Node();
            node.name = spot.getCode();
            node.to = new ArrayList<>();
            node.from = new ArrayList<>();
            node.stationElements = new HashSet<>();
            node.type = spot.getType().getCode();
        }
        return node;
    }


    /**
     * Vertex keyed by spot code; equality and hash use the name only, so the HashSet in
     * removeIllegalElements holds one entry per code.
     */
    private static class Node {
        private int type;

        private String name;

        private List<String> to;

        private List<String> from;

        private int degree;

        private HashSet<String> stationElements;

        Node() {

        }

        Node(Node node) {
            this.type = node.type;
            this.degree = node.degree;
            this.name = node.name;
            this.to = new ArrayList<>(node.to);
            this.from = new ArrayList<>(node.from);
            this.stationElements = new HashSet<>(node.stationElements);
        }

        /**
         * Counts distinct neighbours in either direction: a pair linked both ways counts once, so
         * a vertex inside a two-way chain has degree 2.
         */
        private void calculateDegree() {
            Set<String> set = new HashSet<>();
            if (to != null && to.size() > 0) {
                set.addAll(to);
            }
            if (from != null && from.size() > 0) {
                set.addAll(from);
            }
            degree = set.size();
        }

        /**
         * Fills the owning node's set: the contains check stops revisits, and the recursion
         * expands only from non-route nodes, so a route node is added but not passed through.
         */
        private void calculateStationElement(Node node, Map<String, Node> nodes) {
            for (String n: node.to) {
                Node toNode = nodes.get(n);
                boolean canBack = toNode.to.contains(node.name);
                if (node.type != SpotType.SPOT_TYPE_ROUTE.getCode() && !stationElements.contains(n) && canBack) {
                    stationElements.add(n);
                    calculateStationElement(toNode, nodes);
                }
            }
        }

        @Override
        public String toString() {
            return "Node{" +
                    "name='" + name + '\'' +
                    ", to=" + to +
                    ", from=" + from +
                    ", degree=" + degree +
                    ", stationElements=" + stationElements +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;

            if (o == null || getClass() != o.getClass()) return false;
            Node node = (Node) o;
            return Objects.equals(name, node.name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name);
        }
    }
}

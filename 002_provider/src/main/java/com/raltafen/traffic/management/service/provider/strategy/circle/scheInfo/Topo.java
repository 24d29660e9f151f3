/*
 * Keeps one static node graph for all maps, keyed by node id, and answers two-way link and name
 * queries on it. doCal builds a map's nodes from its lines, init adds nodes to the graph, and
 * updateTopo replaces the nodes of one map.
 */
package com.raltafen.traffic.management.service.provider.strategy.circle.scheInfo;

import com.raltafen.map.info.model.Line;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class Topo {

	public static Map<Long, Node> topoMap = new HashMap<>();

	public static void init(Map<Long, Node> nodeList) {
		topoMap.putAll(nodeList);
	}

	/**
	 * 判断2点双向认可
	 */
	public static boolean judgeDoubleLine(Long id1, Long id2) {
		// Both ids must be present in topoMap.
		Node node1 = topoMap.get(id1);
		Node node2 = topoMap.get(id2);
		return node1.connectNodes.contains(id2) && node2.connectNodes.contains(id1);
	}

	/**
	 * 相交点中 双向连接的点
	 */
    public static Set<Long> getIntersectDoubleLine(Set<Long> spots) {
		// Every ordered pair is tested, so the cost grows with the square of the set size. A node
		// is kept when it has a mutual link with any other member.
		Set<Long> result = new HashSet<Long>();
		spots.forEach(e1 -> spots.forEach(e2 -> {
			if (!e1.equals(e2) && judgeDoubleLine(e1, e2)) {
				result.add(e1);
				result.add(e2);
			}
		}));
		return result;
	}

    public static void updateTopo(Long mapId, Map<Long, Node> nodeMap) {
		// Builds a new map without that map's nodes and points the field at it, then adds the
		// replacement nodes.
		topoMap = topoMap.entrySet().stream()
				.filter(e -> !e.getValue().mapId.equals(mapId))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
		init(nodeMap);
    }

	/**
	 * Each line adds its end node to the start node's connectNodes and its start node to the end
	 * node's fromNodes, creating any missing node with the map's id. Afterwards, any node still
	 * lacking either list gets an empty one, so callers can iterate both.
	 */
	public static void doCal(com.raltafen.map.info.model.Map map, Map<Long, Node> nodes) {
		List<Line> lines = map.getLines();
		lines.forEach(e -> {
			if (nodes.containsKey(e.getStartSpotId())) {
				Node node = nodes.get(e.getStartSpotId());
				node.addNode(e.getEndSpotId());
			} else {
				Node node = new Node();
				node.id = e.getStartSpotId();
				node.mapId = map.getId();
				node.addNode(e.getEndSpotId());
				nodes.put(node.id, node);
			}
			if (nodes.containsKey(e.getEndSpotId())) {
				Node node = nodes.get(e.getEndSpotId());
				node.addFromNode(e.getStartSpotId());
			} else {
				Node node = new Node();
				node.mapId = map.getId();
				node.id = e.getEndSpotId();
				node.addFromNode(e.getStartSpotId());
				nodes.put(node.id, node);
			}
		});
		nodes.forEach((k, e) -> {
			if (e.connectNodes == null) {
				e.connectNodes = new ArrayList<>();
			}
			if (e.fromNodes == null) {
				e.fromNodes = new ArrayList<>();
			}

		});

	}

	public static String getNodeName(Long nodeId) {
		Node node = topoMap.get(nodeId);

		if (node != null) {
			return node.getName();
		}
		return null;
	}

	/**
	 * Every id must be in topoMap; each name is followed by a comma, the last one included.
	 */
	public static String getNodeNameListString(Collection<Long> ids){
		StringBuilder stringBuilder = new StringBuilder();
		for (Long id : ids) {
			Node node = topoMap.get(id);
			stringBuilder.append(node.getName()).append(",");
		}
		return stringBuilder.toString();
	}
}

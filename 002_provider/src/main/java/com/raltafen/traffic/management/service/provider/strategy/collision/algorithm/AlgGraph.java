/*
 * Turns each map's spots and lines, read from the collision cache, into a directed weighted graph
 * keyed by spot code, and answers neighbour, cheapest-cost and shortest-path queries on it. Every
 * query goes through getAlgorithmGraph. That method builds a map's graph once through
 * deepCloneAlgorithmGraph and keeps it in a per-map cache until clearCache empties it. Path
 * results are turned back from codes into Spot objects through the same collision cache, so the
 * graph and the cache must describe the same map data.
 */
package com.raltafen.traffic.management.service.provider.strategy.collision.algorithm;

import com.raltafen.map.info.model.Spot;
import com.raltafen.traffic.management.service.provider.strategy.collision.CollisionCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.jgrapht.GraphPath;
import org.jgrapht.alg.shortestpath.DijkstraShortestPath;
import org.jgrapht.alg.util.NeighborCache;
import org.jgrapht.graph.DefaultDirectedWeightedGraph;
import org.jgrapht.graph.DefaultWeightedEdge;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlgGraph {
    private Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * 算法图缓存, 按地图id存放
     */
    private HashMap<Long, DefaultDirectedWeightedGraph<String, DefaultWeightedEdge>> algGraphCache = new HashMap<>();

    /**
     * Supplies each map's spot and line lists and resolves spots by id or code; the container
     * injects it.
     */
    @Resource
    private CollisionCache collisionCache;

    /**
     * 获取地图节点vertex的所有邻居节点
     */
    public HashSet<String> neighborVertexOf(Long mapId, String vertex) {
        DefaultDirectedWeightedGraph<String, DefaultWeightedEdge> graph = this.getAlgorithmGraph(mapId);
        if(!graph.containsVertex(vertex)) {
            log.error("地图[{}],不存在顶点:{}", mapId , vertex);
            // Callers get null, not an empty set, when the code is not a vertex of that map's
            // graph.
            return null;
        }
        // A new neighbour cache is built on every call; for a directed graph, its neighbours
        // include both predecessors and successors of the vertex.
        NeighborCache<String, DefaultWeightedEdge> neighborCache = new NeighborCache(graph);
        return new HashSet<String>(neighborCache.neighborsOf(vertex));
    }

    /**
     * 获取两点间的代价
     * @param mapId
     * @param startCode 开始点编码
     * @param endCode 终点编码
     * @return 最短距离；Double.MAX_VALUE 不可到达
     */
    public double costOfTwoSpot(Long mapId, String startCode, String endCode) {
        DijkstraShortestPath<String, DefaultWeightedEdge> dijkstraShortestPath = new DijkstraShortestPath<>(this.getAlgorithmGraph(mapId));
        GraphPath<String, DefaultWeightedEdge> path= dijkstraShortestPath.getPath(startCode, endCode);
        // Stays at Double.MAX_VALUE when Dijkstra finds no path, so callers can compare costs
        // without a null check; a path from a vertex to itself has weight 0.
        double cost = Double.MAX_VALUE;
        if (path != null) {
            cost = path.getWeight();
        }
        return cost;
    }

    /**
     * 查找两点间的最短路径
     * @param mapId
     * @param startCode 开始点编码
     * @param endCode 终点编码
     * @return 最短路径上的点信息列表, 包含开始点和结束点; [] 不可到达
     */
    public List<Spot> findPathOfTwoSpot(Long mapId, String startCode, String endCode) {
        DijkstraShortestPath<String, DefaultWeightedEdge> dijkstraShortestPath = new DijkstraShortestPath<>(this.getAlgorithmGraph(mapId));
        GraphPath<String, DefaultWeightedEdge> path= dijkstraShortestPath.getPath(startCode, endCode);
        // The vertex list runs from startCode to endCode inclusive; an unreachable end gives an
        // empty list rather than null.
        List<String> road = path == null? new ArrayList<>() : path.getVertexList();
        List<Spot> spots = new ArrayList<>();
        // Each code is resolved back to its Spot through the collision cache, keeping the path
        // order.
        road.forEach(s -> spots.add(this.collisionCache.getSpot(mapId, s)));
        return spots;
    }

    /**
     * 获取算法图
     * @param mapId
     */
    public DefaultDirectedWeightedGraph<String, DefaultWeightedEdge> getAlgorithmGraph(Long mapId){
        DefaultDirectedWeightedGraph<String, DefaultWeightedEdge> algGraph = algGraphCache.get(mapId);
        // The first query for a map builds its graph, and later queries reuse it until clearCache
        // runs.
        if (null == algGraph) {
            algGraph = deepCloneAlgorithmGraph(mapId);
            algGraphCache.put(mapId, algGraph);
        }
        return algGraph;
    }

    /**
     * 初始化算法用的图数据
     * @param mapId
     */
    public DefaultDirectedWeightedGraph<String, DefaultWeightedEdge> deepCloneAlgorithmGraph(Long mapId) {
        DefaultDirectedWeightedGraph<String, DefaultWeightedEdge> graph = new DefaultDirectedWeightedGraph(DefaultWeightedEdge.class);
        // Vertices are spot codes, so two spots that share a code collapse into one vertex.
        List<String> vertexes = collisionCache.getSpotList(mapId).stream().map(Spot::getCode).collect(Collectors.toList());
        vertexes.forEach(graph::addVertex);
        collisionCache.getLineList(mapId).forEach(edge -> {
            String source = collisionCache.getSpot(mapId, edge.getStartSpotId()).getCode();
            String target = collisionCache.getSpot(mapId, edge.getEndSpotId()).getCode();
            // Each line becomes one directed edge from its start spot to its end spot, weighted by
            // the line weight, so two-way travel needs two lines.
            if(vertexes.contains(source) && vertexes.contains(target)) {
                //产生的边是有向的
                DefaultWeightedEdge weightedEdge = graph.addEdge(source, target);
                graph.setEdgeWeight(weightedEdge, edge.getWeight());
            } else {
                log.error("添加的边[" + source + " -> " + target + "]包含无效的点,地图初始化失败,系统启动失败．");
                // A line that points at a spot outside the map's spot list stops the whole process
                // with exit code 1 instead of returning a partial graph.
                System.exit(1);
            }
        });

        return graph;
    }

    public HashMap<Long, DefaultDirectedWeightedGraph<String, DefaultWeightedEdge>> getAlgGraphCache() {
        // Returns the live cache map, so callers see and can change the cached graphs directly.
        return algGraphCache;
    }

    /**
     * 缓存清除
     */
    public void clearCache() {
        // The next query for any map rebuilds its graph from the current collision cache contents.
        this.algGraphCache.clear();
    }
}

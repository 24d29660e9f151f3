/*
 * Wraps the parser output for one map: the passageways, each paired with its own key, and a map
 * that leads each pruned leaf vertex to the neighbour it was pruned toward. Lookups scan the list
 * linearly. The backbone vertex set is built on first use and cached, which stays valid because
 * data is not reassigned after construction.
 */
package com.raltafen.traffic.management.service.provider.strategy.collision.passageway;

import com.raltafen.traffic.management.model.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class PassageWayCollection {
    private List<Pair<String, PassageWay>> data;
    private Set<String> backboneVertex;
    private HashMap<String, String> fromNode;
    public PassageWayCollection(Pair<HashMap<String, String>, List<PassageWay>> pair) {
        List<PassageWay> passageWays = pair.getValue();
        assert passageWays != null;
        this.fromNode = pair.getKey();
        this.data = passageWays.stream().map(e -> new Pair<>(e.getKey(), e)).collect(Collectors.toList());
    }

    /**
     * Returns every passageway that isMatch accepts for the key, in list order; no match gives an
     * empty list, never null.
     */
    public List<PassageWay> get(String key) {
        List<PassageWay> passageWays = new ArrayList<>();
        for (Pair<String, PassageWay> datum : data) {
            PassageWay value = datum.getValue();
            if (value.isMatch(key)) {
                passageWays.add(value);
            }
        }
        return passageWays;
    }

    public String getStationPassageWayElement(String stationPoint) {
        if (fromNode.isEmpty()) {
            return null;
        }
        // Follows the chain recursively to its last node: with entries A to B and B to C, a call
        // with A returns C, and a code with no entry returns itself. An empty map returns null
        // even for such a code.
        String from = fromNode.get(stationPoint);
        String result = stationPoint;
        if (null != from) {
            result = getStationPassageWayElement(from);
        }
        return result;
    }

    public Set<String> getBackboneVertex() {
        if (backboneVertex == null) {
            backboneVertex = new HashSet<>();
            data.forEach(e -> {
                PassageWay value = e.getValue();
                backboneVertex.add(value.getFirst());
                backboneVertex.add(value.getEnd());
            });
        }
        return backboneVertex;
    }

    public List<Pair<String, PassageWay>> getData() {
        return data;
    }
}

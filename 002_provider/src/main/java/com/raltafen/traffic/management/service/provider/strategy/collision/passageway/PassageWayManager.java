/*
 * Caches one PassageWayCollection per map id, parsing the map through the injected parser on first
 * request. It answers passageway lookups with slash-delimited keys built from vertex codes.
 * clearPassageCache drops a map's entry so that the next call parses that map again.
 */
package com.raltafen.traffic.management.service.provider.strategy.collision.passageway;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

public class PassageWayManager {

    @Resource
    private PassageWayParser passageWayParser;

    private HashMap<Long, PassageWayCollection> passageWayCache = new HashMap<>();

    public PassageWayCollection getPassageWayCollection(Long mapId){
        if (!passageWayCache.containsKey(mapId)) {
            PassageWayCollection passageWayCollection = new PassageWayCollection(passageWayParser.parse(mapId));
            passageWayCache.put(mapId, passageWayCollection);
            return passageWayCollection;
        }else
            return passageWayCache.get(mapId);
    }

    public Set<String> getBackboneVertex(Long mapId){
        return getPassageWayCollection(mapId).getBackboneVertex();
    }

    public List<PassageWay> getPassageWayOfSpecialCode(Long mapId, String vertexCode){
        return getPassageWayCollection(mapId).get("/" + vertexCode + "/");
    }

    public PassageWay getPassageWay(Long mapId, String vertexCode1, String vertexCode2){
        // The pair is looked up in both orders, so a passageway stored as B to A is also found for
        // A, B; null is returned when neither order matches.
        List<PassageWay> passageWays = getPassageWayCollection(mapId).get("/" + vertexCode1 + "/" + vertexCode2 + "/");
        if(passageWays != null && passageWays.size() > 0) return passageWays.get(0);
        passageWays = getPassageWayCollection(mapId).get("/" + vertexCode2 + "/" + vertexCode1 + "/");
        if(passageWays != null && passageWays.size() > 0) return passageWays.get(0);
        return null;
    }

    public List<PassageWay> getPassageWay(Long mapId, String specialCode){
        List<PassageWay> passageWays = getPassageWayOfSpecialCode(mapId, specialCode);
        // When the code lies on no passageway, it is replaced by the end of its pruned-leaf chain;
        // a code with no chain entry maps to itself, so the second query repeats the first. Null
        // comes back only when the collection's chain map is empty.
        if(passageWays == null || passageWays.size() <= 0){
           String passageWayElement = getPassageWayCollection(mapId).getStationPassageWayElement(specialCode);
           if(passageWayElement == null) return null;
            passageWays = getPassageWayOfSpecialCode(mapId, passageWayElement);
        }
        return passageWays;
    }

    public String stationEnterPoint(Long mapId, String station){
        return getPassageWayCollection(mapId).getStationPassageWayElement(station);
    }

    public void clearPassageCache(Long mapId){
        passageWayCache.remove(mapId);
    }
}

/*
 * Caches map spots by map id and then by spot id, filled per map by updateMap or per spot by add.
 * A lookup by id alone searches every cached map and returns the first hit.
 */
package com.raltafen.traffic.management.service.provider.strategy.circle;

import com.raltafen.map.info.model.Spot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;
import org.springframework.util.ObjectUtils;

@Component
public class SpotCacheManager {

    /**
     * Map id to that map's spots; a spot id present under several maps resolves to whichever map
     * the HashMap iteration reaches first.
     */
    private Map<Long, MapSpot> cache=new HashMap<>();


    public Spot get(Long id) {
        Collection<MapSpot> values = cache.values();
        for (MapSpot mapSpot : values) {
            Spot spot = mapSpot.spotMap.get(id);
            if (spot != null) {
                return spot;
            }
        }
        return null;
    }

    public List<Spot> getList(List<Long> ids) {
        List<Spot> result =new ArrayList<>();
        if (!ObjectUtils.isEmpty(ids)){
            // Ids with no cached spot are skipped, so the result can be shorter than ids and
            // positions need not line up.
            ids.forEach(e->{
                Spot spot = get(e);
                if (spot!=null){
                    result.add(spot);
                }
            });
        }
        return result;
    }

    public void add(Spot spot) {
        // A spot is stored under its own map id, and the bucket is created on first use.
        MapSpot mapSpot = cache.get(spot.getMapId());
        if (mapSpot==null){
            MapSpot ms=new MapSpot();
            ms.spotMap.put(spot.getId(),spot);
            cache.put(spot.getMapId(),ms);
        }else {
            mapSpot.spotMap.put(spot.getId(),spot);
        }
    }

    public void updateMap(Long mapId, List<Spot> list) {
        MapSpot mapSpot = cache.get(mapId);
        if (mapSpot==null){
            MapSpot ms=new MapSpot();
            // The map's spots are replaced as a whole, dropping any that were added singly;
            // duplicate spot ids in the list make Collectors.toMap throw IllegalStateException.
            ms.spotMap=list.stream().collect(Collectors.toMap(Spot::getId, Function.identity()));
            cache.put(mapId,ms);
        }else{
            mapSpot.spotMap=list.stream().collect(Collectors.toMap(Spot::getId, Function.identity()));
        }

    }

    class MapSpot{
        // K –> spot id, V –> Spot
        private  Map<Long, Spot> spotMap=new HashMap<>();

        public  Spot get(Long id) {
            return spotMap.get(id);
        }

        public  void add(Spot spot) {
            spotMap.put(spot.getId(),spot);
        }

    }
}

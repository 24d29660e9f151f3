package com.raltafen.map.info.api;

import com.raltafen.dba.paginator.Page;
import com.raltafen.map.info.model.Line;
import com.raltafen.map.info.model.Map;
import com.raltafen.map.info.model.Spot;
import com.raltafen.map.info.model.custom.DomainExt;
import com.raltafen.map.info.param.QueryDomainParam;

/**
 * Stand-in for the remote map-information service's interface, served over Dubbo by
 * com.raltafen.map.info.server.MapInfoServer.
 */
public interface MapInfoApi {

    /** The map with its spots and lines; null when unknown. */
    Map getMapInfo(Long mapId);

    /** The spot of that code on that map; null when unknown. */
    Spot getSpotByCode(long mapId, String code);

    /** The spot of that id; null when unknown. */
    Spot getSpotInfo(Long spotId);

    /** True when lines join the two spots both ways. */
    boolean isDoubleDirectedLine(Long spotId1, Long spotId2);

    /** The directed line from the start spot to the end spot; null when there is none. */
    Line findLineBySpots(Long startSpotId, Long endSpotId);

    /** The domains asked for (all when none are named), with their map ids; page null: all. */
    Page<DomainExt> getDomainExtList(QueryDomainParam param, Page<DomainExt> page);
}

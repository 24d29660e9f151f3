/*
 * Contract for a traffic-control strategy that hands out route spots to vehicles. Routes are
 * registered with generateResource, granted in batches or one at a time, and released singly, all
 * at once, or all but chosen spots. Other methods look up occupants, freeze a vehicle's traffic,
 * reload maps, set vehicle and shelf footprints and check lines for exceptions.
 */
package com.raltafen.traffic.management.service.provider.base;

import com.raltafen.map.info.model.Line;
import com.raltafen.map.info.model.Spot;
import com.raltafen.traffic.management.model.Pair;

import java.util.List;

public interface ResourceManager {

    public void generateResource(String vehicleId, List<Spot> allRoute, Spot destination, Boolean isCharge, Boolean isRotation, List<Spot> extPointList);

    //批量申请资源
    public List<Spot> applyResource(String vehicleId, List<Spot> spots);

    //单独申请资源
    public boolean preApplyResource(String vehicleId, Spot point);

    public void releaseResource(String vehicleId, Spot point);

    public List<Spot> getOccupiedResource(String vehicleId);

    public List<Spot> getOccupiedAllResource(String vehicleId);

    public void releaseAllResource(String vehicleId);

    public void releaseAllResourceBesidesCurrentOne(String vehicleId, Spot point);

    public void releaseAllResourceBesidesSpecified(String vehicleId, Spot... spots);

    public Long findOccupiedVehicleIdBySpot(Spot spot);

    boolean freezeTraffic(Long vehicleId, boolean freeze);

    Spot getRealReleaseSpot(String vehicleId, Spot spot);

    boolean updateSpotMap(String mapId);

    boolean updateMapCycle(Long domainId,Long mapId);

    List<Pair<Long, Spot>> tryAcquireAvoidPoints();

    void setVehicleScale(Double front, Double back, Double left, Double right);

    void setShelfScale(Double front, Double back, Double left, Double right);

    List<Line> checkExceptionLines(Long vehicleId, List<Spot> spots, List<Long> lineIds);

    List<Long> checkAllVehicleExceptionLines(List<Long> lineIds);
}

/*
 * Keeps short-lived single-spot reservations per vehicle, separate from Opt's occupation lists. A
 * reservation is refused when a working car in Opt already occupies the spot, when another vehicle
 * holds a live reservation on it, or when the requester holds a live one on a different spot, so
 * each vehicle keeps at most one live reservation. Entries lapse by time rather than by removal,
 * because the nested Spot reports no holder once its effective time has passed. The public methods
 * synchronize on the instance because they share the pool.
 */
package com.raltafen.traffic.management.service.provider.strategy.circle;

import com.raltafen.traffic.management.service.provider.strategy.circle.scheInfo.Car;
import com.raltafen.traffic.management.service.provider.strategy.circle.scheInfo.Conf;
import com.raltafen.traffic.management.service.provider.strategy.circle.scheInfo.Opt;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class PreOccupyManager {

    @Autowired
    private Opt opt;

    /**
     * Maps a spot id to its reservation; lapsed entries stay in the map until they are overwritten
     * and count as free.
     */
    private Map<Long,Spot> pool=new HashMap<>();

    private Logger logger=LoggerFactory.getLogger(getClass());

    public synchronized boolean preOccupy(Long vehicleId,Long spotId,boolean isFlush){
        List<Car> car_works = opt.getCarWorks();
        for (Car car_work : car_works) {
            if (car_work.id!=vehicleId&&car_work.occupyList.contains(spotId)) {
                logger.info("spot ["+spotId+"] occupied by "+car_work.id);
                return false;
            }
        }

        // The holder check is reached only if the requester has no live reservation elsewhere:
        // with vehicle 7 holding spot 3, a request for spot 5 fails, while a request for spot 3
        // renews it.
        if (checkRepeatPreOccupy(vehicleId,spotId)){
            Spot spot = pool.get(spotId);
            Long id = null;
            if (spot!=null){
                id=spot.getVehicleId();
            }
            if (id==null){
                pool.put(spotId,new Spot(vehicleId,isFlush));
                logger.info("spot ["+spotId+"] not pre-occupied by anybody");
                return true;
            }else if (id.equals(vehicleId)){
                logger.info("spot ["+spotId+"] pre-occupied by herself");
                pool.put(spotId,new Spot(vehicleId,isFlush));
                return true;
            }else{
                logger.info("spot ["+spotId+"] pre-occupied by "+id);
                return false;
            }
        }
        return false;
    }

    private boolean checkRepeatPreOccupy(Long vehicleId, Long spotId) {
        if (vehicleId==null||spotId==null){
            return false;
        }
        Set<Long> spotIds = pool.keySet();
        for (Long id : spotIds) {
            Spot spot = pool.get(id);
            if (vehicleId.equals(spot.getVehicleId())){
                if (!spotId.equals(id)){
                    return false;
                }
            }
        }
        return true;

    }

    public synchronized void releaseVehicle(Long vehicleId){
        if (vehicleId==null){
            return;
        }
        Set<Long> spotIds = pool.keySet();
        for (Long id : spotIds) {
            Spot spot = pool.get(id);
            if (vehicleId.equals(spot.getVehicleId())){
                logger.info("release car ["+vehicleId+"] pre-occupy spot ["+id+"]");
                // Returning right after the removal ends the key-set iteration, which would
                // otherwise fail once the map has changed; only a live entry can be removed.
                pool.remove(id);
                return;
            }
        }
    }

    public synchronized Long getSpotByVehicle(Long vehicleId){
        if (vehicleId==null){
            return null;
        }
        Set<Long> spotIds = pool.keySet();
        for (Long id : spotIds) {
            Spot spot = pool.get(id);
            if (spot!=null && vehicleId.equals(spot.getVehicleId())){
                return id;
            }
        }
        return null;
    }



    private static class Spot {
        private Long vehicleId;
        private LocalDateTime effectiveTime;

        Spot(Long vehicleId, boolean isFlush) {
            this.vehicleId = vehicleId;
            LocalDateTime now = LocalDateTime.now();
            if (isFlush) {
                // A flushed entry lives Conf.PRE_OCCUPY_MINUTE minutes, while an unflushed one
                // expires at its creation time.
                now = now.plusMinutes(Conf.PRE_OCCUPY_MINUTE);
            }
            this.effectiveTime = now;
        }

        Long getVehicleId() {
            if (this.effectiveTime.isAfter(LocalDateTime.now())) {
                return this.vehicleId;
            }
            return null;
        }
    }
}

package com.raltafen.traffic.management.service.provider.strategy.doubleline.service;

import com.raltafen.map.info.model.Spot;
import com.raltafen.traffic.management.service.provider.base.Resource;

import java.util.List;

/**
 * BlockManager uses this raw. It checks block spots one by one with isPointAvailable and stops at
 * the first false. On release it calls releaseOccupiedPoint for every spot, even after a failure.
 * findOccupiedVehicleIdBySpot returns null for a free spot, so unboxing it unchecked throws.
 */
public interface TrafficManagementService<T extends Resource> {
    /**
     * These prefixes already end with a colon, so appending COLON_SPLITTER right after one gives a
     * double colon.
     */
    String VEHICLE_OCCUPIED_PREFIX = "vehicle-occupied:";
        String POINT_OCCUPIED_PREFIX = "point-occupied:";
        String VEHICLE_RESOURCE = "vehicle-resource:";
        String COLON_SPLITTER = ":";


        /**
         * Check point is occupied
         * @return true if available, false if occupied
         */
        boolean isPointAvailable(String applierId, Spot point);

        /**
         * Release occupied point
         * @return true if release success, else false
         */
        boolean releaseOccupiedPoint(String applierId, Spot point);

        /**
         * Get vehicle occupied resource
         */
        List<T> getRelativeResource(String applierId);

        /**
         * Update vehicle resource info
         * @param resources resource lists which need to updated
         */
        boolean updateResourceList(String applierId, List<T> resources);

        /**
         * 将传入的资源添加到当前存在的资源中
         */
        void addNewResourceAndRemoveUnOccupiedSpot(String applierId, List<T> resources);

        /**
         * 将传入的预占用资源添加到当前存在的资源中
         */
        void addPreOccupiedResource(String applierId, List<T> resources);
        /**
        * get the possible occupied points
        * @return available points of the request points
        */
        List<Spot> queryAvailablePoints(String applierId, long vehicleId, List<Spot> points);

        /**
         * release resource by point lists
         */
        boolean releaseVehicleOccupiedPoints(String applierId, long vehicleId, List<String> points);

        /**
         * release map resource
         * @return free point count
         */
        long releaseMapOccupiedPoints(long mapId);

        /**
         * get the vehicle`s occupied points
         * @return strings
         */
        List<String> getVehicleOccupiedPoints(String applierId, long vehicleId);

        /**
         * delete  the occupied point lock if exist
         */
        boolean deleteOccupiedPointLock(long mapId, String pointName);

        /**
         * get the occupied point objects by vehicle id
         * @return list of points
         */
        List<Spot> getVehicleOccupiedSpots(String applierId, long vehicleId);

        /**
         * get occupied vehicle id
         * @return the occupied vehicle id, if no one occupied, return null
         */
        Long findOccupiedVehicleIdBySpot(Spot spot);

    }

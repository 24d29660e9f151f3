/*
 * Tracks in Redis which owner holds each map point and which resources each owner has. A point is
 * held through a distributed lock keyed "point-occupied:<mapId>:<code>", and the holder lookups
 * read that key's string value back as the holder id. A list
 * "vehicle-occupied:<mapId>:<sessionId>" records the codes a session took, and
 * "vehicle-resource:<ownerId>" stores the owner's resource objects. queryAvailablePoints takes
 * locks and appends to the session list, releaseVehicleOccupiedPoints undoes both, and
 * releaseMapOccupiedPoints clears a whole map.
 */
package com.raltafen.traffic.management.service.provider.strategy.doubleline.service.impl;

import com.alibaba.dubbo.config.annotation.Reference;
import com.google.common.collect.Lists;
import com.raltafen.common.redis.distributedLock.DistributedLockTool;
import com.raltafen.map.info.api.MapInfoApi;
import com.raltafen.map.info.model.Spot;
import com.raltafen.traffic.management.service.provider.base.Resource;
import com.raltafen.traffic.management.service.provider.base.ResourceState;
import com.raltafen.traffic.management.service.provider.strategy.doubleline.service.TrafficManagementService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.ListOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class TrafficManagementServiceImpl<T extends Resource> implements TrafficManagementService<T> {
    private static Logger logger = LoggerFactory.getLogger(TrafficManagementServiceImpl.class);

    @javax.annotation.Resource
    RedisTemplate<String, String> redisTemplate;

    @javax.annotation.Resource
    RedisTemplate<String, T> resourceRedisTemplate;

    @javax.annotation.Resource
    DistributedLockTool<String> distributedLockTool;

    @Reference(version = "${map.service.version}")
    MapInfoApi mapInfoApi;


    @Override
    public boolean isPointAvailable(String ownerId, Spot spot) {
        String key = getKeyPrefix("point-occupied:",spot.getMapId())+spot.getCode();
        // Despite the name, this tries to acquire the point lock for ownerId with a 24-hour expiry
        // (86,400,000 ms), and returns whether the lock tool reports success.
        return distributedLockTool.tryAcquireLock(key,ownerId,86400000L);
    }

    @Override
    public boolean releaseOccupiedPoint(String ownerId, Spot spot) {
        String key = getKeyPrefix("point-occupied:",spot.getMapId())+spot.getCode();
        return distributedLockTool.tryReleaseLock(key,ownerId);
    }



    @Override
    public List<T> getRelativeResource(String ownerId) {
        String key = "vehicle-resource:" + ownerId;
        ListOperations<String,T> operations = resourceRedisTemplate.opsForList();
        // The end index equals the list size, one past the last element. Redis clamps it, so the
        // whole list comes back.
        return operations.range(key,0,operations.size(key));
    }

    @Override
    public void addNewResourceAndRemoveUnOccupiedSpot(String ownerId, List<T> resources) {
        // Rebuilds the owner's list. Old entries are kept when they are unreleased and either not
        // PRE_OCCUPIED or PRE_OCCUPIED but absent from the new list; then all new resources are
        // appended. Example: old [A pre-occupied, B pre-occupied, C occupied] with new [A, D]
        // gives [B, C, A, D], and the new A is marked PRE_OCCUPIED.
        List<T> oldResources = getRelativeResource(ownerId);
        //移除以前的未占用的点位,保证占用信息的更新,此处过滤掉"已释放"的点位和移除"以前"预占用并且"本次"没有存在的资源,一般是因为策略或其它资源变化,需要重新逻辑
        oldResources = oldResources.stream().filter(resource -> resource.unreleasedResource() && (resource.getState() != ResourceState.PRE_OCCUPIED || !generateResourcePreOccupiedBefore(resource,resources))).collect(Collectors.toList());
        oldResources.addAll(resources);
        String key = "vehicle-resource:" + ownerId;
        // The delete comes first so that the push replaces the stored list instead of extending
        // it.
        resourceRedisTemplate.delete(key);
        resourceRedisTemplate.opsForList().rightPushAll(key,oldResources);
    }

    @Override
    public void addPreOccupiedResource(String ownerId,List<T> resources) {
        String key = "vehicle-resource:" + ownerId;
        // Appends to the stored list as is, with no filtering or de-duplication.
        resourceRedisTemplate.opsForList().rightPushAll(key,resources);
    }

    /**
     * 查看该条目是否被加入到列表中
     * @param res 源
     * @param resources 目标
     * @return 是否存在于目标列表中
     */
    private boolean generateResourcePreOccupiedBefore(Resource res,List<T> resources){
        for(Resource r : resources){
            // Matches by equals and changes the caller's new-list element, so the stored copy
            // carries PRE_OCCUPIED.
            if(res.equals(r)){
                r.setState(ResourceState.PRE_OCCUPIED);//更新占用信息
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean updateResourceList(String ownerId, List<T> list) {
        // A null or empty list skips filtering. In that case the key is still deleted and true is
        // returned.
        if(!CollectionUtils.isEmpty(list)){
            //此处过滤掉"已释放"的点位
            list = list.stream().filter(resource -> resource.getState() != ResourceState.RELEASED).collect(Collectors.toList());
        }
        String key = "vehicle-resource:" + ownerId;
        resourceRedisTemplate.delete(key);
        // True when nothing is left to push (null, empty, or every entry RELEASED). Otherwise true
        // only when the list length Redis reports equals the pushed count.
        return list == null || CollectionUtils.isEmpty(list) || resourceRedisTemplate.opsForList().rightPushAll(key,list) == list.size();
    }

    @Override
    public List<Spot> queryAvailablePoints(String sessionId,long mapId, List<Spot> points) {
        List<Spot> list = Lists.newArrayList();
        for(Spot point:points){
            String key = getKeyPrefix("point-occupied:",mapId)+point.getCode();
            // Points are acquired in order, and the loop stops at the first refusal, so the result
            // is the available prefix. For [p1, p2, p3] with p2 held by another session, only p1
            // is returned and p3 is never tried.
            if(distributedLockTool.tryAcquireLock(key,sessionId, 86400000L)){
                logger.info("sessionId[" + sessionId + "] occupied the point[" + point + "] successful");
                list.add(point);
            }else {
                logger.info("sessionId[" + sessionId + "] can not occupy the point [" + point +"]");
                break;//一次获取一段道路用于行驶,若有一个点不可用,则剩下的点均不可用
            }
        }
        //把本次占用的点位记录到车辆占用列表中
        if(!CollectionUtils.isEmpty(list)){
            // For each code already in the session list, one copy is removed before the whole
            // batch is appended. A re-acquired point therefore moves to the tail instead of
            // appearing twice.
            Set<String> pointsSet = new HashSet<>(getVehicleOccupiedPoints(sessionId,mapId));//全部点

            //删除要重复添加的点
            List<String> repeatCode = list.stream().filter(spot -> pointsSet.contains(spot.getCode())).map(Spot::getCode).collect(Collectors.toList());
            String key = getKeyPrefix("vehicle-occupied:",mapId)+sessionId;
            for(String code:repeatCode){
                redisTemplate.opsForList().remove(key,1,code);//重复添加
            }

            List<String> availablePoint = list.stream().map(Spot::getCode).collect(Collectors.toList());
            //add available point to redis
            if(!CollectionUtils.isEmpty(availablePoint)){
                // The push is a varargs call, so the list is converted to an array of strings.
                redisTemplate.opsForList().rightPushAll(key,availablePoint.toArray(new String[availablePoint.size()]));
            }
        }
        return list;
    }

    @Override
    public boolean releaseVehicleOccupiedPoints(String sessionId,long mapId, List<String> points) {
        for(String point:points){
            String key = getKeyPrefix("point-occupied:",mapId)+point;
            // The code is removed from the session list whether or not the lock release succeeds,
            // and the method returns true in every case.
            if(distributedLockTool.tryReleaseLock(key,sessionId)){
                logger.info("sessionId[" + sessionId + "] releases point[" + point + "] successfully");
                //sucessful release the point,then delete the point in redis
                deleteVOccupiedPoint(getKeyPrefix("vehicle-occupied:",mapId)+sessionId,point);
            }else {
                logger.warn("sessionId[" + sessionId + "] can not release the point [" + point +"]");
                //释放失败时同样删除点位信息
                deleteVOccupiedPoint(getKeyPrefix("vehicle-occupied:",mapId)+sessionId,point);
            }
        }
        return true;
    }

    @Override
    public long releaseMapOccupiedPoints(long mapId) {
        //get the keys from redis
        logger.info("release map["+mapId+"] occupied points");
        // KEYS matches every lock key on this map. The returned count is the number of lock keys
        // deleted and does not include session lists.
        Set<String> keys = redisTemplate.keys(getKeyPrefix("point-occupied:",mapId)+"*");
        //delete occupied points lock

        Long counts = redisTemplate.delete(keys);
        //delete vehicle occupied points
        keys = redisTemplate.keys(getKeyPrefix("vehicle-occupied:",mapId)+"*");
        redisTemplate.delete(keys);

        return counts;
    }

    @Override
    public  List<String> getVehicleOccupiedPoints(String sessionId,long mapId) {
        String key = getKeyPrefix("vehicle-occupied:",mapId)+sessionId;
        // The range 0 to -1 reads the whole list.
        return redisTemplate.opsForList().range(key,0,-1);
    }

    @Override
    public boolean deleteOccupiedPointLock(long mapId, String spotCode) {
        String key = getKeyPrefix("point-occupied:",mapId)+spotCode;
        // Deletes the lock key without checking its holder and without touching any session list.
        return redisTemplate.delete(key);
    }

    @Override
    public List<Spot> getVehicleOccupiedSpots(String sessionId, long mapId) {
        List<Spot> list = Lists.newArrayList();
        String prefixKey = null;
        // A mapId of 0 searches lock keys on every map.
        if (mapId == 0) {
            prefixKey = "point-occupied:" + "*";
        } else {
            prefixKey = getKeyPrefix("point-occupied:", mapId) + "*";
        }
        Set<String> keys = redisTemplate.keys(prefixKey);
        if (!CollectionUtils.isEmpty(keys)) {
            for (String key : keys) {
                if (sessionId.equals(redisTemplate.opsForValue().get(key))) {
                    // Splits "point-occupied:<mapId>:<code>" on colons and takes the code from the
                    // third part, so this assumes codes contain no colon.
                    String code = key.split(":")[2];
                    long spotMapId = Long.valueOf(key.split(":")[1]);
                    Spot spot = mapInfoApi.getSpotByCode(spotMapId, code);
                    if (spot != null) {
                        list.add(spot);
                    }
                }
            }
        }
        return list;
    }

    @Override
    public Long findOccupiedVehicleIdBySpot(Spot spot) {
        if(spot != null){
            String key = getKeyPrefix("point-occupied:",spot.getMapId())+spot.getCode();
            String vehicleId = redisTemplate.opsForValue().get(key);
            // An absent or empty value returns null. Any other value must parse as a long.
            if(!StringUtils.isEmpty(vehicleId)){
                return Long.valueOf(vehicleId);
            }
        }
        return null;
    }

    private String getKeyPrefix(String prefix,long mapId){
        // For example, "point-occupied:" and map 5 give "point-occupied:5:".
        return prefix+mapId+":";
    }

    private void deleteVOccupiedPoint(String vKey,String point){
        // A count of 1 removes only the first matching entry in the list.
        long ret = redisTemplate.opsForList().remove(vKey,1,point);
        if(ret>0){
            logger.info("remove ["+vKey+"] successfully;ret count ="+ret);
        }else {
            logger.info("can`t remove ["+vKey+"]");
        }
    }
}

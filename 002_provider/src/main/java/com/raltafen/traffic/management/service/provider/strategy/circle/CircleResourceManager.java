/*
 * Implements the ResourceManager contract for the circle strategy. It turns each vehicle's planned
 * path into a chain of spot ids held in the shared Opt scheduler, grants spots from that chain in
 * order, and releases them again. Spot ids are resolved back to Spot objects through
 * SpotCacheManager. Charging spots also pass through PreOccupyManager's timed reservations, and
 * while thirdTraffic is set every grant and release is mirrored to it. Map changes rebuild the
 * topology and reinitialise Opt under Opt's lock, and block configuration updates rewrite the Topo
 * blocking data and Conf's no-expand set.
 */
package com.raltafen.traffic.management.service.provider.strategy.circle;

import com.alibaba.dubbo.config.annotation.Reference;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.raltafen.map.info.api.MapInfoApi;
import com.raltafen.map.info.enums.SpotType;
import com.raltafen.map.info.model.Line;
import com.raltafen.map.info.model.Map;
import com.raltafen.map.info.model.Spot;
import com.raltafen.thrid.party.api.ThirdTraffic;
import com.raltafen.traffic.management.model.Pair;
import com.raltafen.traffic.management.service.provider.base.ResourceManager;
import com.raltafen.traffic.management.service.provider.config.CircleStrategyConfig;
import com.raltafen.traffic.management.service.provider.strategy.circle.scheInfo.Car;
import com.raltafen.traffic.management.service.provider.strategy.circle.scheInfo.Conf;
import com.raltafen.traffic.management.service.provider.strategy.circle.scheInfo.Node;
import com.raltafen.traffic.management.service.provider.strategy.circle.scheInfo.Opt;
import com.raltafen.traffic.management.service.provider.strategy.circle.scheInfo.Topo;
import com.raltafen.traffic.management.service.provider.strategy.circle.tool.FileTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ObjectUtils;

public class CircleResourceManager implements ResourceManager {


    /**
     * Name of the file that updateSpotMap writes the last accepted block configuration JSON to,
     * after the in-memory update has been applied.
     */
    public static final String RECENT_CONFIG_FILE_NAME = "traffic-config.json";

    /**
     * Shared scheduler state: it holds the working and resting cars, their occupied node lists and
     * the lock taken by updateMapCycle, and every grant and release here goes through it.
     */
    @Resource
    private Opt opt;

    @Resource
    CircleStrategyConfig circleStrategyConfig;
    @Reference(version = "${map.service.version}")
    MapInfoApi mapInfoApi;


    @Resource
    private SpotCacheManager spotCacheManager;
    @Resource
    private PreOccupyManager preOccupyManager;

    /**
     * Optional mirror of grants and releases; while it is null, thirdApply returns its input
     * unchanged and thirdRelease does nothing.
     */
    public ThirdTraffic thirdTraffic;

    private Logger logger= LoggerFactory.getLogger(getClass());

    /**
     * 过滤掉SECOND_SPOT类型的点后，与已占用资源链合并生成车辆的资源链
     */
    @Override
    public void generateResource(String applierId, List<Spot> path, Spot nextOrderTargetPoint, Boolean angleByTarget, Boolean isReDispatch, List<Spot> reDispatchPath) {
        logger.info("vehicle ["+applierId+"] generate resource chain ["+path.toString()+"]");
        Car car = new Car();
        car.init(Long.parseLong(applierId));
        // SECOND_SPOT entries are dropped before merging, so they never enter the car's node list.
        path = path.stream().filter(e->!SpotType.SECOND_SPOT.equals(e.getType())).collect(Collectors.toList());
        // The merged chain starts with what the car already occupies, so the new Car's node list
        // covers held and planned spots alike; see resourceChainMerge.
        path = resourceChainMerge(applierId, path);
        // The path must be non-empty here because its last element is read; with
        // GO_REST_SPOT_BREAK on, a path ending on a resting spot marks the car as going back to
        // rest.
        if (Conf.GO_REST_SPOT_BREAK && SpotType.SPOT_TYPE_RESTING.equals(path.get(path.size() - 1).getType())) {
            car.isBackRest = true;
        }
        car.addNodeList(path.stream().map(Spot::getId).collect(Collectors.toList()));
        opt.addOneCar(car);
    }

    @Override
    public List<Spot> applyResource(String applierId, List<Spot> spots) {
        logger.info("vehicle ["+applierId+"] apply resource ["+spots.toString()+"]");
        // Requests are first trimmed by travel distance (see filterApplySpot); an empty result
        // returns an empty list before any car lookup.
        List<Spot> filter = filterApplySpot(spots, applierId);
        logger.info("vehicle ["+applierId+"] filter apply resource ["+filter.toString()+"]");
        if (filter.size()==0){
            return Lists.newArrayList();
        }
        spots=filter;
        List<Spot> result = Lists.newArrayList();

        // The car may be among the working or the resting cars; a vehicle in neither is refused
        // with an empty list.
        Car car = opt.getWorkCar(Long.parseLong(applierId));
        if (car==null){
            car=opt.getCarRest(Long.parseLong(applierId));
        }
        if (car==null){
            logger.warn("not found vehicle ["+applierId+"]");
            return result;
        }
        if (!ObjectUtils.isEmpty(spots)){
            // Grants form a prefix of the request: a spot is granted if no other vehicle has
            // reserved it and Opt accepts it, or if the car already occupies it, and the first
            // spot meeting neither condition ends the loop. Requesting A,B,C where only B is
            // refused yields A.
            for (Spot spot : spots) {
                if(notPreOccupiedByOther(applierId,spot)&&opt.applyNode(Long.parseLong(applierId),spot.getId())){
                    result.add(spot);
                }else if(car.occupyList.contains(spot.getId())){
                    result.add(spot);
                }else{
                    // Spots granted before the refusal still go through the third-party check,
                    // which can shorten the list further.
                    return thirdApply(result,applierId);
                }
            }
        }
        return thirdApply(result,applierId);
    }

    @Override
    public boolean preApplyResource(String applierId, Spot spot) {
        logger.info("vehicle ["+applierId+"] pre apply resource ["+spot.toString()+"]");
        // A pre-apply creates a flushed reservation that stays live for Conf.PRE_OCCUPY_MINUTE
        // minutes, unlike the charging-spot check in applyResource.
        return preOccupyManager.preOccupy(Long.parseLong(applierId),spot.getId(),true);
    }

    @Override
    public void releaseResource(String applierId, Spot spot) {
        logger.info("vehicle ["+applierId+"] release resource ["+spot.toString()+"]");
        // Opt releases the node first, so thirdRelease reports the chain that remains afterwards.
        opt.releaseNode(Long.parseLong(applierId),spot.getId());
        thirdRelease(applierId);
    }

    @Override
    public List<Spot> getOccupiedResource(String applierId) {
        // Ids with no cached Spot are dropped, so the list can be shorter than Opt's occupied
        // list; the order follows Opt's list.
        List<Long> ids = opt.occupyList(Long.parseLong(applierId));
        return spotCacheManager.getList(ids);
    }

    @Override
    public List<Spot> getOccupiedAllResource(String applierId) {
        List<Long> ids = opt.occupyList(Long.parseLong(applierId));
        List<Spot> result = spotCacheManager.getList(ids);
        // The vehicle's live pre-occupied spot, if any, is appended after the occupied chain.
        Long preOccupySpotId = preOccupyManager.getSpotByVehicle(Long.parseLong(applierId));
        if (preOccupySpotId!=null){
            result.add(spotCacheManager.get(preOccupySpotId));
        }
        return result;
    }




    @Override
    public void releaseAllResource(String ownerId) {
        logger.info("vehicle ["+ownerId+"] release all resource ");
        // Opt occupation and the pre-occupation entry are both cleared before the third party is
        // told, so its release call sees what is left for this vehicle.
        opt.releaseOneCar(Long.parseLong(ownerId));
        preOccupyManager.releaseVehicle(Long.parseLong(ownerId));
        thirdRelease(ownerId);
    }

    @Override
    public void releaseAllResourceBesidesCurrentOne(String ownerId, Spot currentOne) {
        logger.info("vehicle ["+ownerId+"] release all spot besides current spot ["+currentOne+"]");
        // releaseAllResourceBesidesSpecified already calls thirdRelease, and the call below
        // repeats it with the same remaining chain.
        releaseAllResourceBesidesSpecified(ownerId,currentOne);
        thirdRelease(ownerId);
    }

    @Override
    public void releaseAllResourceBesidesSpecified(String ownerId, Spot... specifiedSpots) {
        logger.info("vehicle ["+ownerId+"] release all spot besides special spot ["+ Arrays.toString(specifiedSpots));
        // Only the ids are used: Opt keeps the listed nodes and releases this vehicle's other
        // nodes.
        List<Long> ids = Arrays.stream(specifiedSpots).map(Spot::getId).collect(Collectors.toList());
        getOccupiedResource(ownerId);
        opt.releaseNodeBeside(Long.parseLong(ownerId),ids);

        thirdRelease(ownerId);
    }

    @Override
    public Long findOccupiedVehicleIdBySpot(Spot spot) {
        // Only working cars are scanned, so a spot held only by a resting car is reported as
        // unoccupied; the first matching car wins.
        List<Car> car_works=opt.getCarWorks();
        for ( Car car_work : car_works){
            for (Long id : car_work.occupyList) {
                if (spot.getId()==id){
                    logger.info("spot ["+spot.getCode()+"] occupied by vehicle ["+car_work.id+"]");
                    return car_work.id;
                }
            }
        }
        logger.info("spot ["+spot.getCode()+"] not occupied by anybody");
        return null;
    }

    @Override
    public Spot getRealReleaseSpot(String applyId, Spot currentSpot) {
        logger.info("calculate real release spot"+currentSpot);
        // Walks the applier's occupied chain while remembering the previous node id and returns
        // the spot just before currentSpot; for chain A,B,C and currentSpot C the result is B. If
        // the applier is not a working car or currentSpot is not in its chain, null is returned.
        List<Car> car_works=opt.getCarWorks();
        Long id=null;
        for ( Car car_work : car_works){
            if (car_work.id==Long.parseLong(applyId)){
                for (Long nodeId : car_work.occupyList) {
                   if (nodeId==currentSpot.getId()){
                       logger.info("real release spot "+spotCacheManager.get(id));
                       return spotCacheManager.get(id);
                   }
                    id=nodeId;
                }
            }
        }
        logger.info("real release spot "+null);
        return null;
    }

    private boolean notPreOccupiedByOther(String applierId, Spot spot) {
        // Only charging spots are checked for reservations. The check passes isFlush false, so the
        // entry it records has already lapsed on any later check. It fails when another working
        // car occupies the spot, when another vehicle holds a live reservation on it, or when this
        // vehicle holds a live reservation on a different spot.
        if (SpotType.SPOT_TYPE_CHARGING.equals(spot.getType())) {
            return preOccupyManager.preOccupy(Long.parseLong(applierId), spot.getId(),false);
        }
        return true;

    }

    private void thirdRelease(String vehicleId) {
        if (thirdTraffic==null){
            return;
        }
        // The codes sent are those of the spots the vehicle still occupies after the release, not
        // the released ones.
        List<String> collect = getOccupiedResource(vehicleId).stream().map(Spot::getCode).collect(Collectors.toList());
        thirdTraffic.release(collect,vehicleId);
    }

    private List<Spot> resourceChainMerge(String applierId, List<Spot> path) {
        List<Spot> occupiedResource = getOccupiedResource(applierId);
        // With nothing occupied, the filtered path is returned unchanged.
        if (occupiedResource!=null&&occupiedResource.size()>0){
            // Finds the last position of the path's first spot in the current chain, then checks
            // that the chain's tail from there is a prefix of the new path. For chain A,B,C and
            // path B,C,D the tail B,C matches and the result is A,B,C,D; for path B,X the match
            // fails and the result is A,B,C,B,X.
            int index = occupiedResource.lastIndexOf(path.get(0));
            if (index!=-1){
                List<Spot> spots = occupiedResource.subList(index, occupiedResource.size());
                boolean flag=true;
                // A path shorter than the tail can never match.
                if (path.size()>=spots.size()){
                    int i=0;
                    for (Spot spot : spots) {
                        if (path.size()>i){
                            if (spot.getId()!=path.get(i).getId()){
                                flag=false;
                            }
                            i++;
                        }else {
                            break;
                        }
                    }
                }else{
                    flag=false;
                }
                if (flag){
                    // The tail is dropped and replaced by the whole path, which already starts
                    // with the same spots.
                    List<Spot> newPath = occupiedResource.subList(0, index);
                    newPath.addAll(path);
                    path=newPath;
                    logger.info("vehicle ["+applierId+"] merge resource chain ["+path.toString()+"]");
                    return path;
                }
            }
            // When there is no match, or the path's first spot is not held, the path is appended
            // after the full chain.
            List<Spot> newPath = new ArrayList<>(occupiedResource);
            newPath.addAll(path);
            path=newPath;
            logger.info("vehicle ["+applierId+"] merge resource chain ["+path.toString()+"]");
        }
        return path;
    }

    private List<Spot> thirdApply(List<Spot> spots, String applierId) {
        if (thirdTraffic==null){
            return spots;
        }
        List<Spot> list = new ArrayList<>();
        // Spots are offered one at a time in order and the first refusal ends the list, so the
        // result is a prefix of the input.
        for (Spot spot : spots) {
            boolean apply = thirdTraffic.apply(spot.getCode(), applierId);
            if (!apply){
                break;
            }
            list.add(spot);
        }
        return list;
    }


    /**
     * 解析封锁区和不扩展点配置，更新拓扑中的封锁信息并保存配置
     */
    @Override
    public boolean updateSpotMap(String json) {
        JSONArray arr,spotInfo;
        try{
            // Only the first object of the array is read; a parse error, a null result or an empty
            // array ends in the catch and returns false with no state changed.
            JSONArray jobArray = JSON.parseArray(json);
            JSONObject job = jobArray.getJSONObject(0);
            arr = job.getJSONArray("block-info");
            spotInfo=job.getJSONArray("spot-info");
        }catch (Exception e){
            this.logger.error("解析发生异常", e);
            return false;
        }
        // A config without its spot-info array is refused before anything is changed.
        if (spotInfo == null) {
            this.logger.error("spot-info missing in " + json);
            return false;
        }
        this.logger.info("update block config =" + json);
        // Blocks and swells are cleared on every topology node before loading, so the new
        // block-info replaces the old blocking instead of adding to it.
        Topo.topoMap.forEach((k, e) -> {
            if (e.blocks != null) {
                e.blocks.clear();
            }
            if (e.swells != null) {
                e.swells.clear();
            }
        });
        Conf.loadBlock(arr);
        // The new no-expand spots replace the earlier ones.
        Conf.NO_EXPAND_SPOT_SET.clear();
        for ( Object o : spotInfo) {
            // Each entry is converted through its string form, so numbers and numeric strings are
            // both accepted; a non-numeric entry throws NumberFormatException, which is not caught
            // here.
            Conf.NO_EXPAND_SPOT_SET.add(Long.parseLong(String.valueOf(o)));
        }

        // 保存最近一次的配置
        FileTools.saveFile(RECENT_CONFIG_FILE_NAME,json);
        return true;

    }



    /**
     * 地图变化后，重新计算拓扑并重新初始化调度
     */
    @Override
    public boolean updateMapCycle(Long domainId, Long mapId) {
        Lock lock=null;
        try{
            // Domains not in Conf.DOMAIN_ID_LIST are refused before the lock is taken, so lock
            // stays null and the finally block has to check it.
            if (!Conf.DOMAIN_ID_LIST.contains(domainId)){
              return false;
            }
            lock=opt.lock;
            lock.lock();

            // The spot cache is refreshed before the topology is computed, so the loop below can
            // copy each node's code and type from it.
            Map mapInfo = mapInfoApi.getMapInfo(mapId);
            spotCacheManager.updateMap(mapId,mapInfo.getSpots());
            java.util.Map<Long, Node> nodes=new HashMap<>();
            Topo.doCal(mapInfo, nodes);
            nodes.forEach((k,v)->{
                Spot spot = spotCacheManager.get(k);
                if (spot!=null){
                    v.name=spot.getCode();
                    v.spotType=spot.getType();
                }
                // Null neighbour lists are replaced with empty ones; nodes whose id has no cached
                // spot keep their name and type unset.
                if (v.connectNodes==null){
                    v.connectNodes=new ArrayList<>();
                }
                if (v.fromNodes==null){
                    v.fromNodes=new ArrayList<>();
                }
            });
            Topo.updateTopo(mapId,nodes);
            circleStrategyConfig.parseBlockConfig();

            // Old cycles for this map are dropped and the new topology is set before Opt is
            // reinitialised and new car tasks are computed, all under the same lock.
            opt.pro.clearCycleByMapId(mapId);
            opt.pro.setTopo(nodes);
            opt.init();
            opt.calNewCarTask();
            return true;
        }catch (Exception e){
            logger.error("update map cycle error",e);
            return false;
        }finally {
            if (lock!=null){
                lock.unlock();
            }
        }

    }

    private List<Spot> filterApplySpot(List<Spot> list,String robotId) {
        List<Spot> occupiedResource = getOccupiedResource(robotId);
        double sum = 0d;
        Spot spot1 = null;
        if (occupiedResource.size()>0){
            spot1=occupiedResource.get(0);
        }
        List<Spot> result=new ArrayList<>();
        // First sums the straight-line length of the chain already occupied; if that sum exceeds
        // Conf.APPLY_MAX_DISTANCE, no spot can be applied.
        for (int i = 1; i < occupiedResource.size(); i++) {
            Spot spot2 = occupiedResource.get(i);
            if (spot1==null){
                spot1=spot2;
            }
            sum += Math.sqrt(((spot1.getX()-spot2.getX())*(spot1.getX()-spot2.getX()))
                    + ((spot1.getY()-spot2.getY())*(spot1.getY()-spot2.getY())));
            spot1=spot2;
        }
        if (sum>Conf.APPLY_MAX_DISTANCE){
            return result;
        }
        // Requested spots are then added while the sum grows from the last occupied spot, and the
        // spot that crosses the limit is still included. With a limit of 10, an occupied length of
        // 8 and spots 3 units apart, the first spot brings the sum to 11 and is returned alone.
        // With nothing occupied, the first spot is measured from itself and adds 0.
        for (Spot spot : list) {
            if (spot1==null){
                spot1=spot;
            }
            result.add(spot);
            sum += Math.sqrt(((spot1.getX()-spot.getX())*(spot1.getX()-spot.getX()))
                    + ((spot1.getY()-spot.getY())*(spot1.getY()-spot.getY())));
            if (sum>Conf.APPLY_MAX_DISTANCE){
                return result;
            }
            spot1=spot;
        }
        return result;
    }

    /**
     * Returns null, not an empty list.
     */
    @Override
    public List<Pair<Long, Spot>> tryAcquireAvoidPoints() {
        return null;
    }

    /**
     * Reports success without changing any state.
     */
    @Override
    public boolean freezeTraffic(Long vehicleId, boolean isFreeze) {
        return true;
    }

    /**
     * The arguments are ignored and nothing is stored.
     */
    @Override
    public void setVehicleScale(Double front, Double back, Double left, Double right) {

    }

    @Override
    public void setShelfScale(Double front, Double back, Double left, Double right) {

    }

    /**
     * Always returns an empty list, whatever the arguments.
     */
    @Override
    public List<Line> checkExceptionLines(Long vehicle, List<Spot> path, List<Long> exceptionVehicles) {
        return new ArrayList<>();
    }

    @Override
    public List<Long> checkAllVehicleExceptionLines(List<Long> exceptionVehicles) {
        return new ArrayList<>();
    }
}

/*
 * Tracks, for each applier, a stored list of spot resources along its planned path and moves each
 * resource through its states as spots are pre-applied, applied and released. generateResource
 * turns a path into resources. It groups each run of spots joined by double-directed lines under
 * the run's first resource as a flat list of children, and it may hang a new run off the applier's
 * last held root. applyResource and releaseResource find nodes in that tree by flattening it
 * parent-first. They check point availability, blocks and external devices, change the resource
 * objects in place and mostly write the list back through trafficManagementService. Map, scale and
 * avoid-point operations are not handled here and return fixed values.
 */
package com.raltafen.traffic.management.service.provider.strategy.doubleline;

import com.alibaba.dubbo.config.annotation.Reference;
import com.google.common.collect.Lists;
import com.raltafen.map.info.api.MapInfoApi;
import com.raltafen.map.info.enums.SpotType;
import com.raltafen.map.info.model.Line;
import com.raltafen.map.info.model.Spot;
import com.raltafen.traffic.management.model.Pair;
import com.raltafen.traffic.management.service.provider.base.ResourceManager;
import com.raltafen.traffic.management.service.provider.base.ResourceState;
import com.raltafen.traffic.management.service.provider.resource.externalDev.ExternalDev;
import com.raltafen.traffic.management.service.provider.resource.externalDev.ExternalDevBindCondition.ExternalDevBindManager;
import com.raltafen.traffic.management.service.provider.resource.externalDev.externalDevManager.ExternalDevManager;
import com.raltafen.traffic.management.service.provider.strategy.doubleline.block.Block;
import com.raltafen.traffic.management.service.provider.strategy.doubleline.block.BlockManager;
import com.raltafen.traffic.management.service.provider.strategy.doubleline.service.BlockService;
import com.raltafen.traffic.management.service.provider.strategy.doubleline.service.TrafficManagementService;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.util.CollectionUtils;

/**
 * Receives the Spring context through ApplicationContextAware so that external device managers can
 * be looked up by class at run time.
 */
public class DoubleLineResourceManager implements ResourceManager,ApplicationContextAware {

    private Logger logger=LoggerFactory.getLogger(DoubleLineResourceManager.class);

    /**
     * Source and store of each applier's resource list, and the judge of whether a point is free;
     * the list read here holds only top-level resources.
     */
    @Resource
    TrafficManagementService<DoubleLineSpotResource> trafficManagementService;

    /**
     * Used only to test whether two spots are joined by a double-directed line, which decides how
     * resources are grouped.
     */
    @Reference(version = "${map.service.version}")
    MapInfoApi mapInfoApi;

    /**
     * Binds blocks to new resources, acquires them when a resource is applied and releases them on
     * failure or release.
     */
    @Resource
    BlockManager blockManager;

    @Resource
    ExternalDevBindManager externalDevBindManager;

    /**
     * Used only to decrement block reference counts when a duplicated child resource is dropped.
     */
    @Resource
    BlockService blockService;

    /**
     * Set by Spring through setApplicationContext; it must be set before any external device is
     * applied or released.
     */
    private ApplicationContext context;


    private String BLOCK_KEY_PREFIX="BLOCK:";

    @Resource
    RedisTemplate<String, String> redisTemplate;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.context = applicationContext;
    }

    /**
     * Builds resources for the path. The new resources either become new roots or, when the path
     * continues the last held root, are appended as that root's children. The stored list is then
     * updated with the result.
     */
    @Override
    public void generateResource(String applierId, List<Spot> path, Spot nextOrderTargetPoint, Boolean isAdjustByPoint,
                                 Boolean isReDispatch, List<Spot> reDispatchPath) {

        // Collectors.toList builds a new list, so removing the first spot below changes only this
        // copy and not the caller's list; SECOND_SPOT entries never become resources.
        path=path.stream().filter(spot -> !SpotType.SECOND_SPOT.equals(spot.getType())).collect(Collectors.toList());
        List<DoubleLineSpotResource> resourceList= Lists.newArrayList();
        // Becomes true when the first remaining path spot and the last node under lastRes are
        // joined by a double-directed line.
        boolean preResourceDoubleLine=false;
        // Only roots are returned here; their children are reached through iterateResource.
        List<DoubleLineSpotResource> oldResList=trafficManagementService.getRelativeResource(applierId);
        // 查找不处于预占用和未占用状态的最后一个资源
        DoubleLineSpotResource lastRes=findLastUnPreOccupiedResource(oldResList);

        // Example: lastRes R has children X and Y, and Y is OCCUPIED on spot P. For the path [P,
        // Q], P is dropped as already held, and if Y to Q is double-directed, Q is later attached
        // under R.
        if(lastRes!=null){
            // Parent-first order puts the last child of the deepest branch at the end, which is
            // the node compared with the path's first spot.
            List<DoubleLineSpotResource> treeToResList=iterateResource(lastRes);
            // 最后一个资源
            DoubleLineSpotResource treeLastRes=treeToResList.get(treeToResList.size()-1);
            // 如果最后一个资源为占用状态，且与移动路径中的第一个spot相等，则删除移动路径中的第一个spot
            if(path.size()>0 && treeLastRes.getState()== ResourceState.OCCUPIED && treeLastRes.getSpot().getId()==path.get(0).getId()){
                // 这边是提取列表中的第一个spot和oldResList最后一个资源是同一个地方，直接删除
                path.remove(0);
            }
            // 判断路径第一个spot以及最后一个资源上的最后一个spot是双车道，则为true
            preResourceDoubleLine = path.size()>0?mapInfoApi.isDoubleDirectedLine(path.get(0).getId(),treeToResList.get(treeToResList.size()-1).getSpot().getId()):false;
        }

        // While non-null, each new resource is added to this node's children instead of becoming a
        // root. It points at the first resource of the current run, or at lastRes, and never at
        // the previous spot, so a run stays one level deep.
        DoubleLineSpotResource parentResource=null;
        // 判断是否pre上一个资源是否为双向线路，或者这次循环的路径第一个spot是否在previous的资源中
        if(preResourceDoubleLine||(lastRes!=null && path.size()>0&& lastRes.includeSpot(path.get(0)))){
            // Attaching to lastRes rather than to its last child keeps the extended run as
            // siblings under one root.
            parentResource=lastRes;
        }
        // Example with no parent at the start: for spots A, B, C, D, where A-B and B-C are
        // double-directed and C-D is not, A becomes a root and the parent. B and C become children
        // of A, the single line resets the parent, and D becomes a new root.
        for(int i=0;i<path.size();i++){
            Spot startSpot=path.get(i);
            if(SpotType.SECOND_SPOT.equals(startSpot.getType())){
                continue;
            }
            // 包装spot至资源占用对象
            DoubleLineSpotResource resource=wrapSpot(startSpot);
            // 将此资源占用对象绑定块
            blockManager.bindBlock(resource);
            // 如果前一对路径（path）和最后一个资源相互关联，则把此资源占用对象与最后一个资源相互关联，否则重新添加至资源占用列表中
            if(parentResource!=null){
                // 最后一个资源添加下级资源占用对象
                parentResource.addChildResource(resource);
            }else{
                // Without a parent the resource starts a new root in the list that is added to
                // storage at the end.
                resourceList.add(resource);
            }
            // The last spot has no following line, so it never changes the parent.
            if(i<path.size()-1){
                Spot endSpot=path.get(i+1);
                // 在双向线列表中找和開始結束ID相同的數據
                if(mapInfoApi.isDoubleDirectedLine(startSpot.getId(),endSpot.getId())){
                    // Only the first spot of a run becomes the parent; later spots in the same run
                    // leave it unchanged.
                    if(parentResource==null){
                        //保存父类，使其一下循环中保存its子类
                        parentResource=resource;
                    }
                }else{
                    // A line that is not double-directed ends the run, so the next spot starts a
                    // new root.
                    parentResource=null;
                }
            }

        }

        //update previous resource
        if(preResourceDoubleLine||(lastRes!=null && path!=null && path.size()>0 && lastRes.includeSpot(path.get(0)))){
            // 移除前一个资源中重复的子资源
            removeLastResDuplicatedChildResource(applierId, oldResList);
            // 前一调度重新应用外部设备绑定条件
            applyCondition(oldResList);
            // 缓存更新
            trafficManagementService.updateResourceList(applierId, oldResList);
        }
        // This log shows only the roots made here; spots attached under lastRes were already
        // written back as part of oldResList.
        logger.info("Applier["+applierId+"] generate resource List:"+resourceList);
        // 为新资源应用外部设备绑定条件
        applyCondition(resourceList);
        // 添加新资源并移除未占用的资源
        trafficManagementService.addNewResourceAndRemoveUnOccupiedSpot(applierId, resourceList);
        // Re-reads storage so the log shows the merged list after the unoccupied entries were
        // removed.
        logger.info("Applier["+applierId+"] generate resource and the new resource List is: "+trafficManagementService.getRelativeResource(applierId));

    }

    /**
     * New resources start as UN_OCCUPIED; callers that need another state, such as
     * preApplyResource, set it afterwards.
     */
    private DoubleLineSpotResource wrapSpot(Spot spot){
        DoubleLineSpotResource resource=new DoubleLineSpotResource();
        resource.setSpot(spot);
        // 资源状态默认未占用状态
        resource.setState(ResourceState.UN_OCCUPIED);
        return resource;
    }

    /**
     * 不等于预占用和未占用状态的最后一个资源
     * @param oldResourceList
     * @return
     */
    private DoubleLineSpotResource findLastUnPreOccupiedResource(List<DoubleLineSpotResource> oldResourceList){
        DoubleLineSpotResource lastRes=null;
        if(!CollectionUtils.isEmpty(oldResourceList)){
            // Scans from the end, so the latest root in any other state wins. It returns null for
            // a null or empty list, or when every root is PRE_OCCUPIED or UN_OCCUPIED. Only roots
            // are checked.
            for(int i=oldResourceList.size()-1;i>=0;i--){
                if(oldResourceList.get(i).getState()!= ResourceState.PRE_OCCUPIED&&oldResourceList.get(i).getState()!=ResourceState.UN_OCCUPIED){
                    lastRes=oldResourceList.get(i);
                    break;
                }
            }
        }
        return lastRes;
    }

    /**
     * 移除上一个调度空闲的资源子节点
     * @param applierId
     * @param lastResource
     */
    private void removeLastResDuplicatedChildResource(String applierId,List<DoubleLineSpotResource> lastResource){
        // Precondition: the list must contain such a root, because the result is dereferenced
        // without a null check. generateResource calls this only after it found one in the same
        // list.
        DoubleLineSpotResource lastRes=findLastUnPreOccupiedResource(lastResource);
        // Despite its name, this collects the children that are kept; it replaces the child list
        // at the end.
        List<DoubleLineSpotResource> removedChildResources=Lists.newArrayList();
        // Example: the children [X PRE_RELEASED on P, Y OCCUPIED, Z UN_OCCUPIED on P] become [Y,
        // Z]. X has a later unoccupied twin, so its block counts are decremented and it is
        // dropped.
        for(int i=0;i<lastRes.getChildResource().size();i++){
            // 获取子节点（并不是子节点的子节点的子节点的子节点。。。。。。）
            DoubleLineSpotResource targetRes=lastRes.getChildResource().get(i);
            // if 当前资源为准备释放状态
            if(targetRes.getState() == ResourceState.PRE_RELEASED){
                for(int j=i+1;j<lastRes.getChildResource().size();j++){
                    DoubleLineSpotResource comparedRes=lastRes.getChildResource().get(j);
                    // if 当前资源与后面的资源相同spot，且后面的资源不占用，删除掉当前资源
                    if(targetRes.getSpot().equals(comparedRes.getSpot())&&comparedRes.getState()==ResourceState.UN_OCCUPIED){
                        // 如果当前资源节点块不为空，则将块中的引用计数减-
                        if(!CollectionUtils.isEmpty(targetRes.getBlocks())){
                            for(Block block:targetRes.getBlocks()){
                                blockService.minusBlockRefCount(applierId,block);
                            }
                        }
                        // Stopping at the first later twin means each dropped child has its blocks
                        // decremented exactly once.
                        break;
                    }else if(j==lastRes.getChildResource().size()-1){
                        // 后面没有相同spot的未占用资源，保留当前资源
                        removedChildResources.add(targetRes);
                    }
                }
            }else{
                // else 将DoubleLineSpotResource的resource放至列表
                removedChildResources.add(targetRes);
            }
        }
        // 最后的列表放至当前资源的子节点列表里面
        lastRes.setChildResource(removedChildResources);
    }

    /**
     * Applies the spots in order and stops at the first refusal, so the result is the prefix that
     * succeeded. Example: for [A, B, C] where B fails, the result is [A] and C is never tried.
     */
    @Override
    public List<Spot> applyResource(String applierId, List<Spot> spots) {
        List<Spot> availableSpots=Lists.newArrayList();
        for(Spot spot:spots){
            boolean applied=applyResource(applierId,spot);
            if(applied){
                availableSpots.add(spot);
            }else{
                break;
            }
        }
        return availableSpots;
    }

    /**
     * Finds the node for the spot in the applier's flattened tree and occupies it through
     * doApplyResource. If the matching node is already OCCUPIED, it returns true with no new
     * check.
     */
    protected boolean applyResource(String applierId, Spot spot) {
        DoubleLineSpotResource resource=null;
        List<DoubleLineSpotResource> resourceTreeToList=Lists.newArrayList();
        //get previous resource
        List<DoubleLineSpotResource> resources=trafficManagementService.getRelativeResource(applierId);
        // 放入资源占用的比较对象（一级级往下）
        resources.forEach(res -> resourceTreeToList.addAll(iterateResource(res)));

        //获取相关比较的找最近的匹配的资源占用
        if(!CollectionUtils.isEmpty(resourceTreeToList)){
            for (DoubleLineSpotResource res : resourceTreeToList) {
                // if 未占用且包含当前spot，则选中此资源
                if (ResourceState.UN_OCCUPIED == res.getState() && res.includeSpot(spot)) {
                    resource = res;
                    break;
                }
            }
        }
        // if 比较对象为空，或者呢资源不包含指定的spot，则查看已占用的资源
        if (resource == null || !resource.includeSpot(spot)) {
            // Fallback: a held node whose own spot equals the spot. When that node is OCCUPIED,
            // the method returns true below without applying again.
            logger.warn("RESOURCE "+resource+" AND SPOT "+spot+" DOES NOT MATCH. Try find occupied resource");
            for (DoubleLineSpotResource res : resourceTreeToList) {
                if (res.unreleasedResource() && res.getSpot().equals(spot)) {
                    resource = res;
                    logger.info("Can Find This Spot["+spot+"] in Occupied Resource["+resource+"]");
                    break;
                }
            }
        }

        if(resource!=null&&resource.includeSpot(spot)){

            if(resource.getState()== ResourceState.OCCUPIED){
                logger.info("This Resource["+resource+"] already apply before");
                return true;
            }
            //经过申请资源
            boolean ret=doApplyResource(applierId,resource,true,spot);
            // Only on success are root-level PRE_OCCUPIED entries for the same spot, left by
            // preApplyResource, marked RELEASED and the list written back; a failure saves nothing
            // here.
            if(ret){
                for(DoubleLineSpotResource res:resources){
                    if(res.getSpot().equals(resource.getSpot()) && res.getState()==ResourceState.PRE_OCCUPIED){
                        // 同一spot的预占用资源标记为已释放
                        res.setState(ResourceState.RELEASED);
                    }
                }
                // 更新资源列表
                trafficManagementService.updateResourceList(applierId,resources);
            }
            return ret;
        }else{
            logger.warn("Can`t find relative resource:"+spot);
            return false;
        }

    }

    /**
     * Asks each device's manager in order. A missing manager or a refusal stops at once with
     * false, while an exception sets false but the loop goes on to the next device. An empty list
     * gives true.
     */
    protected boolean applyExternalResource(List<ExternalDev> devs) {
        boolean ret=true;
        for(ExternalDev dev:devs){
            ExternalDevManager manager=dispatchToExternalManager(dev);
            if(manager==null){
                logger.warn("can not find external dev manager");
                ret=false;
                break;
            }

            try {
                if(manager.applyExternalDev(dev)){
                    continue;
                }else{
                    logger.info("External-Dev:"+dev.getId()+" is not available yet");
                    ret=false;
                    break;
                }
            } catch (Exception e) {
                logger.warn("Apply External Resource:"+dev.getId()+"failed",e);
                ret=false;
            }



        }
        return ret;
    }

    /**
     * Adds a one-spot PRE_OCCUPIED root when the point is available. applyResource later marks
     * such roots RELEASED once the real resource on that spot is occupied.
     */
    @Override
    public boolean preApplyResource(String applierId, Spot spot) {
        boolean ret=trafficManagementService.isPointAvailable(applierId,spot);
        if(ret){
            DoubleLineSpotResource doubleLineSpotResource=wrapSpot(spot);
            doubleLineSpotResource.setState(ResourceState.PRE_OCCUPIED);
            trafficManagementService.addPreOccupiedResource(applierId, Lists.newArrayList(doubleLineSpotResource));
        }
        logger.info("Applier["+applierId+"] can"+(ret?"":" NOT")+" PRE apply resource spot["+spot+"];");
        return ret;
    }

    /**
     * Finds the first held root that includes the spot, releases held roots in front of it,
     * pre-releases the node on the spot, and frees the whole root once its last node is
     * pre-released. It does nothing when the list is empty or no root matches.
     */
    @Override
    public void releaseResource(String applierId, Spot spot) {
        List<DoubleLineSpotResource> resourceList=trafficManagementService.getRelativeResource(applierId);
        DoubleLineSpotResource targetResource=null;
        if(!CollectionUtils.isEmpty(resourceList)){

            for (DoubleLineSpotResource res : resourceList) {
                // 如果有不等于預占用和未占用狀態和資源包含指定的spot,则赋于指定的資源
                if (res.unreleasedResource() && res.includeSpot(spot)) {
                    targetResource = res;
                    break;
                }
            }
            if (targetResource == null) {
                logger.warn("Can not find this Spot" + spot + "in the resource list:" + resourceList);
                return;
            }
            // 此資源启始以上跳过的數據
            List<DoubleLineSpotResource> skippedRes = resourceList.subList(0,resourceList.indexOf(targetResource));
            if(!CollectionUtils.isEmpty(skippedRes)){
                logger.info("Applier["+applierId+"]: skipped Res:"+skippedRes);
                skippedRes.forEach(resource->{
                            if(resource.unreleasedResource() && resource.getState()!=ResourceState.PRE_OCCUPIED){
                                logger.warn("Applier["+applierId+"]Might Skip Resource:"+resource+"; and try release it");
                                doReleaseResource(applierId,resource,resourceList);
                            }
                        }
                );
            }
            // 預釋放position
            preReleaseResource(applierId, targetResource,spot);
            logger.info("Applier["+applierId+"] try pre release spot "+spot);
            // A root without children is freed as soon as it is pre-released. A root with children
            // is freed only when the last node in parent-first order is PRE_RELEASED.
            if(isLastChildPreRelease(targetResource)){
                //剩余資源完全釋放
                doReleaseResource(applierId,targetResource,resourceList);
            }
            // cache更新
            trafficManagementService.updateResourceList(applierId,resourceList);

        }
    }

    public List<DoubleLineSpotResource> getResourceList(String ownerId){
        return trafficManagementService.getRelativeResource(ownerId);
    }

    /**
     * Acquires the blocks, if there are any, and checks the point, then recurses over the children
     * with markOccupied false. That checks their points and blocks but leaves them UN_OCCUPIED;
     * they become OCCUPIED only when their own spot is applied later. The spot argument is used
     * only for logging.
     */
    protected boolean doApplyResource(String applierId,DoubleLineSpotResource doubleLineSpotResource,boolean markOccupied,Spot spot){
        if(CollectionUtils.isEmpty(doubleLineSpotResource.getBlocks()) || blockManager.applyBlock(applierId,doubleLineSpotResource.getBlocks(),markOccupied)){
            boolean ret=applyResource(applierId,doubleLineSpotResource,markOccupied);
            //循环申请子资源
            boolean childrenOccupied=true;
            if(ret){
                logger.info("doApplyResource => Applier["+applierId+"] can apply spot["+doubleLineSpotResource.getSpot()+"]; try apply children resource resource if necessary");
                for(DoubleLineSpotResource res:doubleLineSpotResource.getChildResource()){
                    if(!doApplyResource(applierId,res,false,spot)){
                        childrenOccupied=false;
                        break;
                    }
                }
            }else{
                logger.info("doApplyResource =>Applier["+applierId+"] can not apply spot["+doubleLineSpotResource.getSpot()+"]; should roll back");
            }

            // A failed child rolls back this resource and its direct children, not grandchildren.
            // When this resource's own point check failed, childrenOccupied stays true, so no
            // rollback runs.
            if(!childrenOccupied){
                // 所有資源
                List<DoubleLineSpotResource> resources=getResourceList(applierId);
                // 回滾中的資源释放
                rollbackReleaseResource(applierId,doubleLineSpotResource,resources);
                for(DoubleLineSpotResource res:doubleLineSpotResource.getChildResource()){
                    rollbackReleaseResource(applierId,res,resources);
                }
            }
            ret=ret&&childrenOccupied;
            // External devices are requested only for the node the caller asked to mark occupied,
            // and only after its point and children succeeded.
            if (markOccupied) {
                if(ret&& !CollectionUtils.isEmpty(doubleLineSpotResource.getApplyExternalDevs())){
                    logger.info("Applier["+applierId+"] still need to apply external dev:"+doubleLineSpotResource.getApplyExternalDevs());
                    ret=applyExternalResource(doubleLineSpotResource.getApplyExternalDevs());
                    if(!ret){
                        // A refused device gives the point back, as a failed child does.
                        rollbackReleaseResource(applierId,doubleLineSpotResource,getResourceList(applierId));
                    }
                }
                logger.info("Applier["+applierId+"] can"+(ret?"":" NOT")+" apply resource spot["+spot+"];");
            }

            // Releases this resource's blocks whenever the point, a child or an external device
            // failed.
            if(!ret){
                // 如果状态为false，则释放块连接
                blockManager.releaseBlocks(applierId,doubleLineSpotResource.getBlocks());
            }
            return ret;
        }else{
            // The blocks were refused, so neither the state nor the point was touched.
            return false;
        }
    }

    /**
     * Frees the point and the external devices unless another held root in curResList includes the
     * same spot. It then releases the blocks if the node is still held, marks it RELEASED and
     * recurses into the children. A null or empty curResList skips the sharing check. Always
     * returns true.
     */
    protected boolean doReleaseResource(String applierId,DoubleLineSpotResource doubleLineSpotResource,List<DoubleLineSpotResource> curResList){
        if(!CollectionUtils.isEmpty(curResList)&& isSpotRefByOtherOccupiedRes(doubleLineSpotResource,curResList)){
            //如果a块绑定b1和b2，b1不占用b2占用，则b1清空在等待中
            logger.info("This Spot["+doubleLineSpotResource.getSpot()+"] Ref By Other Occupied Resource, can not release lock now");
        }else{
            // The point is freed through the traffic service only for resources without blocks.
            if(CollectionUtils.isEmpty(doubleLineSpotResource.getBlocks())){
                boolean ret=trafficManagementService.releaseOccupiedPoint(applierId,doubleLineSpotResource.getSpot());
                logger.info("Applier["+applierId+"] can"+(ret?"":" NOT")+" release point["+doubleLineSpotResource.getSpot()+"]");
            }

            // 外部设备如果此spot中有的话，清除
            this.releaseExternalDev(doubleLineSpotResource);
        }

        // 未完全释放的资源都须将block释放，好使其它任务可以占用此资源
        if(doubleLineSpotResource.unreleasedResource()){
            // This check reads the current state, so it must run before the state is overwritten
            // with RELEASED below.
            blockManager.releaseBlocks(applierId,doubleLineSpotResource.getBlocks());
        }

        // Set only after the external devices and blocks are handled, because both of those checks
        // read the state that this overwrites.
        doubleLineSpotResource.setState(ResourceState.RELEASED);
        for(DoubleLineSpotResource res:doubleLineSpotResource.getChildResource()){
            doReleaseResource(applierId,res,curResList);
        }

        return true;
    }

    /**
     * Checks only the list's own entries, not their children, and excludes the resource itself
     * through equals. True means another held entry still covers the spot.
     */
    private boolean isSpotRefByOtherOccupiedRes(DoubleLineSpotResource doubleLineSpotResource,List<DoubleLineSpotResource> curResList){
        boolean ret=false;
        Spot targetSpot=doubleLineSpotResource.getSpot();
        for(DoubleLineSpotResource res:curResList){
            if(res.unreleasedResource() && res.includeSpot(targetSpot) && !res.equals(doubleLineSpotResource)){
                ret=true;
                break;
            }
        }
        return ret;
    }

    /**
     * Sets OCCUPIED only when the point is available and markOccupied is set. In every other case,
     * including an unavailable point, the state is reset to UN_OCCUPIED. It returns the
     * availability alone.
     */
    protected boolean applyResource(String applierId, DoubleLineSpotResource resource, boolean markOccupied){
        boolean ret=trafficManagementService.isPointAvailable(applierId,resource.getSpot());
        if(ret && markOccupied){
            resource.setState(ResourceState.OCCUPIED);
        }else{
            resource.setState(ResourceState.UN_OCCUPIED);
        }
        return ret;
    }

    /**
     * Frees the point unless another held entry covers the spot, and always resets the state to
     * UN_OCCUPIED so that the node can be applied again. Blocks and external devices are left to
     * the caller.
     */
    protected boolean rollbackReleaseResource(String applierId,DoubleLineSpotResource resource,List<DoubleLineSpotResource>resources){
        boolean ret=false;
        if(!isSpotRefByOtherOccupiedRes(resource,resources)){

            ret=trafficManagementService.releaseOccupiedPoint(applierId,resource.getSpot());
            logger.info("Applier["+applierId+"] can "+(ret?"":" NOT ")+" ROLL BACK RELEASE resource["+resource+"]");
        }else{
            logger.info("This Spot Resource["+resource+"] occupied by other resource; can not ROLL BACK RELEASE now");
        }
        resource.setState(ResourceState.UN_OCCUPIED);
        return ret;
    }

    /**
     * Marks the OCCUPIED node on the spot as PRE_RELEASED, searching this node first and then its
     * children depth-first, and returns whether one was found. Before that, OCCUPIED nodes that
     * come earlier in parent-first order than the first match are treated as skipped and
     * pre-released on their own spots.
     */
    protected boolean preReleaseResource(String applierId, DoubleLineSpotResource resource,Spot spot) {

        DoubleLineSpotResource skipTargetRes=null;
        List<DoubleLineSpotResource> resourceTreeToList = Lists.newArrayList();
        resourceTreeToList.addAll(iterateResource(resource));
        //排除有已占用資源 下标
        for(DoubleLineSpotResource res:resourceTreeToList){
            if(res.getState().equals(ResourceState.OCCUPIED)&&res.getSpot().equals(spot)){
                skipTargetRes=res;
                break;
            }
        }

        //有可能跳过中间待释放的节点
        int endIndex=resourceTreeToList.indexOf(skipTargetRes);
        // With no match, indexOf(null) gives -1, which is clamped to 0, so nothing is skipped.
        // Example: for root R with children S and T, all OCCUPIED, releasing S's spot first
        // pre-releases R as skipped. The child loop then marks S PRE_RELEASED, and T stays
        // OCCUPIED.
        endIndex=endIndex>0?endIndex:0;
        List<DoubleLineSpotResource> skippedRes=resourceTreeToList.subList(0,endIndex);
        if(!CollectionUtils.isEmpty(skippedRes)){

            skippedRes.forEach(res->{
                if(res.getState()==ResourceState.OCCUPIED){
                    logger.warn("Applier["+applierId+"]Might Skip Resource:"+res+"; and PRE-RELEASE it");
                    // 递归预释放被跳过的资源
                    preReleaseResource(applierId,res,res.getSpot());
                }
            });

        }

        // Devices are released before the state changes because releaseExternalDev acts only on
        // OCCUPIED resources.
        if(resource.getSpot().equals(spot) &&resource.getState()== ResourceState.OCCUPIED){
            // 释放外部设备
            releaseExternalDev(resource);
            resource.setState(ResourceState.PRE_RELEASED);
            return true;
        }else {
            if(!CollectionUtils.isEmpty(resource.getChildResource())){
                for (DoubleLineSpotResource res : resource.getChildResource()) {
                    if (preReleaseResource(applierId, res,spot)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 释放外部设备信息，如果在当前结构中占用的话
     * @param doubleLineSpotResource
     */
    private void releaseExternalDev(DoubleLineSpotResource doubleLineSpotResource) {
        // Acts only while the resource is OCCUPIED. A failure or a missing manager for one device
        // is logged, and the remaining devices are still tried.
        if(doubleLineSpotResource.getState() == ResourceState.OCCUPIED && !CollectionUtils.isEmpty(doubleLineSpotResource.getReleaseExternalDevs())) {
            for(ExternalDev dev:doubleLineSpotResource.getReleaseExternalDevs()){
                if(dev != null) {
                    logger.info("Spot Resource[" + doubleLineSpotResource + "] include external dev[" + dev + "]; need release it together" );
                    ExternalDevManager manager=dispatchToExternalManager(dev);
                    if(manager!=null){
                        try {
                            manager.releaseExternalDev(dev);
                        } catch (Exception e) {
                            logger.warn("try release external dev failed",e);
                        }
                    }else {
                        logger.warn("can not find this external dev manager");
                    }
                }
            }
        }
    }

    /**
     * 经过预释放的每个资源是否都为预释放状态，
     * @param resource
     * @return
     */
    protected boolean isLastChildPreRelease(DoubleLineSpotResource resource) {
        // 没有下游时以本身状态为准
        boolean ret = resource.getState() == ResourceState.PRE_RELEASED;
        // Middle children are not checked. Example: R with children S OCCUPIED and T PRE_RELEASED
        // counts as fully pre-released.
        if (!CollectionUtils.isEmpty(resource.getChildResource())) {
            // 有下游时以最后一个子资源的状态为准
            List<DoubleLineSpotResource> treeToList = iterateResource(resource);
            DoubleLineSpotResource lastRes = treeToList.get(treeToList.size() - 1);
            ret = lastRes.getState() == ResourceState.PRE_RELEASED;
        }

        return ret;
    }

    @Override
    public List<Spot> getOccupiedResource(String applierId) {
        // Includes every node under a held root whatever that node's own state, including
        // UN_OCCUPIED children.
        List<DoubleLineSpotResource> resourceList = trafficManagementService.getRelativeResource(applierId);
        List<DoubleLineSpotResource> occupiedList = Lists.newArrayList();
        for (DoubleLineSpotResource res : resourceList) {
            if (res.unreleasedResource()) {
                occupiedList.addAll(iterateResource(res));
            }
        }
        List<Spot> spotList = occupiedList.stream().map(DoubleLineSpotResource::getSpot).collect(Collectors.toList());
        // distinct drops repeated spots and keeps the order in which they were first seen.
        return spotList.stream().distinct().collect(Collectors.toList());
    }

    @Override
    public List<Spot> getOccupiedAllResource(String applierId) {
        // Read from the traffic service rather than from this applier's resource tree.
        return trafficManagementService.getVehicleOccupiedSpots(applierId,0L);
    }

    /**
     * Flattens a subtree in pre-order: the node, then each child's subtree in turn. Example: R
     * with children S (whose child is U) and T gives [R, S, U, T]. Lookups of the last node or a
     * predecessor depend on this order.
     */
    private List<DoubleLineSpotResource> iterateResource(DoubleLineSpotResource parentRes){
        List<DoubleLineSpotResource> list=Lists.newArrayList();
        doIterate(list,parentRes);
        return list;
    }

    private void doIterate(List<DoubleLineSpotResource> list,DoubleLineSpotResource parentRes){
        list.add(parentRes);
        for(DoubleLineSpotResource res:parentRes.getChildResource()){
            doIterate(list, res);
        }
    }

    /**
     * Returns null when the device names no manager class; otherwise it returns the Spring bean of
     * that class, and getBean throws if no single bean matches.
     */
    private ExternalDevManager dispatchToExternalManager(ExternalDev dev){
        ExternalDevManager manager=null;
        Class<? extends ExternalDevManager> clazz=dev.managerBy();
        if(clazz!=null){
            manager=context.getBean(clazz);
        }
        return manager;
    }

    /**
     * 释放由vehicle申请的所有资源
     * @param ownerId
     */
    @Override
    public void releaseAllResource(String ownerId) {
        List<DoubleLineSpotResource> resourceTreeToList = Lists.newArrayList();
        List<DoubleLineSpotResource> resources=trafficManagementService.getRelativeResource(ownerId);
        //被拆分后拧成一股绳的资源
        resources.forEach(res -> resourceTreeToList.addAll(iterateResource(res)));

        // Each root is released with a null list, so points are freed without checking whether
        // another root shares them. The stored list is then replaced by an empty one.
        if(!CollectionUtils.isEmpty(resources)){
            resources.forEach(resource->doReleaseResource(ownerId, resource,null));
        }
        trafficManagementService.updateResourceList(ownerId,Lists.newArrayList());
    }

    /**
     * 释放除了当前坐标外的所有申请的资源，包括外部设备
     * @param ownerId
     * @param currentOne
     */
    @Override
    public void releaseAllResourceBesidesCurrentOne(String ownerId,Spot currentOne) {
        // Keeps only held roots that include currentOne, with their nodes moved to PRE_RELEASED
        // except a held node on currentOne itself. Every other root is released with no sharing
        // check. An empty list leaves storage untouched.
        List<DoubleLineSpotResource> relativeResources = trafficManagementService.getRelativeResource(ownerId);
        List<DoubleLineSpotResource> list = Lists.newArrayList();
        if(!CollectionUtils.isEmpty(relativeResources)) {
            for(DoubleLineSpotResource res : relativeResources) {
                if(res.includeSpot(currentOne) && res.unreleasedResource()) {//包含当前坐标并且未释放的资源
                    updateCurrentOnestate(res, currentOne);//其余的释放
                    list.add(res);
                } else {
                    doReleaseResource(ownerId, res, null);//其它所有的都释放
                }
            }
            trafficManagementService.updateResourceList(ownerId, list);
        }
        logger.info("Applier["+ownerId+"] Release All Resource Besides CurrentOne"+currentOne);
    }

    /**
     * 改变当前坐标资源的状态，如果当前的不是已占用或这是预释放，则等于释放所有
     * @param resource
     * @param spot
     */
    private void updateCurrentOnestate(DoubleLineSpotResource resource,Spot spot){
        // Example: R OCCUPIED, with children S OCCUPIED on the spot and T UN_OCCUPIED, becomes R
        // PRE_RELEASED after its devices are released, S unchanged and T PRE_RELEASED.
        if(resource.getSpot().equals(spot)){
            if(resource.getState()==ResourceState.UN_OCCUPIED){
                resource.setState(ResourceState.PRE_RELEASED);
            }
        }else {
            if(resource.getState()==ResourceState.UN_OCCUPIED){
                resource.setState(ResourceState.PRE_RELEASED);
            }else{
                // 释放外部设备
                releaseExternalDev(resource);
                resource.setState(ResourceState.PRE_RELEASED);
            }
        }
        //递归调用改变其它点
        if(!CollectionUtils.isEmpty(resource.getChildResource())) {
            for(DoubleLineSpotResource res : resource.getChildResource()) {
                updateCurrentOnestate(res,spot);
            }
        }
    }

    /**
     * Hands every node of every root, in parent-first order, to the bind manager in one call.
     */
    private void applyCondition(List<DoubleLineSpotResource> resourceList){
        List<DoubleLineSpotResource> resourceTreeToList = Lists.newArrayList();
        resourceList.forEach(res -> resourceTreeToList.addAll(iterateResource(res)));
        externalDevBindManager.applyConditions(resourceTreeToList);
    }

    /**
     * 释放除了指定的坐标外的已申请的资源
     * @param ownerId
     * @param specifiedSpots
     */
    @Override
    public void releaseAllResourceBesidesSpecified(String ownerId, Spot... specifiedSpots) {
        // Works like releaseAllResourceBesidesCurrentOne, but for several spots. Each covering
        // spot runs the state update over the whole root again. With no specified spots, every
        // root is released.
        List<DoubleLineSpotResource> relativeResources = trafficManagementService.getRelativeResource(ownerId);
        List<DoubleLineSpotResource> list = Lists.newArrayList();
        if(!CollectionUtils.isEmpty(relativeResources)) {
            for(DoubleLineSpotResource res : relativeResources) {
                boolean canReleased = true;
                for(Spot specified : specifiedSpots) {
                    if(res.includeSpot(specified) && res.unreleasedResource()) {
                        updateCurrentOnestate(res, specified);
                        // canReleased doubles as a first-match flag, so a root that covers several
                        // specified spots is kept only once.
                        if(canReleased) {
                            list.add(res);
                        }
                        canReleased = false;
                    }
                }
                if(canReleased) {
                    doReleaseResource(ownerId, res, null);
                }
            }
            trafficManagementService.updateResourceList(ownerId, list);
        }
        logger.info("Applier["+ownerId+"] Release All Resource Besides Specified Spots"+specifiedSpots);
    }

    /**
     * 通过spot查找当前占用的车辆
     * @param spot
     * @return
     */
    @Override
    public Long findOccupiedVehicleIdBySpot(Spot spot) {
        // Answered by the traffic service, not from this applier's tree.
        return trafficManagementService.findOccupiedVehicleIdBySpot(spot);
    }

    /**
     * 获取当前位置之前仍占用的真实释放点
     * @param applyId apply 的id
     * @param currentSpot 当前的 spot
     * @return
     */
    @Override
    public Spot getRealReleaseSpot(String applyId, Spot currentSpot) {
        // Returns the spot of the node just before the current one, in parent-first order over the
        // held roots, when that node is OCCUPIED; otherwise it returns null.
        List<DoubleLineSpotResource> relativeResources = trafficManagementService.getRelativeResource(applyId);
        logger.info("apply[{}] get real release spot and find relative resources is {}",applyId,relativeResources);
        if(CollectionUtils.isEmpty(relativeResources)) {
            return null;
        }
        List<DoubleLineSpotResource> unreleased = relativeResources.stream().filter(r -> r.unreleasedResource()).collect(Collectors.toList());
        List<DoubleLineSpotResource> treeListResources = Lists.newArrayList();
        for(DoubleLineSpotResource resource : unreleased) {
            treeListResources.addAll(iterateResource(resource));
        }
        DoubleLineSpotResource currentResource = null;
        // There is no break, so when several OCCUPIED nodes share the current spot's id, the last
        // one is used.
        for(DoubleLineSpotResource treeListResource : treeListResources) {
            if(treeListResource.getSpot().getId()==currentSpot.getId() && ResourceState.OCCUPIED.equals(treeListResource.getState())) {
                currentResource = treeListResource;
            }
        }
        int currentIndex = treeListResources.indexOf(currentResource);
        if(currentIndex == -1) {
            logger.info("apply[{}] can not find current spot {} in relative resources",applyId,currentSpot.getCode());
            return null;
        }
        // The first node has no predecessor to return.
        if(currentIndex==0){
            logger.info("apply[{}] current spot {} is first index in relative resources ",applyId,currentSpot.getCode());
            return null;
        }
        Spot real = null;
        // Example: for the flattened list [A OCCUPIED, B OCCUPIED, C UN_OCCUPIED], current spot B
        // gives A's spot, while current spot A stops above at index 0.
        DoubleLineSpotResource realResource = treeListResources.get(currentIndex-1);
        if(ResourceState.OCCUPIED.equals(realResource.getState())) {
            real = realResource.getSpot();
        }
        logger.info("apply[{}] can {} find real occupied spot {} in relative resources ",applyId,real!=null?"":"not",real);
        return real;
    }

    /**
     * 更新块信息
     * @param json
     * @return
     */
    @Override
    public boolean updateSpotMap(String json) {
        // Always refuses; block map updates are not handled by this manager.
        logger.error("未启动块交管...");
        return false;
    }

    /**
     * 更新环
     * @param domainId
     * @param mapId
     * @return
     */
    @Override
    public boolean updateMapCycle(Long domainId,Long mapId) {
        // Always refuses; map cycle updates are not handled by this manager.
        logger.error("未启动环交管...");
        return false;
    }

    @Override
    public List<Pair<Long, Spot>> tryAcquireAvoidPoints() {
        // No avoid points are produced, and callers receive null rather than an empty list.
        return null;
    }

    /**
     *
     * @param vehicleId 车辆Id
     * @param isFreeze 是否冻结
     * @return
     */
    @Override
    public boolean freezeTraffic(Long vehicleId, boolean isFreeze) {
        // Reports success without changing any state.
        return true;
    }

    /**
     * The vehicle scale is ignored by this manager.
     */
    @Override
    public void setVehicleScale(Double front, Double back, Double left, Double right) {

    }

    /**
     * The shelf scale is ignored by this manager.
     */
    @Override
    public void setShelfScale(Double front, Double back, Double left, Double right) {

    }
    /**
     * 获取与当前点重叠的某坐标到某坐标的范围
     * @param vehicle 车辆
     * @param path 路径
     * @return
     */
    @Override
    public List<Line> checkExceptionLines(Long vehicle, List<Spot> path, List<Long> exceptionVehicles) {
        // Always returns a new empty list; no overlap check is done here.
        return new ArrayList<>();
    }

    @Override
    public List<Long> checkAllVehicleExceptionLines(List<Long> exceptionVehicles) {
        // Always returns a new empty list, whatever vehicles are passed.
        return new ArrayList<>();
    }


}

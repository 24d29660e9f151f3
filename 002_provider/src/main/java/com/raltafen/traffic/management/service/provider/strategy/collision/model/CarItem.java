/*
 * Holds the collision-check state of one applying car: id, planned path, optional temporary and
 * old paths, current spot, scale, heading and flags. Path queries read pathList and, where
 * relevant, nextPathList or oldPathList. setCurrentSpot is the only setter with a side effect: it
 * ends a redispatch once the car has moved into its new path. Equality rests on the id alone.
 */
package com.raltafen.traffic.management.service.provider.strategy.collision.model;

import com.raltafen.map.info.model.Spot;
import com.raltafen.traffic.management.model.Scale;

import java.util.List;
import java.util.Objects;

public class CarItem {

    /**
     * 申请车标识
     */
    private String id;

    /**
     * 申请车的规划路径
     */
    private List<Spot> pathList;

    /**
     * Read only while a redispatch is active: getCheckConflictPath returns it while the car stands
     * on the first spot of the new path, and setCurrentSpot nulls it once the car reaches a later
     * spot.
     */
    private List<Spot> oldPathList;
    /**
     * 临时路径，一般用于中间避让路径
     */
    private List<Spot> nextPathList;

    /**
     * 下一个调度目标
     */
    private Spot nextOrderTarget;
    /**
     * 申请车当前位置
     */
    private Spot currentSpot;

    /**
     * 规格，用来计算车的体积
     */
    private Scale scale;


    /**
     * 车体是否等待中
     */
    private boolean isWaiting;

    /**
     * 车头朝向，也就是车体的角度
     */
    private double theta;

    /**
     * 车跟起始连线角度方式, 判断AB点夹角角度方位的方式
     */
    private Boolean angleByPoint;

    /**
     * 是否禁止组件自动避让
     */
    private boolean freezeTraffic;

    /**
     * 是否为重调度路线
     */
    private boolean isRedispatch;

    /**
     * 最后一次申请的路段
     */
    private Spot lastApplySpot;


    /**
     * Only id and pathList are set here; the other paths, currentSpot and angleByPoint all start
     * as null.
     */
    public CarItem(String applierId, List<Spot> pathIds ) {

        this.id = applierId;
        this.pathList = pathIds;
        this.freezeTraffic = false;
        this.isRedispatch = false;
    }

    /**
     * 对应的点是否在规划路径上面
     */
    public boolean isInPath(Long p){
        // The planned path is searched first, and the temporary path only when it is set.
        if( findSpotInPath( p, pathList )){
            return true;
        }
        if( nextPathList != null ){
            return findSpotInPath( p, nextPathList );
        }
        return false;
    }

    private boolean findSpotInPath( Long p, List<Spot> path ){

        for( Spot spot : path ){
            if( spot.getId() == p ){
                return true;
            }
        }
        return false;
    }

    public String getId() {
        return id;
    }

    /**
     * 根据路径和当前点来返回未完成的路径
     */
    public List<Spot> getUnFinishRoad(){
        // Example: pathList [S1, S2, S3] with currentSpot S2 gives index 1 and returns the view
        // [S2, S3]; a null or off-path current spot returns the whole list.
        int index = pathList.indexOf( currentSpot );
        if( index == -1 ){
            return pathList;
        }
        return pathList.subList( index, pathList.size() );
    }

    @Override
    public boolean equals( Object o ) {
        if( this == o ) return true;
        if( o == null || getClass() != o.getClass() ) return false;
        CarItem carItem = (CarItem) o;
        // Only id is compared, here and in hashCode, so two items with equal ids match whatever
        // their paths.
        return id.equals( carItem.id );
    }

    @Override
    public int hashCode() {
        return Objects.hash( id );
    }

    public void setId( String id ) {
        this.id = id;
    }

    public List<Spot> getPathList() {
        return pathList;
    }

    /**
     * 返回待检测的路径
     */
    public List<Spot> getCheckConflictPath(){
        if( isRedispatch ){
            if( oldPathList == null || currentSpot == null ){
                return pathList;
            }
            // Index 0 means the car has not left the start of the new path, so the old path is
            // still checked; any other index, -1 included, checks the new path.
            int index = pathList.indexOf( currentSpot );
            if( index == 0 ){
                return oldPathList;
            }
        }

        return pathList;
    }

    public void setPathList( List<Spot> pathList ) {
        this.pathList = pathList;
    }

    public Spot getNextOrderTarget() {
        return nextOrderTarget;
    }

    public void setNextOrderTarget( Spot nextOrderTarget ) {
        this.nextOrderTarget = nextOrderTarget;
    }

    public Scale getScale() {
        return scale;
    }

    public void setScale( Scale scale ) {
        this.scale = scale;
    }

    public String getOrderTarget() {
        // An empty pathList throws IndexOutOfBoundsException here.
        return pathList.get( pathList.size() - 1 ).getCode();
    }

    public Spot getCurrentSpot() {
        return currentSpot;
    }

    public void setCurrentSpot( Spot currentSpot ) {
        this.currentSpot = currentSpot;

        // Example: with a three-spot new path, reaching index 1 or 2 ends the redispatch, while
        // index 0 or an off-path spot keeps it, so the flag and old path must be set before the
        // car moves on.
        if( isRedispatch && oldPathList != null && currentSpot != null ){
            int index = pathList.indexOf( currentSpot );
            if( index > 0 ){
                isRedispatch = false;
                oldPathList = null;
            }
        }
    }

    public boolean isWaiting() {
        return isWaiting;
    }

    public void setWaiting( boolean waiting ) {
        isWaiting = waiting;
    }

    public double getTheta() {
        return theta;
    }

    public void setTheta( double theta ) {
        this.theta = theta;
    }

    public Boolean isAngleByPoint() {
        return angleByPoint;
    }

    public void setAngleByPoint( Boolean angleByPoint ) {
        this.angleByPoint = angleByPoint;
    }

    public boolean isFreezeTraffic() {
        return freezeTraffic;
    }

    public void setFreezeTraffic( boolean freezeTraffic ) {
        this.freezeTraffic = freezeTraffic;
    }

    public List<Spot> getOldPathList() {
        return oldPathList;
    }

    public void setOldPathList( List<Spot> oldPathList ) {
        this.oldPathList = oldPathList;
    }

    public boolean isRedispatch() {
        return isRedispatch;
    }

    public void setRedispatch( boolean redispatch ) {
        isRedispatch = redispatch;
    }

    public List<Spot> getNextPathList() {
        return nextPathList;
    }

    public void setNextPathList( List<Spot> nextPathList ) {
        this.nextPathList = nextPathList;
    }

    public Spot getLastApplySpot() {
        return lastApplySpot;
    }

    public void setLastApplySpot( Spot lastApplySpot ) {
        this.lastApplySpot = lastApplySpot;
    }
}

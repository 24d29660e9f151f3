/*
 * Pairs a locked point string with the id of the robot occupying it. Both values are stored as
 * given, with no checks, and either can be replaced later through its setter; no equals or
 * hashCode is defined, so instances compare by identity.
 */
package com.raltafen.traffic.management.service.provider.strategy.collision.model;

/**
 * 冲突点对象
 */
public class DeadLockConflictPoint {

    /**
     * 被锁住的点
     */
    private String lockedPoint;

    /**
     * 占用冲突点的车
     */
    private String occupiedRobotId;

    public DeadLockConflictPoint( String lockedPoint, String occupiedRobotId ) {
        this.lockedPoint = lockedPoint;
        this.occupiedRobotId = occupiedRobotId;
    }

    public String getLockedPoint() {
        return lockedPoint;
    }

    public void setLockedPoint( String lockedPoint ) {
        this.lockedPoint = lockedPoint;
    }

    public String getOccupiedRobotId() {
        return occupiedRobotId;
    }

    public void setOccupiedRobotId( String occupiedRobotId ) {
        this.occupiedRobotId = occupiedRobotId;
    }
}

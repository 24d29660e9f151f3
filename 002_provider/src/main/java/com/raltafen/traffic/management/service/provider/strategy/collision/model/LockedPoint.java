/*
 * Records that a robot holds a vertex on a given map, with an optional footprint made of position,
 * angle, shape, scale and lock radius. The constructor fixes the identity, and setLockPointShape
 * or the single setters fill in the footprint afterwards. Equality and hashing rest on map id,
 * vertex code and robot id, so a lock can serve as a set or map key.
 */
package com.raltafen.traffic.management.service.provider.strategy.collision.model;

import com.raltafen.traffic.management.model.Scale;

import java.util.Objects;

/**
 * 被机器人锁住的点
 */
public class LockedPoint {
    private long mapId;

    private String vertexCode;

    private long vertexId;

    private String robotId;

    /**
     * Neither the constructor nor setLockPointShape sets this, so it stays 0.0 until setLockRadius
     * is called.
     */
    private double lockRadius;

    private Coordinate coordinate;

    private double angle;

    private int shape;

    private Scale scale;

    /**
     * Only identity fields are set; coordinate, angle, shape and scale stay unset until
     * setLockPointShape fills all four at once.
     */
    public LockedPoint( long mapId, String vertexCode, String robotId, long vertexId) {
        this.mapId = mapId;
        this.vertexCode = vertexCode;
        this.robotId = robotId;
        this.vertexId = vertexId;
    }

    /**
     * Builds a new Coordinate from x and y instead of changing the existing one.
     */
    public void setLockPointShape( double x, double y, double angle, int shape, Scale scale ){
        this.coordinate = new Coordinate( x, y );
        this.angle = angle;
        this.shape = shape;
        this.scale = scale;
    }

    public long getMapId() {
        return mapId;
    }

    public void setMapId( long mapId ) {
        this.mapId = mapId;
    }

    public String getVertexCode() {
        return vertexCode;
    }

    public void setVertexCode( String vertexCode ) {
        this.vertexCode = vertexCode;
    }

    public String getRobotId() {
        return robotId;
    }

    public void setRobotId( String robotId ) {
        this.robotId = robotId;
    }

    public double getLockRadius() {
        return lockRadius;
    }

    public void setLockRadius( double lockRadius ) {
        this.lockRadius = lockRadius;
    }

    public Coordinate getCoordinate() {
        return coordinate;
    }

    public void setCoordinate( Coordinate coordinate ) {
        this.coordinate = coordinate;
    }

    public double getAngle() {
        return angle;
    }

    public void setAngle( double angle ) {
        this.angle = angle;
    }

    public int getShape() {
        return shape;
    }

    public void setShape( int shape ) {
        this.shape = shape;
    }

    public Scale getScale() {
        return scale;
    }

    public void setScale( Scale scale ) {
        this.scale = scale;
    }

    @Override
    public boolean equals( Object o ) {
        if( this == o ) return true;

        if( !(o instanceof LockedPoint) ) return false;

        LockedPoint that = (LockedPoint) o;

        // Two locks are equal when map id, vertex code and robot id match. vertexId and the
        // footprint fields are not compared, here or in hashCode.
        return Objects.equals( mapId, that.mapId ) &&
                Objects.equals( vertexCode, that.vertexCode ) &&
                Objects.equals( robotId, that.robotId );
    }

    @Override
    public int hashCode() {
        // Because mapId, vertexCode and robotId form the hash, changing them through their setters
        // while the lock sits in a HashSet or is a HashMap key leaves it in the wrong bucket.
        return Objects.hash( mapId, vertexCode, robotId );
    }

    @Override
    public String toString() {
        // The trailing newline and space put each lock on its own line when a collection of locks
        // is printed.
        return "LockedPoint{mapId=" + mapId +
                ", vertexCode='" + vertexCode +
                '\'' + ", vertexId='" + vertexId +
                '\'' + ", robotId='" + robotId +
                '\'' + ", lockRadius=" + lockRadius +
                ", coordinate=" + coordinate +
                ", angle=" + angle +
                ", shape=" + shape +
                ", scale=" + scale +
                "} \n ";
    }

    public long getVertexId() {
        return vertexId;
    }

    public void setVertexId( long vertexId ) {
        this.vertexId = vertexId;
    }
}

package com.raltafen.map.info.model;

import java.io.Serializable;

/**
 * Stand-in for the map-information module's line: a directed edge between two spots.
 * property2 "1" means the line is driven reversed; pointMode 0 means the end spot's own dir is
 * used when stopping there.
 */
public class Line implements Serializable {
    private Long startSpotId;
    private Long endSpotId;
    private double startSpotX;
    private double startSpotY;
    private double endSpotX;
    private double endSpotY;
    private String property2 = "0";
    private int pointMode;
    private double weight;

    public Long getStartSpotId() {
        return startSpotId;
    }

    public void setStartSpotId(Long startSpotId) {
        this.startSpotId = startSpotId;
    }

    public Long getEndSpotId() {
        return endSpotId;
    }

    public void setEndSpotId(Long endSpotId) {
        this.endSpotId = endSpotId;
    }

    public double getStartSpotX() {
        return startSpotX;
    }

    public void setStartSpotX(double startSpotX) {
        this.startSpotX = startSpotX;
    }

    public double getStartSpotY() {
        return startSpotY;
    }

    public void setStartSpotY(double startSpotY) {
        this.startSpotY = startSpotY;
    }

    public double getEndSpotX() {
        return endSpotX;
    }

    public void setEndSpotX(double endSpotX) {
        this.endSpotX = endSpotX;
    }

    public double getEndSpotY() {
        return endSpotY;
    }

    public void setEndSpotY(double endSpotY) {
        this.endSpotY = endSpotY;
    }

    public String getProperty2() {
        return property2;
    }

    public void setProperty2(String property2) {
        this.property2 = property2 == null ? "0" : property2;
    }

    public int getPointMode() {
        return pointMode;
    }

    public void setPointMode(int pointMode) {
        this.pointMode = pointMode;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    @Override
    public String toString() {
        return "Line{" + startSpotId + "->" + endSpotId + ", property2=" + property2
                + ", pointMode=" + pointMode + ", weight=" + weight + '}';
    }
}

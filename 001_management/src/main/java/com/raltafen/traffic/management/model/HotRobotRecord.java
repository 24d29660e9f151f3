/*
 * Holds one vehicle's scale, heading, reserved spot and waiting flag as a plain serializable value
 * record; equality covers only the first three fields, so a vehicle's waiting state can change
 * without changing the record's value.
 */
package com.raltafen.traffic.management.model;

import com.raltafen.map.info.model.Spot;

import java.io.Serializable;
import java.util.Objects;

public class HotRobotRecord implements Serializable {
    private Scale scale;           // 车辆长宽
    private Double theta;          // 车辆角度
    private Spot curSpot;          // 车辆所在预约点
    /**
     * Left out of equals and hashCode, so toggling it keeps the hash stable, for example while the
     * record sits in a HashSet.
     */
    private boolean isWaiting;     // 车辆是否在等待

    public boolean isWaiting() {
        return isWaiting;
    }

    public void setWaiting(boolean waiting) {
        isWaiting = waiting;
    }

    public Scale getScale() {
        return scale;
    }

    public void setScale(Scale scale) {
        this.scale = scale;
    }

    public Double getTheta() {
        return theta;
    }

    public void setTheta(Double theta) {
        this.theta = theta;
    }

    public Spot getCurSpot() {
        return curSpot;
    }

    public void setCurSpot(Spot curSpot) {
        this.curSpot = curSpot;
    }

    /**
     * Compares scale, theta and curSpot with Objects.equals, so null in both records counts as a
     * match; two records that differ only in isWaiting are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HotRobotRecord that = (HotRobotRecord) o;
        return Objects.equals(scale, that.scale) &&
                Objects.equals(theta, that.theta) &&
                Objects.equals(curSpot, that.curSpot);

    }
    @Override
    public int hashCode() {
        return Objects.hash(scale, theta, curSpot);
    }

    @Override
    public String toString() {
        return "HotRobotRecord{" +
                "scale=" + scale +
                ", theta=" + theta +
                ", curSpot=" + curSpot +
                ", isWaiting=" + isWaiting +
                '}';
    }
}

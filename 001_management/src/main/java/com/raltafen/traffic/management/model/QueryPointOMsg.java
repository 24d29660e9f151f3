/*
 * Carries the result of a point query: the spots that were returned plus an integer info code, and
 * is serializable for transfer.
 */
package com.raltafen.traffic.management.model;

import com.raltafen.map.info.model.Spot;

import java.io.Serializable;
import java.util.List;

public class QueryPointOMsg implements Serializable {
    /**
     * spots - 返回的点位
     * warnId - 接口返回信息
     */
    private List<Spot> spots;
    private int warnId;

    public QueryPointOMsg() {
    }

    /**
     * Keeps the given list itself without copying it, so later changes by the caller show through
     * getSpots; the no-arg form leaves spots null and warnId 0.
     */
    public QueryPointOMsg(List<Spot> spots, int warnId) {
        this.spots = spots;
        this.warnId = warnId;
    }

    public List<Spot> getSpots() {
        return spots;
    }

    public void setSpots(List<Spot> spots) {
        this.spots = spots;
    }

    public int getWarnId() {
        return warnId;
    }

    public void setWarnId(int warnId) {
        this.warnId = warnId;
    }
}

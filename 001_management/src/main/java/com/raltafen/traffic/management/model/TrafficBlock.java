/*
 * A mutable bean with a getter and setter for each of its three columns, so a mapper can fill it
 * one field at a time.
 */
package com.raltafen.traffic.management.model;

import java.io.Serializable;

/**
 * A row of TRAFFIC_BLOCK: a named group of spots, spotIds in the form ";12;34;".
 */
public class TrafficBlock implements Serializable {
    private Long id;
    private String blockName;
    /**
     * A semicolon fences each id on both sides, so searching for ";12;" cannot match 112 or 123.
     */
    private String spotIds;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBlockName() {
        return blockName;
    }

    public void setBlockName(String blockName) {
        this.blockName = blockName;
    }

    public String getSpotIds() {
        return spotIds;
    }

    public void setSpotIds(String spotIds) {
        this.spotIds = spotIds;
    }
}

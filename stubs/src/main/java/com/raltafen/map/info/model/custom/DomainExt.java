package com.raltafen.map.info.model.custom;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the map-information module's domain: a group of maps.
 */
public class DomainExt implements Serializable {
    private Long id;
    private List<Long> mapIds = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<Long> getMapIds() {
        return mapIds;
    }

    public void setMapIds(List<Long> mapIds) {
        this.mapIds = mapIds;
    }
}

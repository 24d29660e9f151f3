package com.raltafen.map.info.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the map-information module's map: its spots and directed lines. The getters hand
 * out fresh lists, so callers may change them.
 */
public class Map implements Serializable {
    private Long id;
    private List<Spot> spots = new ArrayList<>();
    private List<Line> lines = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<Spot> getSpots() {
        return new ArrayList<>(spots);
    }

    public void setSpots(List<Spot> spots) {
        this.spots = spots;
    }

    public List<Line> getLines() {
        return new ArrayList<>(lines);
    }

    public void setLines(List<Line> lines) {
        this.lines = lines;
    }
}

package com.raltafen.map.info.model;

import com.raltafen.map.info.enums.SpotType;

import java.io.Serializable;
import java.util.Objects;

/**
 * Stand-in for the map-information module's spot: a point of a map, with its position and
 * heading (dir, in radians).
 */
public class Spot implements Serializable {
    private long id;
    private long mapId;
    private String code;
    private SpotType type;
    private double x;
    private double y;
    private double dir;

    public Spot() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getMapId() {
        return mapId;
    }

    public void setMapId(long mapId) {
        this.mapId = mapId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public SpotType getType() {
        return type;
    }

    public void setType(SpotType type) {
        this.type = type;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getDir() {
        return dir;
    }

    public void setDir(double dir) {
        this.dir = dir;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Spot spot = (Spot) o;
        return id == spot.id && mapId == spot.mapId && Double.compare(spot.x, x) == 0
                && Double.compare(spot.y, y) == 0 && Double.compare(spot.dir, dir) == 0
                && Objects.equals(code, spot.code) && type == spot.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, mapId, code, type, x, y, dir);
    }

    @Override
    public String toString() {
        return "Spot{id=" + id + ", mapId=" + mapId + ", code='" + code + "', type=" + type
                + ", x=" + x + ", y=" + y + ", dir=" + dir + '}';
    }
}

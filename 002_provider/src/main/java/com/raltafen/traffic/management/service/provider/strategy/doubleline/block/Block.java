/*
 * Describes a block: an id and name, the spots it covers, and a reference count together with its
 * referrer, all filled through setters after the no-argument constructor.
 */
package com.raltafen.traffic.management.service.provider.strategy.doubleline.block;

import com.raltafen.map.info.model.Spot;

import java.util.List;
import java.util.Objects;

/**
 * 封控块类
 */
public class Block {
    //封控块id
    private long id;

    //封控块包含的点
    private List<Spot> blockSpots;

    //封控块名称
    private String name;

    // 封控块的引用计数
    private int refCount;

    // 封控块的引用方
    private String refBy;

    public Block(){
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public List<Spot> getBlockSpots() {
        return blockSpots;
    }

    public void setBlockSpots(List<Spot> blockSpots) {
        this.blockSpots = blockSpots;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRefCount() {
        return refCount;
    }

    public void setRefCount(int refCount) {
        this.refCount = refCount;
    }

    public String getRefBy() {
        return refBy;
    }

    public void setRefBy(String refBy) {
        this.refBy = refBy;
    }

    @Override
    public String toString() {
        return "Block{" +
                "id=" + id +
                ", blockSpots=" + blockSpots +
                ", name='" + name + '\'' +
                ", refCount=" + refCount +
                ", refBy='" + refBy + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Block block = (Block) o;
        // Compares every field, refCount and refBy included, so the same block with a different
        // count is unequal; blockSpots compare in list order.
        return id == block.id &&
                refCount == block.refCount &&
                Objects.equals(blockSpots, block.blockSpots) &&
                Objects.equals(name, block.name) &&
                Objects.equals(refBy, block.refBy);
    }

    @Override
    public int hashCode() {
        // Hashes the fields equals compares, so calling setRefCount on a block held in a HashSet
        // or used as a HashMap key changes its hash and leaves it unfindable there.
        return Objects.hash(id, blockSpots, name, refCount, refBy);
    }
}

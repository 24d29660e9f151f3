/*
 * Holds one spot's occupancy record as a tree: the spot and its state, child resources occupied
 * under it, the blocks bound to it, and cached lists of external devices to apply and release.
 * includeSpot searches the spot and all its descendants, and unreleasedResource reports whether
 * the state still holds the spot. Only childResource starts non-null; every other field stays null
 * until its setter runs.
 */
package com.raltafen.traffic.management.service.provider.strategy.doubleline;

import com.google.common.collect.Lists;
import com.raltafen.map.info.model.Spot;
import com.raltafen.traffic.management.service.provider.base.Resource;
import com.raltafen.traffic.management.service.provider.base.ResourceState;
import com.raltafen.traffic.management.service.provider.resource.externalDev.ExternalDev;
import com.raltafen.traffic.management.service.provider.strategy.doubleline.block.Block;

import java.util.List;
import java.util.Objects;

import org.springframework.util.CollectionUtils;

/**
 * 保存点相关的资源及状态
 */
public class DoubleLineSpotResource implements Resource {
    /**
     * 点
     */
    private Spot spot;

    /**
     * 占用状态
     */
    private ResourceState state;

    /**
     * 当前点占用的子点
     */
    private List<DoubleLineSpotResource> childResource = Lists.newArrayList();

    /**
     * 封控块,用于记录本点由那些封控块绑定
     */
    private List<Block> blocks;

    /**
     * 缓存需要申请的外部资源
     */
    private List<ExternalDev> applyExternalDevs;

    /**
     * 缓存需要释放的外部资源
     */
    private List<ExternalDev> releaseExternalDevs;

    /**
     * Leaves spot null, so setSpot must run before includeSpot, which calls this.spot.equals and
     * would throw NullPointerException on a null spot.
     */
    public DoubleLineSpotResource() {
    }

    public Spot getSpot() {
        return spot;
    }

    public void setSpot(Spot spot) {
        this.spot = spot;
    }

    public List<DoubleLineSpotResource> getChildResource() {
        return childResource;
    }

    /**
     * Replaces the list that addChildResource appends to; a null here makes addChildResource throw
     * NullPointerException, while includeSpot treats null as having no children.
     */
    public void setChildResource(List<DoubleLineSpotResource> childResource) {
        this.childResource = childResource;
    }

    @Override
    public ResourceState getState() {
        return state;
    }

    @Override
    public void setState(ResourceState state) {
        this.state = state;
    }

    public List<Block> getBlocks() {
        return blocks;
    }

    public void setBlocks(List<Block> blocks) {
        this.blocks = blocks;
    }

    @Override
    public boolean unreleasedResource() {
        // Any state other than these three, null included, makes this return false.
        return state == ResourceState.PRE_RELEASED ||
                state == ResourceState.PRE_OCCUPIED ||
                state == ResourceState.OCCUPIED;
    }

    public void addChildResource(DoubleLineSpotResource res) {
        this.childResource.add(res);
    }

    public List<ExternalDev> getApplyExternalDevs() {
        return applyExternalDevs;
    }

    public void setApplyExternalDevs(List<ExternalDev> applyExternalDevs) {
        this.applyExternalDevs = applyExternalDevs;
    }

    public List<ExternalDev> getReleaseExternalDevs() {
        return releaseExternalDevs;
    }

    public void setReleaseExternalDevs(List<ExternalDev> releaseExternalDevs) {
        this.releaseExternalDevs = releaseExternalDevs;
    }

    /**
     * Check if spot is in this resource or in it`s childs
     */
    public boolean includeSpot(Spot spot) {
        // Searches depth first: for root A with child B whose child is C, includeSpot(C) compares
        // A, then B, then reaches C and returns true; false comes only after the whole subtree has
        // been checked.
        if (this.spot.equals(spot)) {
            return true;
        } else if (!CollectionUtils.isEmpty(this.childResource)) {
            for (DoubleLineSpotResource rs : this.childResource) {
                if (rs.includeSpot(spot)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "DoubleLineSpotResource{" +
                "spot=" + spot +
                ", state=" + state +
                ", childResource=" + childResource +
                ", blocks=" + blocks +
                ", applyExternalDevs=" + applyExternalDevs +
                ", releaseExternalDevs=" + releaseExternalDevs +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DoubleLineSpotResource that = (DoubleLineSpotResource) o;
        // Leaves out applyExternalDevs and releaseExternalDevs, so resources differing only in
        // cached devices are equal; children compare in order through List.equals, which recurses
        // into this method.
        return Objects.equals(spot, that.spot) &&
                state == that.state &&
                Objects.equals(childResource, that.childResource) &&
                Objects.equals(blocks, that.blocks);
    }

    /**
     * Hashes the same four fields that equals compares, so changing state or children on a
     * resource already held in a hash-based collection changes its hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(spot, state, childResource, blocks);
    }
}

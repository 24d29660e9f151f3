/*
 * Holds one binding rule, which fastjson reads from bindCondition.json through the no-arg
 * constructor and setters. DefaultExternalDevBindManager matches spotOrderIds in order against the
 * spot ids of consecutive resources. It uses the position of bindSpotId in that list to choose
 * which resource receives the devices, and it looks up the two string id lists in the device
 * container. equals and hashCode cover all four fields through Objects, so two null fields compare
 * equal.
 */
package com.raltafen.traffic.management.service.provider.resource.externalDev.ExternalDevBindCondition;

import java.util.List;
import java.util.Objects;

/**
 * @description 库位出库策略-绑定外部设备
 */
public class SpotOrderBindCondition implements BindCondition {
    /**
     * Order matters: element i is compared with the spot id of the resource at offset i from the
     * window start.
     */
    private List<Long> spotOrderIds;
    /**
     * Its first occurrence in spotOrderIds, found with indexOf, gives the offset of the resource
     * that receives the devices.
     */
    private Long bindSpotId;
    /**
     * In both this list and the release list, ids the device container cannot resolve are skipped
     * when the rule is applied.
     */
    private List<String> applyExternalDevIds;
    private List<String> releaseExternalDevIds;

    public List<Long> getSpotOrderIds() {
        return spotOrderIds;
    }

    public void setSpotOrderIds(List<Long> spotOrderIds) {
        this.spotOrderIds = spotOrderIds;
    }

    public Long getBindSpotId() {
        return bindSpotId;
    }

    public void setBindSpotId(Long bindSpotId) {
        this.bindSpotId = bindSpotId;
    }

    public List<String> getApplyExternalDevIds() {
        return applyExternalDevIds;
    }

    public void setApplyExternalDevIds(List<String> applyExternalDevIds) {
        this.applyExternalDevIds = applyExternalDevIds;
    }

    public List<String> getReleaseExternalDevIds() {
        return releaseExternalDevIds;
    }

    public void setReleaseExternalDevIds(List<String> releaseExternalDevIds) {
        this.releaseExternalDevIds = releaseExternalDevIds;
    }

    @Override
    public String toString() {
        return "SpotOrderBindCondition{" +
                "spotOrderIds=" + spotOrderIds +
                ", bindSpotId=" + bindSpotId +
                ", applyExternalDevIds=" + applyExternalDevIds +
                ", releaseExternalDevIds=" + releaseExternalDevIds +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        SpotOrderBindCondition condition = (SpotOrderBindCondition) o;
        return Objects.equals(spotOrderIds, condition.spotOrderIds) &&
                Objects.equals(bindSpotId, condition.bindSpotId) &&
                Objects.equals(applyExternalDevIds, condition.applyExternalDevIds) &&
                Objects.equals(releaseExternalDevIds, condition.releaseExternalDevIds);
    }

    @Override
    public int hashCode() {

        return Objects.hash(spotOrderIds, bindSpotId, applyExternalDevIds, releaseExternalDevIds);
    }
}

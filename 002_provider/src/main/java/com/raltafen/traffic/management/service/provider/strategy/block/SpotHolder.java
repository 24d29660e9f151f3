/*
 * Wraps a map Spot together with its block, the holders it affects, a junction flag and optional
 * reservation fields, and is stored as JSON in Redis by RedisHelper. apply, reserve and leave turn
 * an applicant's intent into RedisHelper calls: junctions are only claimed, while other spots lock
 * their affected and block neighbours, everything pending in the claim list and themselves, all or
 * nothing. equals and hashCode decide which decoded copies RedisHelper's set lookups treat as the
 * same spot.
 */
package com.raltafen.traffic.management.service.provider.strategy.block;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.raltafen.map.info.model.Spot;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.springframework.util.Assert;

public class SpotHolder implements Serializable {

    private String name;
    private Spot spot;

    private Block block;
    private List<SpotHolder> affects = Lists.newArrayList();

    private boolean junction;

    /**
     * Applicant that owns the reservation; srem only lets this id take a copy whose reservation
     * has not yet expired.
     */
    private String reserveId;

    /**
     * Expiry of the reservation; null means none, and a past time lets any applicant take the
     * spot.
     */
    private LocalDateTime reserveEffectiveTime;

    public static SpotHolder wrap(Spot spot, boolean junction, SpotHolder... affects) {
        SpotHolder res = new SpotHolder(spot);
        res.junction = junction;
        res.affects.addAll(Lists.newArrayList(affects));
        return res;
    }

    public static SpotHolder wrap(Spot spot) {
        return wrap(spot, false);
    }

    /**
     * No-argument constructor used when JSON is decoded back into holders.
     */
    public SpotHolder() {
    }

    public SpotHolder(Spot spot) {
        this(spot, null);
    }

    public SpotHolder(Spot spot, Block block) {
        Assert.notNull(spot, "spot could not be null");
        this.spot = spot;
        // Spot id 12 with code "A3" gives the name "#12@A3".
        this.name = "#" + spot.getId() + "@" + spot.getCode();
        this.block = block;
    }

    /**
     * Collects affected holders, then block members, then this holder, with duplicates collapsed.
     * Example: affects [B] and block spots [A, this, C] give [B, A, C, this], so MultiLock locks
     * neighbours first and this holder last.
     */
    protected Set<SpotHolder> collect() {
        Set<SpotHolder> set = Sets.newLinkedHashSet();
        set.addAll(this.affects);
        if (block != null)
            set.addAll(block.getSpots());
        // Removing before re-adding moves this holder to the end; a plain add would keep its
        // earlier position in the LinkedHashSet.
        if (set.contains(this))
            set.remove(this);
        set.add(this);
        return set;
    }

    public Spot getSpot() {
        return spot;
    }

    /**
     * 一个seize对应一个这个holder是否被自己占有
     *
     * @param applierId
     */
    protected int apply(String applierId) {
        //路口是没有区域的
        if (junction) {
            // Only records the junction in the claim list, or re-confirms an existing lock; it
            // gets locked by the next non-junction apply of the same applicant.
            return RedisHelper.claim(applierId, this);
        }
        Set<SpotHolder> set = Sets.newLinkedHashSet();
        //判断 路径的可行性  只有路径不被占用且路径不会被要经过的路径占用才可以使用
        RedisHelper.getList("claim", applierId).stream().forEach(spot -> set.addAll(spot.collect()));
        set.addAll(this.collect());
        int ret = RedisHelper.MultiLock(applierId, set);
        // 无论加锁是否成功，都清空本次的申请
        RedisHelper.clear("claim", applierId);
        return ret;
    }

    /**
     * The reservation fields are set on this holder before the Redis call so the reserve-set entry
     * carries them; with reserveMinute 5 at 10:00 it expires at 10:05. They stay set on this
     * object afterwards.
     */
    protected int reserve(String applierId, long reserveMinute) {
        if (junction) {
            // Junctions are never reserved, and Redis is not touched.
            return RedisHelper.RET_FAILED;
        }
        LocalDateTime now = LocalDateTime.now();
        this.setReserveId(applierId);
        this.setReserveEffectiveTime(now.plusMinutes(reserveMinute));
        return RedisHelper.reserve(applierId, this);
    }

    /**
     * A holder with a block hands leaving to that block; otherwise this holder and its affected
     * holders are freed one by one.
     */
    protected void leave(String applierId) {
        if (block != null) {
            block.leave(applierId, this);
        } else {
            RedisHelper.MultiFree(applierId, this.collect());
        }
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSpot(Spot spot) {
        this.spot = spot;
    }

    public Block getBlock() {
        return block;
    }

    public void setBlock(Block block) {
        this.block = block;
    }

    public List<SpotHolder> getAffects() {
        return affects;
    }

    public void setAffects(List<SpotHolder> affects) {
        this.affects = affects;
    }

    public boolean isJunction() {
        return junction;
    }

    public void setJunction(boolean junction) {
        this.junction = junction;
    }

    /**
     * Affects, junction and reservation fields are ignored, so a reserved copy equals an
     * unreserved one with the same name, spot and block.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SpotHolder that = (SpotHolder) o;
        return
                Objects.equals(name, that.name) &&
                        Objects.equals(spot, that.spot) &&
                        Objects.equals(block, that.block)
                ;
    }

    /**
     * block is left out, which keeps equal holders, having the same name and spot, on the same
     * hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(name, spot);
    }

    @Override
    public String toString() {
        return "SpotHolder{" +
                "name='" + name + '\'' +
                ", spot=" + "id:" + spot.getId() + ", code:" + spot.getCode() +
                ", block=" + (block == null ? null : block.getName()) +
                ", affects=" + affects +
                ", junction=" + junction +
                '}';
    }

    public LocalDateTime getReserveEffectiveTime() {
        return reserveEffectiveTime;
    }

    public void setReserveEffectiveTime(LocalDateTime reserveEffectiveTime) {
        this.reserveEffectiveTime = reserveEffectiveTime;
    }

    public String getReserveId() {
        return reserveId;
    }

    public void setReserveId(String reserveId) {
        this.reserveId = reserveId;
    }

}

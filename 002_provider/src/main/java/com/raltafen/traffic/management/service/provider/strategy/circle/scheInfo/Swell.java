/*
 * Holds a node id, its list of paths, and the Swell objects recorded as referring to it. toString
 * serialises the whole object to JSON with fastjson.
 */
package com.raltafen.traffic.management.service.provider.strategy.circle.scheInfo;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

/**
 * 检测swell的扩散事项 可以记录swell引用关系 等
 */
public class Swell {
    private Long id;
    /**
     * 原路经  含转接直接过滤出的路径  和 切换出的路径
     */
    private List<List<Long>> path;
    /**
     * 当前节点是构成哪个swell的一个
     */
    private List<Swell> refer;


    public Swell(Long id, List<List<Long>> path) {
        this.id = id;
        this.path = path;
    }


    /**
     * The reference list is created on the first add, so existRefer stays false until addSwell
     * runs or setRefer sets a non-null list.
     */
    public void addSwell(Swell swell) {
        if (refer == null) {
            refer = new ArrayList<>();
        }
        refer.add(swell);
    }

    public boolean existRefer() {
        return refer != null;
    }


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<List<Long>> getPath() {
        return path;
    }

    public void setPath(List<List<Long>> path) {
        this.path = path;
    }

    public List<Swell> getRefer() {
        return refer;
    }

    public void setRefer(List<Swell> refer) {
        this.refer = refer;
    }


    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}

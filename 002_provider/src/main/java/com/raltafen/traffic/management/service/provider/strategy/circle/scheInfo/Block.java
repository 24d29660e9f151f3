/*
 * Holds one group of node ids that a configured block covers, plus a flag choosing how strictly
 * the group applies; Node.effective reads both, and toString renders the object as JSON.
 */
package com.raltafen.traffic.management.service.provider.strategy.circle.scheInfo;

import com.alibaba.fastjson.JSON;

import java.util.List;

public class Block {
    private List<Long> effective;
    public boolean forceEffective;

    public Block() {
    }

    public List<Long> getEffective() {
        return effective;
    }

    public void setEffective(List<Long> effective) {
        this.effective = effective;
    }

    public void setForceEffective(boolean forceEffective) {
        this.forceEffective = forceEffective;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}

/*
 * Keeps a set of node ids for fast membership checks, copying the source into a new HashSet so
 * that duplicates collapse and later edits to the source do not reach it; addAll merges a route's
 * ids in.
 */
package com.raltafen.traffic.management.service.provider.strategy.circle.scheInfo.entity;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NodeCollection {
    private Set<Long> set;

    public NodeCollection(Collection<Long> set){
        this.set=new HashSet<>(set);
    }

    public NodeCollection(NodeCollection nodeCollection){
        this.set=new HashSet<>(nodeCollection.set);
    }

    public boolean addAll(List<Long> route){
        return this.set.addAll(route);
    }

    public boolean contains(Long id){
        return set.contains(id);
    }


    public void clear(){
        set.clear();
    }

    @Override
    public String toString() {
        return "CarRoute{" +
                "route=" + set +
                '}';
    }

}

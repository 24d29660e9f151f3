/*
 * Tracks one car's planned route and how far it has got. addNodeList loads a route into three
 * lists and empties occupyList. Each successful apply moves the head of nodeListRemainLogic onto
 * an undo stack and records the occupied node. onRollBack reverses the latest apply.
 */
package com.raltafen.traffic.management.service.provider.strategy.circle.scheInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Car {
    public long id;
    public int curNodeIndex;
    public List<Long> nodeList;
    public List<Long> nodeListRemain;
    public List<Long> nodeListRemainLogic;
    public List<Long> occupyList;
    public boolean isBackRest=false;

    /**
     * Undo stack of nodes taken from nodeListRemainLogic, so the latest apply is the first one
     * rolled back.
     */
    private Stack<Long> remove = new Stack<>();

    private Logger logger = LoggerFactory.getLogger(getClass());


    public void init(long id) {
        this.id = id;
        curNodeIndex = 0;
        nodeList = new ArrayList<>();
        nodeListRemain = new ArrayList<>();
        nodeListRemainLogic = new ArrayList<>();

        occupyList = new ArrayList<>();
    }

    public void printCarInfo() {
        logger.info("id:" + id+" -"+ Topo.getNodeNameListString(occupyList)+"index:"+curNodeIndex);
    }

    public void addNodeList(List<Long> nd) {
        nodeList.clear();
        nodeListRemain.clear();
        nodeListRemainLogic.clear();
        occupyList.clear();
        for (Long it : nd) {
            nodeList.add(it);
            nodeListRemain.add(it);
            nodeListRemainLogic.add(it);
        }
    }

    public void onApplySuccess(Long appliedNodeId) {
        curNodeIndex++;
        remove.push(nodeListRemainLogic.remove(0));
        occupyList.add(appliedNodeId);
    }

    /**
     * Must follow an earlier onApplySuccess. It pops the most recently removed node back to the
     * front of nodeListRemainLogic and drops the last occupied node, so rollbacks undo applies in
     * reverse order.
     */
    public void onRollBack() {
        curNodeIndex--;
        nodeListRemainLogic.add(0, remove.pop());
        occupyList.remove(occupyList.size() - 1);
    }
}

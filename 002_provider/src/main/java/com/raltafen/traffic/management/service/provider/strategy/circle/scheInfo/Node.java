/*
 * Describes one topology point: its id, name, map and spot type, its outgoing links (connectNodes)
 * and incoming links (fromNodes), and the blocks and swells that Conf attaches. effective decides
 * whether a given id counts as this node when blocks are configured. swell checks whether two
 * routes touch configured swell paths. All list fields start null and are created by their add
 * methods.
 */
package com.raltafen.traffic.management.service.provider.strategy.circle.scheInfo;

import com.google.common.collect.Lists;
import com.raltafen.map.info.enums.SpotType;

import java.util.ArrayList;
import java.util.List;

public class Node {

    public long id;
    public String name;
    public List<Long> connectNodes;
    public List<Long> fromNodes;
    public Long mapId;
    public SpotType spotType;
    public List<Block> blocks;
    public List<Swell> swells;

    public void addNode(Long id) {
        if (connectNodes != null) {
            connectNodes.add(id);
        } else {
            connectNodes = Lists.newArrayList(id);
        }
    }

    public void addFromNode(Long id) {
        if (fromNodes != null) {
            fromNodes.add(id);
        } else {
            fromNodes = Lists.newArrayList(id);
        }
    }

    /**
     * Without blocks, only this node's own id matches. Otherwise blocks are tried in order. A
     * force block matches any id in its group. A non-force block matches this node's own id at
     * once; for any other id in the group, it matches only when lastId is also in the group at the
     * same or a later position. For example, with group [5,6,7] and id 6, lastId 7 passes, while
     * lastId 5 or an id outside the group moves on to the next block.
     */
    public boolean effective(Long id, Long lastId) {
        if (blocks == null || blocks.isEmpty()) {
            return this.id == id;
        }

        for (Block block : blocks) {
            if (block.forceEffective) {
                boolean result = block.getEffective().contains(id);
                if (!result) {
                    continue;
                }
                return true;
            } else if (this.id == id) {
                return true;
            }
            int index1 = block.getEffective().indexOf(id);
            if (index1 != -1) {
                int index2 = block.getEffective().indexOf(lastId);
                if (index2 == -1) {
                    continue;
                }
                boolean result = index1 <= index2;
                if (!result) {
                    continue;
                }
                return true;

            }
        }
        return this.id == id;
    }

    /**
     * For each swell path, the current route qualifies if it contains the whole path or if its
     * last node lies on the path. Then, among the refer entries whose id equals refId, the method
     * returns true as soon as referRoute contains a refer path entirely or ends on one of that
     * path's nodes.
     */
    public boolean swell(Long refId, List<Long> curRoute, List<Long> referRoute) {
        if (swells == null) {
            return false;
        }
        for (Swell swell : swells) {
            for (List<Long> path : swell.getPath()) {
                boolean routeCoversPath = curRoute.containsAll(path);
                boolean routeEndsInPath = false;
                for (Long re : path) {
                    if (re.equals(curRoute.get(curRoute.size() - 1))) {
                        routeEndsInPath = true;
                        break;
                    }
                }
                if (routeCoversPath || routeEndsInPath) {
                    List<Swell> refer = swell.getRefer();
                    for (Swell ref : refer) {
                        if (ref.getId().equals(refId)) {
                            List<List<Long>> refPath = ref.getPath();
                            for (List<Long> refP : refPath) {
                                if (referRoute.containsAll(refP)) {
                                    return true;
                                }
                                for (Long re : refP) {
                                    if (re.equals(referRoute.get(referRoute.size() - 1))) {
                                        return true;
                                    }
                                }
                            }

                        }
                    }
                }
            }
        }


        return false;
    }

    public String getName() {
        return name;
    }

    public void addBlock(Block block) {
        if (blocks == null) {
            blocks = new ArrayList<>();
        }
        blocks.add(block);
    }

    public List<Block> getBlocks() {
        return blocks;
    }

    public List<Swell> getSwells() {
        return swells;
    }

    public void addSwell(Swell swell) {
        if (swells == null) {
            swells = new ArrayList<>();
        }
        swells.add(swell);
    }

    public long getId() {
        return id;
    }

    @Override
    public String toString() {
        return "Node{" +
                "id=" + id +
                ", connectNodes=" + connectNodes +
                '}';
    }
}

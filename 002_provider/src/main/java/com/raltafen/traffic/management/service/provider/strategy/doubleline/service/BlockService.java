/*
 * Declares the block store: looking up TrafficBlock records by a spot id, and raising or lowering
 * one applier's reference count on a block, each count call returning a Long.
 */
package com.raltafen.traffic.management.service.provider.strategy.doubleline.service;

import com.raltafen.traffic.management.model.TrafficBlock;
import com.raltafen.traffic.management.service.provider.strategy.doubleline.block.Block;

import java.util.List;

public interface BlockService {
    String BLOCK_KEY_PREFIX = "BLOCK:";

    List<TrafficBlock> selectBlocksBySpotId(long spotId);


    /**
     * add block ref count
     */
    Long addBlockRefCount(String applierId, Block block);

    /**
     * minus block ref count
     */
    Long minusBlockRefCount(String applierId, Block block);

}

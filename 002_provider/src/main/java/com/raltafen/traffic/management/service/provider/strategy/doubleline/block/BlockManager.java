package com.raltafen.traffic.management.service.provider.strategy.doubleline.block;

import com.alibaba.dubbo.config.annotation.Reference;
import com.google.common.collect.Lists;
import com.raltafen.map.info.api.MapInfoApi;
import com.raltafen.map.info.model.Spot;
import com.raltafen.traffic.management.model.TrafficBlock;
import com.raltafen.traffic.management.service.provider.strategy.doubleline.DoubleLineSpotResource;
import com.raltafen.traffic.management.service.provider.strategy.doubleline.service.BlockService;
import com.raltafen.traffic.management.service.provider.strategy.doubleline.service.TrafficManagementService;

import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 封控块管理类
 */
public class BlockManager {
    private String BLOCK_KEY_PREFIX = "BLOCK:";
    private Logger logger = LoggerFactory.getLogger(BlockManager.class);

    @Resource
    BlockService blockService;

    @Reference(version ="${map.service.version}")
    MapInfoApi mapInfoApi;

    @Resource
    TrafficManagementService trafficManagementService;

    @Resource
    RedisTemplate<String, String> redisTemplate;

    /**
     * bind the block to the resource
     */
    public void bindBlock(DoubleLineSpotResource resource) {
        List<Block> blocks = relativeBlock(resource.getSpot().getId());
        resource.setBlocks(blocks);
    }

    /**
     * apply blocks, releasing the already handled ones if any block fails
     */
    public boolean applyBlock(String applierId, List<Block> blocks, boolean addBlockRef) {
        int index = 0;
        boolean ret = true;
        // A null or empty list counts as success.
        if (CollectionUtils.isEmpty(blocks)) {
            return ret;
        }

        for (; index < blocks.size(); index++) {
            ret = innerDoApply(applierId, blocks.get(index), addBlockRef);
            if (!ret) {
                break;
            }
        }
        if (!ret) {
            // Rollback also covers the failing block at index. Example: with blocks A, B, C and B
            // failing at index 1, A and B are released and C is never touched. The failing block
            // got no ref added, yet releaseBlock still decrements its count.
            for (int i = 0 ; i <= index; i++) {
                releaseBlock(applierId, blocks.get(i));
            }
        }
        return ret;
    }

    /**
     * apply single block and optionally add block ref
     * the block succeeds only if all of its spots can be applied
     * @param applierId the identity of the applier
     * @param block the block
     * @return ret
     */
    private boolean innerDoApply(String applierId, Block block, boolean addBlockRef) {
        List<Spot> list = block.getBlockSpots();
        boolean applyRet = true;

        // This only checks availability and stops at the first unavailable spot. A block with no
        // spots always passes.
        for (int index = 0; index < list.size(); index++) {

            if (!trafficManagementService.isPointAvailable(applierId, list.get(index))) {
                logger.info("Applier[" + applierId + "] CAN NOT APPLY Block[" +
                        block.getId() + "]`s Spot[" + list.get(index) + "]");
                applyRet = false;
                break;
            }
            logger.info("Applier CAN APPLY Block[" +
                    block.getId() + "]`s Spot[" + list.get(index) + "]");
        }

        // 封控块引用方个数
        if (applyRet) {
            logger.info("Applier[" + applierId + "] apply whole block[" + block.getId() + "] successful");
            // The ref is added only after every spot has passed.
            if (addBlockRef) {
                blockService.addBlockRefCount(applierId, block);
            }
        }
        return applyRet;
    }

    /**
     * release the block, just minus ref count, if 0, just release it`s spot resource
     * @param applierId the applier`s identity
     * @param block the block to release
     * @return the result
     */
    public boolean releaseBlock(String applierId, Block block) {
        boolean ret = true;

        // only when count == 0, we need to release this block`s resource
        if(blockService.minusBlockRefCount(applierId, block) <= 0) {
            List<Spot> spots = block.getBlockSpots();
            for (int i = 0; i < spots.size(); i++) {
                boolean newRet = trafficManagementService.releaseOccupiedPoint(applierId, spots.get(i));
                logger.info("Block Manager release block[" + block.getId() + "]`s spot[" + spots.get(i) + "] ret is " + newRet);
                // Every spot is attempted even after one fails, and the result is false if any
                // failed.
                ret = newRet && ret;
            }

            // Example: block 7 and applier v1 give BLOCK:7:APPLIER:v1, which matches the
            // BlockService prefix.
            String key = BLOCK_KEY_PREFIX + block.getId() + ":APPLIER:" + applierId;
            // delete ref record
            redisTemplate.delete(key);
        }
        return ret;
    }

    /**
     * release the blocks
     */
    public boolean releaseBlocks(String applierId, List<Block> blocks) {
        boolean ret = true;
        if (!CollectionUtils.isEmpty(blocks)) {
            for (Block block : blocks) {
                // Every block is released even after one fails, and the result is false if any
                // failed.
                ret = releaseBlock(applierId, block) && ret;
            }
        }
        return ret;
    }

    /**
     * Query the blocks`s info related with this spot
     * @param spotId the spot
     * @return the blocks
     */
    private List<Block> relativeBlock(long spotId) {
        List<TrafficBlock> list = blockService.selectBlocksBySpotId(spotId);
        return convertToBlock(list);
    }

    /**
     * just convert the TrafficBlock to Block
     * @param trafficBlocks the list of TrafficBlock
     * @return the list of Block
     */
    private List<Block> convertToBlock(List<TrafficBlock> trafficBlocks) {
        List<Block> list = Lists.newArrayList();
        trafficBlocks.forEach((tb)-> {
            Block block = new Block();
            block.setId(tb.getId());
            block.setName(tb.getBlockName());

            // spotIds is semicolon-separated, so "12;;34;" yields spots 12 and 34. A non-numeric
            // id throws NumberFormatException, and ids the map service does not resolve are
            // dropped, so a block can hold fewer spots than listed.
            String[] ids = tb.getSpotIds().split(";");
            List<Spot> spots = Lists.newArrayList();
            for(String id : ids) {
                if (!StringUtils.isEmpty(id)) {
                    Spot spot = mapInfoApi.getSpotInfo(Long.parseLong(id));
                    if (spot != null) {
                        spots.add(spot);
                    }
                }
            }
            block.setBlockSpots(spots);

            list.add(block);
        });
        return list;
    }
}

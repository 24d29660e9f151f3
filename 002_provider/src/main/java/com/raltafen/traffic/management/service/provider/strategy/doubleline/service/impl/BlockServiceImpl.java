/*
 * Finds traffic blocks whose SPOT_IDS column contains a given spot, and keeps a Redis counter for
 * each block and applier pair. addBlockRefCount raises the counter and minusBlockRefCount lowers
 * it.
 */
package com.raltafen.traffic.management.service.provider.strategy.doubleline.service.impl;

import com.raltafen.dba.filter.FilterExample;
import com.raltafen.traffic.management.model.TrafficBlock;
import com.raltafen.traffic.management.service.dal.mapper.TrafficBlockMapper;
import com.raltafen.traffic.management.service.provider.strategy.doubleline.block.Block;
import com.raltafen.traffic.management.service.provider.strategy.doubleline.service.BlockService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.data.redis.core.RedisTemplate;

public class BlockServiceImpl implements BlockService {

    @Resource
    TrafficBlockMapper mapper;

    @Resource
    RedisTemplate<String,String> redisTemplate;

    @Override
    public  List<TrafficBlock> selectBlocksBySpotId(long spotId) {

        FilterExample example = new FilterExample();
        // The column is matched as a list separated by semicolons. Spot 12 matches ";12;" but not
        // ";112;", so an id only matches when a semicolon stands on both sides of it in the stored
        // value.
        example.createCriteria().andFieldLike("SPOT_IDS","%;"+spotId+";%");
        return mapper.selectByExample(example);
    }

    @Override
    public Long addBlockRefCount(String applierId, Block block) {
        String key = "BLOCK:"+block.getId()+":APPLIER:"+applierId;
        // setIfAbsent seeds a new key at "0" and leaves an existing count alone, so the increment
        // returns 1 on the first add and counts up from the stored value after that.
        redisTemplate.opsForValue().setIfAbsent(key,"0");
        return redisTemplate.opsForValue().increment(key,1L);
    }

    @Override
    public Long minusBlockRefCount(String applierId, Block block) {
        String key = "BLOCK:"+block.getId()+":APPLIER:"+applierId;
        // Decrements the same key that addBlockRefCount builds and returns the count after the
        // decrement.
        long ret = redisTemplate.opsForValue().increment(key, -1L);

        return ret;
    }
}

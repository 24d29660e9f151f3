/*
 * Groups a named list of SpotHolder objects into a block, so that releasing spots can free an
 * owner's whole share of the block at once. Per-owner state is read and changed through
 * RedisHelper under the "locked" list and the "unlocked" set. leave handles one holder and, once
 * the owner has no locked spot left in this block, frees the owner's unlocked spots here; free
 * drops every locked or unlocked spot the owner has in the block in one call.
 */
package com.raltafen.traffic.management.service.provider.strategy.block;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * 基本区块类
 */
public class Block implements Serializable{
	private String name;
	private List<SpotHolder> spots = Lists.newArrayList();
	private static Logger logger = LoggerFactory.getLogger(Block.class);
	
	/**
	 * Sets each holder's back-reference to the new block; the list is stored as given, so later
	 * changes to it show up in the block.
	 */
	public static Block buildBlock(String name,List<SpotHolder> spots) {
		Block block = new Block();
		block.setName(name);
		block.setSpots(spots);
		if (!CollectionUtils.isEmpty(spots)) {
			spots.forEach(spotHolder -> spotHolder.setBlock(block));
		}
		return block;
	}

	/**
	 * 判断某个点是否位于区块内
	 * @param spotHolder
	 * @return
	 */
	protected boolean contains(SpotHolder spotHolder){
		return spots.contains(spotHolder);
	}
	
	/**
	 * 删除一个地图点占位
	 * 
	 * @param spotHolder
	 */
	protected void leave(String ownerId,SpotHolder spotHolder) {
		// After one spot is unlocked, if none of this block's spots remain in the owner's locked
		// list, the owner's unlocked spots in this block are freed.
		logger.info("Vehicle:{} UNLOCK {} IN BLOCK{}",ownerId,spotHolder,name);
		//单个解锁当前点并从锁定队列中移除
		RedisHelper.unlock(ownerId, spotHolder);
		//如果区域内无区域锁定点，则清空区域内当前小车的所有占位
		if(Collections.disjoint(spots, RedisHelper.getList("locked",ownerId))){
			logger.info("Vehicle:{} FREE ALL RES IN BLOCK {}",ownerId, this);
			Set<SpotHolder> unlocked = RedisHelper.getSet("unlocked",ownerId);
			// Narrows the owner's unlocked spots to this block's spots, so only these are freed.
			unlocked.retainAll(spots);
			RedisHelper.MultiFree(ownerId, unlocked);
		}
	}
	
	/**
	 * 释放所有占用点
	 * @param ownerId
	 */
	protected void free(String ownerId) {
		Collection<SpotHolder> locked = RedisHelper.getList("locked",ownerId);
		locked.addAll(RedisHelper.getSet("unlocked", ownerId));
		// Works on a copy, so retainAll trims the copy and leaves the block's own spot list
		// intact.
		List<SpotHolder> copy = Lists.newArrayList(spots.iterator());
		copy.retainAll(locked);
		RedisHelper.MultiFree(ownerId, copy);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<SpotHolder> getSpots() {
		return spots;
	}

	public void setSpots(List<SpotHolder> spots) {
		this.spots = spots;
	}

	@Override
	public boolean equals(Object o) {
		// self check
		if (this == o)
			return true;
		// null check
		if (o == null || getClass() != o.getClass())
			return false;
		// type check and cast
		Block block = (Block) o;
		// Equality uses only the name and the number of spots, so two blocks with the same name
		// and size are equal even if their spots differ; hashCode uses the same two values.
		return Objects.equals(name, block.name) &&
				Objects.equals(spots.size(), block.spots.size());
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, spots.size());
	}
	

	@Override
	public String toString() {
		return "Block{" +
			    "name='" + name + '\'' +
			    ", spots=" + spots +
			    '}';
	}
}

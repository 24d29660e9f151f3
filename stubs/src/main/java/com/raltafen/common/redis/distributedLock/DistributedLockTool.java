package com.raltafen.common.redis.distributedLock;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;

/**
 * Stand-in for the maker's common Redis library: a lock per key held by an owner, set with
 * SET NX PX; the owner may take it again, and only the owner may release it.
 */
public class DistributedLockTool<T> {

    private static final DefaultRedisScript<Long> RELEASE = new DefaultRedisScript<>(
            "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end",
            Long.class);

    private final RedisTemplate<String, String> redisTemplate;

    public DistributedLockTool(RedisTemplate<String, String> redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    public boolean tryAcquireLock(T key, String owner, long ttlMs) {
        Boolean set = redisTemplate.opsForValue().setIfAbsent(String.valueOf(key), owner, ttlMs, TimeUnit.MILLISECONDS);
        if (Boolean.TRUE.equals(set)) {
            return true;
        }
        return owner.equals(redisTemplate.opsForValue().get(String.valueOf(key)));
    }

    public boolean tryReleaseLock(T key, String owner) {
        Long deleted = redisTemplate.execute(RELEASE, Collections.singletonList(String.valueOf(key)), owner);
        return deleted != null && deleted > 0;
    }
}

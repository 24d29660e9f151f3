/*
 * Active only when traffic.strategy.block is true. Registers the block strategy's resource manager
 * and spot container as beans. Once its properties are injected, it builds a Jedis connection pool
 * from Spring's Redis settings and hands it to RedisHelper's static holder.
 */
package com.raltafen.traffic.management.service.provider.config;

import com.raltafen.traffic.management.service.provider.strategy.block.BlockResourceManager;
import com.raltafen.traffic.management.service.provider.strategy.block.RedisHelper;
import com.raltafen.traffic.management.service.provider.strategy.block.SpotContainer;

import javax.annotation.Resource;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;

@ConditionalOnProperty(name = "traffic.strategy.block", havingValue = "true")
@Configuration
public class BlockStrategyConfig implements InitializingBean {

    @Resource
    RedisProperties redisProperties;

    @Bean
    public BlockResourceManager blockResourceManager() {
        return new BlockResourceManager();
    }

    @Bean
    public SpotContainer spotContainer() {
        return new SpotContainer();
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Runs after injection, because the pool is built from the injected redisProperties.
        initRedisHelper(redisProperties);
    }

    private void initRedisHelper(RedisProperties redisProperties){
        // The pool reads the host, port, timeout, password and database from RedisProperties.
        int timeout = redisProperties.getTimeout() == null ? Protocol.DEFAULT_TIMEOUT : (int) redisProperties.getTimeout().toMillis();
        JedisPool jedisPool = new JedisPool(new JedisPoolConfig(), redisProperties.getHost(), redisProperties.getPort(),
                timeout, redisProperties.getPassword(), redisProperties.getDatabase());
        // Set through a static setter, so one pool is shared process-wide instead of being held as
        // a bean.
        RedisHelper.setPool(jedisPool);
    }
}

/*
 * Builds the Redis beans the provider uses, all through RedisTemplateFactory on the
 * auto-configured connection factory. There is one template for plain strings and one each for
 * Resource, ExternalDev and JSONObject values serialized with a fastjson auto-type serializer. A
 * distributed lock tool is built on the string template.
 */
package com.raltafen.traffic.management.service.provider.config;

import com.alibaba.fastjson.JSONObject;
import com.raltafen.common.redis.distributedLock.DistributedLockTool;
import com.raltafen.common.redis.serializers.Fastjson2JsonAutoTypeRedisSerializer;
import com.raltafen.common.redis.util.RedisTemplateFactory;
import com.raltafen.traffic.management.service.provider.base.Resource;
import com.raltafen.traffic.management.service.provider.resource.externalDev.ExternalDev;

import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.StringRedisSerializer;

@Configuration
@Import(RedisAutoConfiguration.class)
public class RedisConfig {

    @Bean
    RedisTemplate<String, String> redisTemplate(RedisConnectionFactory redisConnectionFactory) {
        RedisTemplate<String, String> redisTemplate = RedisTemplateFactory.getRedisTemplate(redisConnectionFactory, new StringRedisSerializer());
        // With transaction support off, operations are not bound to a surrounding Spring
        // transaction's connection.
        redisTemplate.setEnableTransactionSupport(false);
        return redisTemplate;
    }

    @Bean
    RedisTemplate<String, Resource> resourceRedisTemplate(RedisConnectionFactory redisConnectionFactory) {
        RedisTemplate<String, Resource> redisTemplate = RedisTemplateFactory.getRedisTemplate(redisConnectionFactory, new Fastjson2JsonAutoTypeRedisSerializer<Resource>());
        redisTemplate.setEnableTransactionSupport(false);
        return redisTemplate;
    }

    @Bean
    public DistributedLockTool<String> distributedLockTool(RedisTemplate<String, String> redisTemplate){
        return new DistributedLockTool<>(redisTemplate);
    }

    @Bean
    RedisTemplate<String, ExternalDev> externalDevRedisTemplate(RedisConnectionFactory redisConnectionFactory) {
        return RedisTemplateFactory.getRedisTemplate(redisConnectionFactory, new Fastjson2JsonAutoTypeRedisSerializer<ExternalDev>());
    }

    @Bean
    RedisTemplate<String, JSONObject> vehicleRedisTemplate(RedisConnectionFactory redisConnectionFactory) {
        return RedisTemplateFactory.getRedisTemplate(redisConnectionFactory, new Fastjson2JsonAutoTypeRedisSerializer<JSONObject>());
    }




}

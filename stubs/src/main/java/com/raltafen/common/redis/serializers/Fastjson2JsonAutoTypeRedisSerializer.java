package com.raltafen.common.redis.serializers;

import com.alibaba.fastjson.support.spring.GenericFastJsonRedisSerializer;

import org.springframework.data.redis.serializer.RedisSerializer;

/**
 * Stand-in for the maker's common Redis library: fastjson values that carry their class in
 * "@type", so polymorphic values read back as their own types; JSON without "@type" reads as a
 * JSONObject (or JSONArray). Hands on to fastjson's GenericFastJsonRedisSerializer.
 */
public class Fastjson2JsonAutoTypeRedisSerializer<T> implements RedisSerializer<T> {

    private final GenericFastJsonRedisSerializer serializer = new GenericFastJsonRedisSerializer();

    @Override
    public byte[] serialize(T t) {
        return serializer.serialize(t);
    }

    @Override
    @SuppressWarnings("unchecked")
    public T deserialize(byte[] bytes) {
        return (T) serializer.deserialize(bytes);
    }
}

package com.raltafen.common.redis.serializers;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.nio.charset.StandardCharsets;

import org.springframework.data.redis.serializer.RedisSerializer;

/**
 * Stand-in for the maker's common Redis library: fastjson values that carry their class in
 * "@type", so polymorphic values read back as their own types; JSON without "@type" reads as a
 * JSONObject (or JSONArray).
 */
public class Fastjson2JsonAutoTypeRedisSerializer<T> implements RedisSerializer<T> {

    private static final ParserConfig CONFIG = new ParserConfig();

    static {
        CONFIG.addAccept("com.raltafen.");
    }

    @Override
    public byte[] serialize(T t) {
        if (t == null) {
            return new byte[0];
        }
        return JSON.toJSONString(t, SerializerFeature.WriteClassName).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    @SuppressWarnings("unchecked")
    public T deserialize(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        return (T) JSON.parse(new String(bytes, StandardCharsets.UTF_8), CONFIG);
    }
}

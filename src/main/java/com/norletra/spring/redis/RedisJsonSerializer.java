/*
 * Converts values to and from JSON bytes with fastjson for storing in redis.
 */
package com.norletra.spring.redis;

import com.alibaba.fastjson.JSON;

/**
 * redis的JSON序列化
 */
public class RedisJsonSerializer {

	public byte[] serialize(Object value) {
		// A null passes through as null in both directions, so no "null" JSON literal is ever
		// stored.
		if (value == null) {
			return null;
		}
		return JSON.toJSONBytes(value);
	}

	public <T> T deserialize(byte[] bytes, Class<T> clazz) {
		if (bytes == null) {
			return null;
		}
		return JSON.parseObject(bytes, clazz);
	}
}

/*
 * Wraps a Jedis connection pool in one process-wide instance and offers key, string, set,
 * sorted-set, hash and list commands that take Serializable keys and values. Each public method
 * borrows a connection through getJedis and turns every key, field and value into bytes with the
 * shared RedisJsonSerializer. It then runs one command and closes the connection in a finally
 * block, so the connection goes back to the pool even when the command throws. Read methods decode
 * the reply into the caller's class, with serializeArr, deserializeSet and deserializeList
 * handling calls that carry several values. Pool settings come from redis.properties and are read
 * once, when the instance is built.
 */
package com.norletra.spring.redis;

import com.norletra.util.PropertiesUtil;
import com.norletra.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class RedisUtil {

	/**
	 * Created when the class is initialised, so the properties file is read and the pool is built
	 * the first time the class is used; getInstance always returns this one object.
	 */
	private static RedisUtil redisUtil = new RedisUtil();
	private RedisJsonSerializer redisSerializer = new RedisJsonSerializer();
	/**
	 * Stays null if the constructor fails, and getJedis then throws IllegalStateException on every
	 * call.
	 */
	private JedisPool jedisPool = null;
	
	public static RedisUtil getInstance() {
		return redisUtil;
	}
	/**
	 * Reads ip, port, password, maxActive, maxIdle, maxWait and testOnBorrow; a missing numeric
	 * key makes parseInt throw, and the whole setup is abandoned.
	 */
	protected RedisUtil() {
		try{
			Properties configProperty = PropertiesUtil.loadProperties("/redis.properties");
			String host = configProperty.getProperty("ip");
			Integer port = Integer.parseInt(configProperty.getProperty("port"));
			String password = configProperty.getProperty("password");
			
			JedisPoolConfig config = new JedisPoolConfig();
			config.setMaxTotal(Integer.parseInt(configProperty.getProperty("maxActive")));
			config.setMaxIdle(Integer.parseInt(configProperty.getProperty("maxIdle")));
			config.setMaxWaitMillis(Integer.parseInt(configProperty.getProperty("maxWait")));
			config.setTestOnBorrow(Boolean.parseBoolean(configProperty.getProperty("testOnBorrow")));
			// 10000 is the timeout in milliseconds given to the pool for its connections.
			jedisPool = new JedisPool(config, host, port, 10000, password);
		} catch(Exception e) {
			// The failure is only printed, so building the class does not fail; jedisPool is left
			// null instead.
			e.printStackTrace();
		}
	}

	/**
	 * Only the borrow itself is synchronized; the returned Jedis is used outside the lock, and the
	 * caller must hand it back through returnResource.
	 */
	private synchronized Jedis getJedis() {
		if(jedisPool == null) throw new IllegalStateException("redis连接池未创建，检查redis.properties");
		return jedisPool.getResource();
	}
	private void returnResource(Jedis jedis) {
		// Closing a pooled Jedis returns it to the pool; the null check covers the case where
		// getJedis threw before the local variable was assigned.
		if(jedis != null)jedis.close();
	}
	
	
	/**
	 * Returns the bytes in argument order, so serializeArr(a, b) gives two byte arrays, a's first;
	 * a null or empty argument list gives null rather than an empty array.
	 */
	private <T extends Serializable> byte[][] serializeArr(T...ts) {
		if(Util.isArrayNotEmpty(ts)) {
			byte[][] bs = new byte[ts.length][];
			for (int i = 0; i < ts.length; i++) {
				bs[i] = redisSerializer.serialize(ts[i]);
			}
			return bs;
		} else {
			return null;
		}
	}
	/**
	 * Never returns null: an empty or null reply gives an empty set. LinkedHashSet keeps the order
	 * Jedis iterated, so zRange results stay in rank order; elements that decode to equal objects
	 * become one entry.
	 */
	private <T extends Serializable> Set<T> deserializeSet(Set<byte[]> sets, final Class<T> clazz){
		Set<T> set = new LinkedHashSet<T>();
		if(Util.isCollectionNotEmpty(sets)) {
			for (byte[] b : sets) {
				set.add(redisSerializer.deserialize(b, clazz));
			}
		}
		return set;
	}
	
	/**
	 * Unlike deserializeSet, this returns null for an empty or null reply, so callers of hVals and
	 * lRange must check for null.
	 */
	private <T extends Serializable> List<T> deserializeList(List<byte[]> sets, final Class<T> clazz){
		if(Util.isCollectionNotEmpty(sets)) {
			List<T> list = new ArrayList<>();
			for (byte[] b : sets) {
				list.add(redisSerializer.deserialize(b, clazz));
			}
			return list;
		}
		return null;
	}
	
	
	/**
	 * KEY;
	 */
	public Boolean exists(Serializable key) {
		Jedis jedis = null;
		try {
			jedis = getJedis();
			return jedis.exists(redisSerializer.serialize(key));
		}finally{returnResource(jedis);}
	}
	public Long del(Serializable... keys) {
		Jedis jedis = null;
		try {
			jedis = getJedis();
			// All keys go in one command, and the result counts only the keys that existed.
			return jedis.del(serializeArr(keys));
		}finally{returnResource(jedis);}
	}
	public void expire(Serializable key, long seconds) {
		Jedis jedis = null;
		try {
			jedis = getJedis();
			// The seconds value is sent to Jedis as an int.
			jedis.expire(redisSerializer.serialize(key), (int)seconds);
		}finally{returnResource(jedis);}
	}
	public Long ttl(Serializable key) {
		Jedis jedis = null;
		try {
			jedis = getJedis();
			return jedis.ttl(redisSerializer.serialize(key));
		}finally{returnResource(jedis);}
	}
	/**
	 * string；
	 */
	public void set(Serializable key, final Serializable value) {
		Jedis jedis = null;
		try {
			jedis = getJedis();
			// Key and value both go through the same serializer, so get, incr and exists reach
			// this entry only when they pass an equal key object.
			jedis.set(redisSerializer.serialize(key), redisSerializer.serialize(value));
		}finally{returnResource(jedis);}
	}
	public <T extends Serializable> T get(Serializable key, final Class<T> clazz) {
		Jedis jedis = null;
		try {
			jedis = getJedis();
			// The stored bytes are decoded into clazz, which has to match the type that was
			// written by set.
			return redisSerializer.deserialize(jedis.get(redisSerializer.serialize(key)), clazz);
		}finally{returnResource(jedis);}
	}
	public Long incr(Serializable key) {
		Jedis jedis = null;
		try {
			jedis = getJedis();
			return jedis.incr(redisSerializer.serialize(key));
		}finally{returnResource(jedis);}
	}
	public Long decr(Serializable key) {
		Jedis jedis = null;
		try {
			jedis = getJedis();
			return jedis.decr(redisSerializer.serialize(key));
		}finally{returnResource(jedis);}
	}
	/**
	 * set
	 */
	public Long sAdd(Serializable key, Serializable... values) {
		Jedis jedis = null;
		try {
			jedis = getJedis();
			// Returns how many values were newly added; values already in the set do not count.
			return jedis.sadd(redisSerializer.serialize(key), serializeArr(values));
		}finally{returnResource(jedis);}
	}
	public Long sCard(Serializable key) {
		Jedis jedis = null;
		try {
			jedis = getJedis();
			return jedis.scard(redisSerializer.serialize(key));
		}finally{returnResource(jedis);}
	}
	public Boolean sIsMember(Serializable key, Serializable value) {
		Jedis jedis = null;
		try {
			jedis = getJedis();
			return jedis.sismember(redisSerializer.serialize(key), redisSerializer.serialize(value));
		}finally{returnResource(jedis);}
	}
	public <T extends Serializable> Set<T> sMembers(Serializable key, Class<T> clazz){
		Jedis jedis = null;
		try {
			jedis = getJedis();
			// Members are decoded into clazz; a missing key gives an empty set, not null.
			return deserializeSet(jedis.smembers(redisSerializer.serialize(key)), clazz);
		}finally{returnResource(jedis);}
	}
	public Long sRem(Serializable key, Serializable... values) {
		Jedis jedis = null;
		try {
			jedis = getJedis();
			return jedis.srem(redisSerializer.serialize(key), serializeArr(values));
		}finally{returnResource(jedis);}
	}
	/**
	 * zset
	 */
	public void zAdd(Serializable key, double score, Serializable value) {
		Jedis jedis = null;
		try {
			jedis = getJedis();
			// The value's score is replaced if the value is already in the set.
			jedis.zadd(redisSerializer.serialize(key), score, redisSerializer.serialize(value));
		}finally{returnResource(jedis);}
	}
	public Long zCard(Serializable key) {
		Jedis jedis = null;
		try {
			jedis = getJedis();
			return jedis.zcard(redisSerializer.serialize(key));
		}finally{returnResource(jedis);}
	}
	public Long zRem(Serializable key, Serializable... values) {
		Jedis jedis = null;
		try {
			jedis = getJedis();
			return jedis.zrem(redisSerializer.serialize(key), serializeArr(values));
		}finally{returnResource(jedis);}
	}
	public <T extends Serializable> Set<T> zRange(Serializable key, int start, int end, Class<T> clazz) {
		Jedis jedis = null;
		try {
			jedis = getJedis();
			// start and end are inclusive ranks in ascending score order, and negative ranks count
			// back from the end.
			return deserializeSet(jedis.zrange(redisSerializer.serialize(key), start, end), clazz);
		}finally{returnResource(jedis);}
	}
	public <T extends Serializable> Set<T> zRange(Serializable key, Class<T> clazz) {
		// 0 to -1 covers every member, for example ranks 0, 1 and 2 of a three-member set.
		return zRange(key, 0, -1, clazz);
	}
	public <T extends Serializable> Set<T> zRangeByScore(Serializable key, double min, double max, Class<T> clazz) {
		Jedis jedis = null;
		try {
			jedis = getJedis();
			// min and max are inclusive score bounds, and results come in ascending score order.
			return deserializeSet(jedis.zrangeByScore(redisSerializer.serialize(key), min, max), clazz);
		}finally{returnResource(jedis);}
	}
	/**
	 * hash
	 */
	public void hSet(Serializable key, Serializable field, Serializable value) {
		Jedis jedis = null;
		try {
			jedis = getJedis();
			jedis.hset(redisSerializer.serialize(key), redisSerializer.serialize(field), redisSerializer.serialize(value));
		}finally{returnResource(jedis);}
	}
	public void hDel(Serializable key, Serializable... fields){
		Jedis jedis = null;
		try {
			jedis = getJedis();
			// Fields that are absent are ignored, and the count Jedis returns is discarded.
			jedis.hdel(redisSerializer.serialize(key), serializeArr(fields));
		}finally{returnResource(jedis);}
	}
	public Boolean hExists(Serializable key, final Serializable field) {
		Jedis jedis = null;
		try {
			jedis = getJedis();
			return jedis.hexists(redisSerializer.serialize(key), redisSerializer.serialize(field));
		}finally{returnResource(jedis);}
	}
	public <T extends Serializable> T hGet(Serializable key, final Serializable field, Class<T> clazz) {
		Jedis jedis = null;
		try {
			jedis = getJedis();
			return redisSerializer.deserialize(jedis.hget(redisSerializer.serialize(key), redisSerializer.serialize(field)), clazz);
		}finally{returnResource(jedis);}
	}
	public <T extends Serializable> Set<T> hKeys(Serializable key, Class<T> clazz) {
		Jedis jedis = null;
		try {
			jedis = getJedis();
			// Field names are decoded into clazz, so every field of the hash must have been
			// written with that type.
			return deserializeSet(jedis.hkeys(redisSerializer.serialize(key)), clazz);
		}finally{returnResource(jedis);}
	}
	public <T extends Serializable> List<T> hVals(Serializable key, Class<T> clazz) {
		Jedis jedis = null;
		try {
			jedis = getJedis();
			// Returns null, not an empty list, when the hash is missing or empty.
			return deserializeList(jedis.hvals(redisSerializer.serialize(key)), clazz);
		}finally{returnResource(jedis);}
	}
	/**
	 * lists
	 */
	public Long lLen(Serializable key) {
		Jedis jedis = null;
		try {
			jedis = getJedis();
			return jedis.llen(redisSerializer.serialize(key));
		}finally{returnResource(jedis);}
	}
	public void lSet(Serializable key, int index, Serializable value) {
		Jedis jedis = null;
		try {
			jedis = getJedis();
			// A negative index counts from the tail, so -1 is the last element.
			jedis.lset(redisSerializer.serialize(key), index, redisSerializer.serialize(value));
		}finally{returnResource(jedis);}
	}
	public <T extends Serializable> T lIndex(Serializable key, int index, Class<T> clazz) {
		Jedis jedis = null;
		try {
			jedis = getJedis();
			return redisSerializer.deserialize(jedis.lindex(redisSerializer.serialize(key), index), clazz);
		}finally{returnResource(jedis);}
	}
	public <T extends Serializable> T lPop(Serializable key, Class<T> clazz) {
		Jedis jedis = null;
		try {
			jedis = getJedis();
			// Removes and decodes the head element; rPop below does the same at the tail.
			return redisSerializer.deserialize(jedis.lpop(redisSerializer.serialize(key)), clazz);
		}finally{returnResource(jedis);}
	}
	public <T extends Serializable> T rPop(Serializable key, Class<T> clazz) {
		Jedis jedis = null;
		try {
			jedis = getJedis();
			return redisSerializer.deserialize(jedis.rpop(redisSerializer.serialize(key)), clazz);
		}finally{returnResource(jedis);}
	}
	public Long lPush(Serializable key, Serializable...values) {
		Jedis jedis = null;
		try {
			jedis = getJedis();
			// Values are pushed one at a time onto the head, so lPush(k, a, b) leaves b ahead of
			// a.
			return jedis.lpush(redisSerializer.serialize(key), serializeArr(values));
		}finally{returnResource(jedis);}
	}
	public Long rPush(Serializable key, Serializable...values) {
		Jedis jedis = null;
		try {
			jedis = getJedis();
			return jedis.rpush(redisSerializer.serialize(key), serializeArr(values));
		}finally{returnResource(jedis);}
	}
	public <T extends Serializable> List<T> lRange(Serializable key, int start, int end, Class<T> clazz) {
		Jedis jedis = null;
		try {
			jedis = getJedis();
			// Both ends are inclusive, and a missing key gives null because of deserializeList.
			return deserializeList(jedis.lrange(redisSerializer.serialize(key), start, end), clazz);
		}finally{returnResource(jedis);}
	}
	public <T extends Serializable> List<T> lRange(Serializable key, Class<T> clazz) {
		// 0 to -1 returns the whole list.
		return lRange(key, 0, -1, clazz);
	}
	/**
	 * 从左边计算参数个数，从前面移除所有相等的值
	 */
	public Long lRem(Serializable key, int count, Serializable value) {
		Jedis jedis = null;
		try {
			jedis = getJedis();
			// A positive count removes that many matches starting at the head, a negative count
			// does the same from the tail, and 0 removes all; for example, count 2 on [x, y, x, x]
			// leaves [y, x].
			return jedis.lrem(redisSerializer.serialize(key), count, redisSerializer.serialize(value));
		}finally{returnResource(jedis);}
	}
	public Long lRem(Serializable key, Serializable value) {
		// A count of 0 removes every occurrence of the value.
		return lRem(key, 0, value);
	}
	
	
}

package com.norletra.spring.redis;

import org.springframework.stereotype.Component;

/**
 * redis操作bean，读取classpath中的redis.properties
 */
@Component
public class RedisDao extends RedisUtil {
}

/*
 * Builds order-style numbers from a prefix, the current time down to milliseconds and three random
 * digits, with "TEST" in front outside production. Each candidate is claimed through its own Redis
 * counter key, and a collision triggers a new attempt with fresh time and random parts.
 */
package com.norletra.vo;

import com.norletra.spring.component.ProjectConfig;
import com.norletra.spring.redis.RedisDao;
import com.norletra.util.DateUtil;

import java.util.Date;

import javax.annotation.Resource;

import org.apache.commons.lang.RandomStringUtils;
import org.springframework.stereotype.Component;

@Component
public class SequenceNumber {

    @Resource
    RedisDao redisDao;

    @Resource
    ProjectConfig projectConfig;

    private static final String REDIS_KEY = "SEQUENCE-NUMBER";

    public String generate(String prefix) {
        return generate(prefix, 0);
    }

    private String generate(String prefix, int count) {
        // Attempts with count 0 through 30 are made, 31 in all, before this exception is thrown.
        if (count > 30) {
            throw new RuntimeException("随机位数不够用了");
        }
        String dateTimeStr = DateUtil.formatDate(new Date(), "yyyyMMddHHmmssSSS");
        // Example: prefix "P" gives "P" followed by 17 time digits and 3 random digits, 21
        // characters in all, or 25 with "TEST" in front.
        String randomStr = RandomStringUtils.randomNumeric(3);

        String no = "";
//        测试环境加标签
        if (!projectConfig.isProduction()) {
            no += "TEST";
        }

        no += prefix + dateTimeStr + randomStr;

        String key = projectConfig.projectName + ":" + REDIS_KEY + ":" + no;
        // incr原子地占用编号，返回1的才是首次
        if (redisDao.incr(key) > 1) {
            count++;
            return generate(prefix, count);
        } else {
//            过期时间为2天
            redisDao.expire(key, 2 * 24 * 60 * 60L);
            return no;
        }
    }

}

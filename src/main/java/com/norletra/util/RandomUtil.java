/*
 * Random helpers: compact UUID text and bounded integers.
 */
package com.norletra.util;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

/**
 * 随机工具
 */
public class RandomUtil {

    /**
     * 去掉横线的UUID
     */
    public static String randomUUID() {
        // Stripping the four dashes leaves 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * [min, max]之间的随机整数，两端都包含
     */
    public static int getIntRandom(int min, int max) {
        // Adding 1 makes max inclusive; this needs min <= max and max below Integer.MAX_VALUE, so
        // that max + 1 stays above min.
        return ThreadLocalRandom.current().nextInt(min, max + 1);
    }
}

/*
 * Small string helpers for counting substrings, extracting file suffixes and printing numbers
 * without needless decimals.
 */
package com.norletra.util;

import java.math.BigDecimal;

import org.apache.commons.lang.StringUtils;

/**
 * 字符串工具
 */
public class StringUtil {

    /**
     * 子串出现的次数
     */
    public static int count(String str, String sub) {
        // Counts non-overlapping matches; a null or empty input gives 0.
        return StringUtils.countMatches(str, sub);
    }

    /**
     * 取地址或路径的后缀名(不含点)
     */
    public static String getSuffixByUrl(String path) {
        String name = StringUtils.substringBefore(path, "?");
        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        return StringUtils.substringAfterLast(name, ".");
    }

    /**
     * 数字转文本，整数不带.0
     */
    public static String autoNumber(double number) {
        // valueOf goes through the double's shortest text, so 2.0 gives "2", 1.50 gives "1.5" and
        // 0.1 stays "0.1".
        return BigDecimal.valueOf(number).stripTrailingZeros().toPlainString();
    }
}

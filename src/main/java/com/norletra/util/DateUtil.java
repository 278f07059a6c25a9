package com.norletra.util;

import java.util.Date;

import org.apache.commons.lang.time.DateFormatUtils;

/**
 * 日期工具
 */
public class DateUtil {

    /**
     * 按格式输出日期
     *
     * @param date
     * @param pattern
     * @return
     */
    public static String formatDate(Date date, String pattern) {
        // Formats in the JVM default time zone, with SimpleDateFormat pattern letters.
        return DateFormatUtils.format(date, pattern);
    }
}

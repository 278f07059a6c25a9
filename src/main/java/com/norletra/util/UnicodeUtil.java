package com.norletra.util;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * unicode转中文字符串
 *
 */
public class UnicodeUtil {
	public static String string2Unicode(String string) {
		return StringEscapeUtils.escapeJava(string);
	}

	public static String unicode2String(String unicode) {
		return StringEscapeUtils.unescapeJava(unicode);
	}
}

/*
 * Computes an MD5 digest as 32 lowercase hex characters, or as only the middle 16 of them (indices
 * 8 to 23).
 */
package com.norletra.crypt;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5摘要
 */
public class Md5 {

	public static String encode(String str){
		return DigestUtils.md5Hex(str);
	}

	public static String encode16(String str){
		return encode(str).substring(8, 24);
	}
}

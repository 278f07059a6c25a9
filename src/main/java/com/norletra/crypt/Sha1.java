package com.norletra.crypt;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Sha1摘要
 */
public class Sha1 {

	/**
	 * 计算摘要
	 * @param str
	 * @return
	 */
	public static String encode(String str){
		// Returns 40 lowercase hex chars computed over the UTF-8 bytes.
		return DigestUtils.sha1Hex(str);
	}
}

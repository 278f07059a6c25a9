package com.norletra.crypt;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Sha256摘要
 */
public class Sha256 {

	/**
	 * 计算摘要
	 * @param str
	 * @return
	 */
	public static String encode(String str) {
		// Returns 64 lowercase hex chars computed over the UTF-8 bytes.
		return DigestUtils.sha256Hex(str);
	}
}

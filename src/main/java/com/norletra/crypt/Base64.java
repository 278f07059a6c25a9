/*
 * Thin static wrapper that turns bytes into standard Base64 text and back using Apache Commons
 * Codec.
 */
package com.norletra.crypt;

/**
 * Base64编码
 */
public class Base64 {

    public static String encode(byte[] bytes) {
        return org.apache.commons.codec.binary.Base64.encodeBase64String(bytes);
    }

    public static byte[] decode(String str) {
        return org.apache.commons.codec.binary.Base64.decodeBase64(str);
    }
}

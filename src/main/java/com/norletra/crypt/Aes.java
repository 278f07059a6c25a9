/*
 * Encrypts and decrypts strings, byte arrays and files with AES under one 128-bit key derived from
 * a secret string. The secret seeds a SHA1PRNG generator, which feeds a KeyGenerator. String
 * methods turn text into UTF-8 bytes and go through the byte methods, and Base64 text is the
 * ciphertext form. File methods stream through a cipher. All failures are rethrown as
 * RuntimeException.
 */
package com.norletra.crypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;

import org.apache.commons.io.IOUtils;

/**
 * AES 加密和解密
 */
public class Aes {
    /**
     * This charset is used both to turn text into bytes before encryption and to turn decrypted
     * bytes back into text.
     */
    private static String CHARSET = "utf-8";
    /**
     * setKey replaces this key wholesale, and every cipher operation reads it at call time, so a
     * change affects the next call.
     */
    private Key key;

    /**
     * 密钥取系统属性norletra.aes.key，未设置时为norletra
     */
    public Aes() {
        this(System.getProperty("norletra.aes.key", "norletra"));
    }

    public Aes(String secret) {
        setKey(secret);
    }

    /**
     * 设置key
     *
     * @param key
     */
    public void setKey(String key) {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
            // setSeed is called before any output is drawn, so the generator follows the secret's
            // bytes in the platform default charset. init then takes the 128-bit key from that
            // seeded source.
            secureRandom.setSeed(key.getBytes());
            generator.init(128, secureRandom);
            this.key = generator.generateKey();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 加密
     *
     * @param str
     * @return
     */
    public String encode(String str) {
        try {
            // Text becomes UTF-8 bytes, those bytes are encrypted, and the result is
            // Base64-encoded so it is printable. decode below undoes these steps in reverse order.
            byte[] bytes = str.getBytes(CHARSET);
            byte[] encrypted = encode(bytes);
            return Base64.encode(encrypted);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 解密
     *
     * @param str
     * @return
     */
    public String decode(String str) {
        try {
            byte[] encrypted = Base64.decode(str);
            byte[] decrypted = decode(encrypted);
            return new String(decrypted, CHARSET);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 字节数组加密
     *
     * @param data
     * @return
     */
    public byte[] encode(byte[] data) {
        try {
            // A new Cipher is made on each call, so no stateful Cipher is shared between calls.
            // The bare name "AES" uses the provider's default mode and padding, so both the
            // encrypting and decrypting side need the same defaults.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 字节数组解密
     *
     * @param data
     * @return
     */
    public byte[] decode(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 文件加密
     *
     * @param src
     * @param dest
     */
    public void encode(File src, File dest) {
        InputStream is = null;
        OutputStream out = null;
        CipherInputStream cis = null;
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            is = new FileInputStream(src);
            out = new FileOutputStream(dest);
            cis = new CipherInputStream(is, cipher);
            byte[] buffer = new byte[1024];
            int len;
            // Reads ciphertext from the encrypting stream in 1024-byte chunks until it stops
            // returning bytes.
            while ((len = cis.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // Closing the cipher stream also closes the source stream, so the second close is only
            // a quiet repeat.
            IOUtils.closeQuietly(cis);
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * 文件解密
     *
     * @param src
     * @param dest
     */
    public void decode(File src, File dest) {
        InputStream is = null;
        OutputStream out = null;
        CipherOutputStream cos = null;
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            is = new FileInputStream(src);
            out = new FileOutputStream(dest);
            cos = new CipherOutputStream(out, cipher);
            byte[] buffer = new byte[1024];
            int len;
            // Reads ciphertext from the source file, and the decrypting stream writes the
            // plaintext into dest.
            while ((len = is.read(buffer)) >= 0) {
                cos.write(buffer, 0, len);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // The cipher stream must be closed before out, because its close finishes decryption
            // and writes the last block into out. If out were closed first, that block would be
            // lost.
            IOUtils.closeQuietly(cos);
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * Prints a sample string, its Base64 ciphertext under the default key, and the decrypted text,
     * which should match the first line.
     */
    public static void main(String[] args) {
        Aes aes = new Aes();
        String str = "中文abc123";

        System.out.println(str);
        System.out.println(str = aes.encode(str));
        System.out.println(aes.decode(str));
    }
}

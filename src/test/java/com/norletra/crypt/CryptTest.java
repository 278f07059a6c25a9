/*
 * Tests the crypto classes through their public behaviour. AES must round-trip strings, bytes and
 * files under the same key, fail under a different key, print a fixed demo, and take its default
 * key from a system property. The digest test pins fixed hex outputs for "abc".
 */
package com.norletra.crypt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class CryptTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void aesRoundTripsStringsBytesAndFilesWithItsKey() throws Exception {
        Aes aes = new Aes("key-1");
        String encoded = aes.encode("中文abc123");
        // The ciphertext must differ from the input, so the test cannot pass by encode returning
        // its argument.
        assertNotEquals("中文abc123", encoded);
        assertEquals("中文abc123", aes.decode(encoded));
        // A fresh instance with the same key decodes it, so the result depends on the key and not
        // on instance state.
        assertEquals("中文abc123", new Aes("key-1").decode(encoded));
        assertArrayEquals(new byte[]{1, 2, 3}, aes.decode(aes.encode(new byte[]{1, 2, 3})));
        try {
            new Aes("key-2").decode(encoded);
            // fail() throws AssertionError, which is not a RuntimeException, so it escapes the
            // catch and marks the test failed.
            fail();
        } catch (RuntimeException expected) {
        }

        File plain = temp.newFile(), secret = temp.newFile(), back = temp.newFile();
        FileUtils.writeStringToFile(plain, "文件内容 file content 0123456789", StandardCharsets.UTF_8);
        aes.encode(plain, secret);
        // The encrypted file must differ in length from the plain one, so a plain byte copy cannot
        // pass.
        assertNotEquals(plain.length(), secret.length());
        aes.decode(secret, back);
        assertEquals("文件内容 file content 0123456789", FileUtils.readFileToString(back, StandardCharsets.UTF_8));
    }

    @Test
    public void aesMainPrintsTheDemo() throws Exception {
        // Standard output is swapped for a buffer to capture what main prints, and it is restored
        // in finally even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "utf-8"));
        try {
            Aes.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // \R splits on any line break, so the check holds whatever separator the platform uses.
        String[] lines = printed.toString("utf-8").split("\\R");
        assertEquals("中文abc123", lines[0]);
        // The second printed line must equal the no-argument Aes ciphertext, tying main to the
        // default key.
        assertEquals(new Aes().encode("中文abc123"), lines[1]);
        assertEquals("中文abc123", lines[2]);
        // The property is read when Aes is constructed, so a no-argument instance then encrypts
        // like one built with "own key".
        System.setProperty("norletra.aes.key", "own key");
        try {
            assertEquals(new Aes("own key").encode("abc"), new Aes().encode("abc"));
        } finally {
            // Clearing the property keeps the default key for any test that runs later.
            System.clearProperty("norletra.aes.key");
        }
    }

    @Test
    public void digests() {
        // Digests are lowercase hex strings.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5.encode("abc"));
        assertEquals("3cd24fb0d6963f7d", Md5.encode16("abc"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Sha1.encode("abc"));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Sha256.encode("abc"));
    }
}

/*
 * Tests image cleanup and reshaping, folder zipping and unzipping, and bean-to-XML conversion,
 * working with files and strings in a JUnit temporary folder that is removed after each test. The
 * image test chains calls on one builder, writes a PNG and reads it back to check single pixels.
 * The zip test builds a small tree and round-trips it, then unzips a truncated archive and a
 * hand-built one. The XML test marshals a small bean and reads it back from a string and from a
 * stream.
 */
package com.norletra.util;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class FileToolsTest {

    /**
     * JAXB derives the root element name "note" from this class name, which is why the
     * external-entity document below uses a note element; the public fields are bound directly.
     */
    @XmlRootElement
    public static class Note {
        public String name;
        public int count;
    }

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Masks off the alpha byte so that only the red, green and blue bytes are compared with pure
     * white.
     */
    private static boolean white(BufferedImage image, int x, int y) {
        return (image.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF;
    }

    @Test
    public void imageIsCleanedAndReshaped() throws Exception {
        // Layout: a white 40x20 canvas, a black 20x10 block spanning x 10..29 and y 5..14, and one
        // lone black pixel at (2, 2) that cleanup is expected to remove while the block survives.
        BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 40, 20);
        g.setColor(Color.BLACK);
        g.fillRect(10, 5, 20, 10);
        image.setRGB(2, 2, Color.BLACK.getRGB());
        File src = temp.newFile("src.png"), clean = temp.newFile("clean.png"), shaped = temp.newFile("shaped.png");
        ImageIO.write(image, "png", src);

        ImageClear.of(src).clear().optimize(1, 1, 1).toFile(clean);
        BufferedImage cleaned = ImageIO.read(clean);
        assertTrue(white(cleaned, 2, 2));
        assertFalse(white(cleaned, 15, 10));
        assertTrue(white(cleaned, 0, 0));

        // After inversion the block is white on black. The added white border gives the bright
        // corner at (0, 0), (5, 5) stays in the dark background, and (15, 9) lands inside the
        // shifted block whichever side gets which border width. After gray the low byte stands for
        // brightness.
        ImageClear.of(new java.io.FileInputStream(clean)).reverse().addWhiteBorder(2, 3).clip(0, 0, 20, 10).gray().toFile(shaped);
        BufferedImage result = ImageIO.read(shaped);
        assertEquals(20, result.getWidth());
        assertEquals(10, result.getHeight());
        assertTrue((result.getRGB(0, 0) & 0xFF) > 200);
        assertTrue((result.getRGB(5, 5) & 0xFF) < 50);
        assertTrue((result.getRGB(15, 9) & 0xFF) > 200);
    }

    @Test
    public void folderIsZippedAndUnzippedInsideTheTargetOnly() throws Exception {
        File src = temp.newFolder("src");
        FileUtils.writeStringToFile(new File(src, "a.txt"), "A", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(src, "sub/b.txt"), "B", StandardCharsets.UTF_8);
        new File(src, "empty").mkdirs();
        // Random bytes do not compress, so the archive stays near 100000 bytes and the 50000-byte
        // cut below lands inside the data, leaving a broken archive that unzip must reject with a
        // RuntimeException.
        byte[] noise = new byte[100000];
        new java.util.Random(1).nextBytes(noise);
        FileUtils.writeByteArrayToFile(new File(src, "noise.bin"), noise);
        File zip = new File(temp.getRoot(), "src.zip"), out = temp.newFolder("out");
        ZipUtil.zip(src, zip);
        ZipUtil.unzip(zip, out);
        // Entries are rooted at the zipped folder's own name, hence the src/ prefix under out; the
        // empty folder must also come back as a directory.
        assertEquals("B", FileUtils.readFileToString(new File(out, "src/sub/b.txt"), StandardCharsets.UTF_8));
        assertEquals("A", FileUtils.readFileToString(new File(out, "src/a.txt"), StandardCharsets.UTF_8));
        assertTrue(new File(out, "src/empty").isDirectory());
        FileUtils.writeByteArrayToFile(zip, java.util.Arrays.copyOf(FileUtils.readFileToByteArray(zip), 50000));
        try {
            ZipUtil.unzip(zip, temp.newFolder("cut"));
            fail();
        } catch (RuntimeException expected) {
        }

        File evil = new File(temp.getRoot(), "evil.zip");
        try (ZipOutputStream zo = new ZipOutputStream(new FileOutputStream(evil))) {
            // Each entry holds its own name as content; the first name climbs one level above the
            // folder it is unpacked into.
            for (String name : new String[]{"../escaped.txt", "ok.txt"}) {
                zo.putNextEntry(new ZipEntry(name));
                zo.write(name.getBytes());
                zo.closeEntry();
            }
        }
        File target = temp.newFolder("target");
        ZipUtil.unzip(evil, target);
        // The climbing entry must leave nothing in the temp root, which is the target's parent,
        // while the ordinary entry is still extracted, so unzip skips that entry rather than
        // aborting.
        assertFalse(new File(temp.getRoot(), "escaped.txt").exists());
        assertTrue(new File(target, "ok.txt").exists());
    }

    @Test
    public void beanXmlRoundTrip() throws Exception {
        Note note = new Note();
        note.name = "便条";
        note.count = 3;
        String xml = BeanXmlUtil.marshal(note);
        // The Chinese text must appear literally, not as character references, under both the
        // default and the GBK encoding.
        assertTrue(xml, xml.contains("<name>便条</name>"));
        assertTrue(BeanXmlUtil.marshal(note, "GBK").contains("<name>便条</name>"));
        assertEquals("便条", BeanXmlUtil.unmarshal(Note.class, xml).name);
        assertEquals(3, BeanXmlUtil.unmarshal(Note.class, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).count);
        // A document that declares an external system entity is answered with null instead of a
        // bean with resolved content.
        assertNull(BeanXmlUtil.unmarshal(Note.class, "<!DOCTYPE x [<!ENTITY e SYSTEM \"file:///etc/passwd\">]><note><name>&e;</name></note>"));
    }
}

/*
 * Packs a file or directory tree into a zip and extracts a zip into a directory. zip opens one
 * output stream and passes it to the recursive zipFile, which writes each regular file under a
 * path that starts at the source's own name. Only empty directories get an entry of their own.
 * unzip reads entries in sequence and creates parent directories as needed. I/O errors are
 * rethrown unchecked, and streams are closed quietly.
 */
package com.norletra.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

public class ZipUtil {

    /**
     * 压缩目录(zip或者war)
     * @param src   源路径
     * @param des   目标路径
     */
    public static void zip(File src, File des) {
        ZipOutputStream zo = null;
        try {
            zo = new ZipOutputStream(new FileOutputStream(des));
            zipFile(zo, src, "");
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(zo);
        }
    }

    /**
     * 压缩文件或文件夹
     * @param zo
     * @param file
     * @param parentpath
     */
    private static void zipFile(ZipOutputStream zo, File file, String parentpath) {
        try {
            if (file.isFile()) {
                FileInputStream fi = new FileInputStream(file);
                try {
                    // Top-level names have no leading slash: zipping directory app that holds
                    // x.txt yields the entry app/x.txt.
                    zo.putNextEntry(new ZipEntry(parentpath.equals("") ? file.getName() : parentpath + "/" + file.getName()));
                    IOUtils.copy(fi, zo);
                } finally {
                    IOUtils.closeQuietly(fi);
                }
                zo.closeEntry();
            }
            if (file.isDirectory()) {
                // An empty directory gets an entry ending in /; non-empty directories appear in
                // the archive only through their files' paths.
                if (file.listFiles().length == 0) {
                    zo.putNextEntry(new ZipEntry((parentpath.equals("") ? file.getName() : parentpath + "/" + file.getName()) + "/"));
                }
                for (File f : file.listFiles()) {
                    zipFile(zo, f, parentpath.equals("") ? file.getName() : parentpath + "/" + file.getName());
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 解压目录(zip或者war)
     * @param src   源路径
     * @param des   目标路径
     */
    public static void unzip(File src, File des) {
        ZipInputStream zi = null;
        try {
            zi = new ZipInputStream(new FileInputStream(src));
            ZipEntry ze;
            while ((ze = zi.getNextEntry()) != null) {
                File file = new File(des, ze.getName());
                // skip entries that would be written outside the target directory
                if (!file.getCanonicalPath().startsWith(des.getCanonicalPath() + File.separator)) {
                    zi.closeEntry();
                    continue;
                }
                // Parents are created for every entry, since a file entry may come before its
                // directory entry or have none.
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                if (ze.isDirectory()) {
                    file.mkdir();
                } else {
                    // An existing file at that path is overwritten.
                    FileOutputStream fo = new FileOutputStream(file);
                    try {
                        // Copying reads zi only to the end of the current entry, so the stream
                        // stays open for the next one.
                        IOUtils.copy(zi, fo);
                    } finally {
                        IOUtils.closeQuietly(fo);
                    }
                }
                zi.closeEntry();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(zi);
        }
    }
}

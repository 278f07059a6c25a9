/*
 * Loads a properties file from the classpath and turns every failure into an unchecked exception.
 */
package com.norletra.util;

import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

/**
 * 读取classpath中的properties
 */
public class PropertiesUtil {

    public static Properties loadProperties(String path) {
        Properties properties = new Properties();
        // A path starting with "/", such as "/jdbc.properties", is resolved from the classpath
        // root. A missing resource gives a null stream, which makes load throw, and that exception
        // is then wrapped.
        InputStream is = PropertiesUtil.class.getResourceAsStream(path);
        try {
            properties.load(is);
        } catch (Exception e) {
            throw new RuntimeException("读取" + path + "失败", e);
        } finally {
            IOUtils.closeQuietly(is);
        }
        return properties;
    }
}

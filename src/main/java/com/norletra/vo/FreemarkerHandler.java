/*
 * Renders FreeMarker templates loaded from the classpath under a prefix, writing to a given
 * Writer, returning a String, or writing a UTF-8 file. output does all the rendering. outputString
 * and outputFile each open a writer, pass it to output and close it afterwards. Rendering errors
 * reach callers as RuntimeException with the cause attached.
 */
package com.norletra.vo;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FreemarkerHandler {

    private Log logger = LogFactory.getLog(getClass());

    private Configuration cfg;
    private static final String CHARSET = "utf-8";

    public FreemarkerHandler(String pathPrefix) {
        cfg = new Configuration();
        // Templates are resolved relative to pathPrefix through FreemarkerHandler's class.
        cfg.setClassForTemplateLoading(FreemarkerHandler.class, pathPrefix);
    }

    public Template getTemplate(String name) {
        try {
            // Templates are decoded as UTF-8.
            return cfg.getTemplate(name, CHARSET);
        } catch (Exception e) {
            // Lookup failures are only printed; the caller then gets null.
            e.printStackTrace();
        }
        return null;
    }

    public void output(String name, Map<String, Object> params, Writer writer) {
        try {
            Template temp = getTemplate(name);
            // A missing template leaves temp null, so process throws NullPointerException, which
            // is wrapped like any other error.
            temp.process(params, writer);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public String outputString(String name, Map<String, Object> params) {
        StringWriter sw = null;
        try {
            sw = new StringWriter();
            output(name, params, sw);
            return sw.toString();
        } finally {
            // The string is taken before finally runs, so closing the writer does not affect the
            // result.
            IOUtils.closeQuietly(sw);
        }
    }

    public void outputFile(String name, Map<String, Object> params, File outFile) {
        PrintWriter pw = null;
        try {
            // Missing parent directories are created. outFile needs a parent, since getParentFile
            // is null for a bare file name.
            if (!outFile.getParentFile().exists()) {
                outFile.getParentFile().mkdirs();
            }
            // The file is written as UTF-8; closing the PrintWriter in finally flushes the
            // rendered text to disk.
            pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(outFile), CHARSET));
            output(name, params, pw);
            logger.info("生成文件(" + outFile.getName() + ") -> " + outFile.getPath());
        } catch (IOException e) {
            // Only the IOException from opening the file lands here, because output already wraps
            // its own errors.
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(pw);
        }
    }

}

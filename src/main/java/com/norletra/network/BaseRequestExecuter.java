/*
 * Turns the byte bodies from ByteRequestExecuter into strings decoded with the executer's charset,
 * for form POST, JSON POST and GET. Each method returns null when no body came back or decoding
 * throws. It logs the elapsed time and the text at debug level in a finally block.
 */
package com.norletra.network;

import java.math.BigDecimal;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BaseRequestExecuter extends ByteRequestExecuter {

    /**
     * Named after the runtime class, so a subclass instance logs under the subclass's name.
     */
    private Log logger = LogFactory.getLog(this.getClass());

    public BaseRequestExecuter(){

    }

    /**
     * The charset set here decodes responses, and RequestExecuter uses it to encode request
     * parameters and bodies.
     */
    public BaseRequestExecuter(String charset){
        setCharset(charset);
    }

    public String postString(String url, Map<String, Object> data) {
        String text = null;
        long time1 = System.nanoTime();
        try {
            byte[] b = super.postByte(url, data);
            if (b == null) {return null;}
            // Assigning text inside the return lets the finally block log the decoded body; on a
            // null body or an exception it logs null.
            return text = new String(b, getCharset());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return null;
        } finally {
            long time2 = System.nanoTime();
            // Converts nanoseconds to seconds rounded half-up to three places; for example,
            // 1234567890 ns logs 1.235.
            BigDecimal b = new BigDecimal((time2 - time1) / 1000000000.0).setScale(3, BigDecimal.ROUND_HALF_UP);
            logger.debug("响应数据(" + b + ")：" + text);
        }
    }

    public String postJsonString(String url,String json) {
        String text = null;
        long time1 = System.nanoTime();
        try {
            byte[] b = super.postJsonByte(url, json);
            if (b == null) {return null;}
            return text = new String(b, getCharset());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return null;
        } finally {
            long time2 = System.nanoTime();
            BigDecimal b = new BigDecimal((time2 - time1) / 1000000000.0).setScale(3, BigDecimal.ROUND_HALF_UP);
            logger.debug("响应数据(" + b + ")：" + text);
        }
    }

    public String getString(String url) {
        return this.getString(url, null);
    }

    public String getString(String url, Map<String, Object> data) {
        String text = null;
        long time1 = System.nanoTime();
        try {
            byte[] b = super.getByte(url, data);
            if (b == null) {return null;}
            return text = new String(b, getCharset());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return null;
        } finally {
            long time2 = System.nanoTime();
            BigDecimal b = new BigDecimal((time2 - time1) / 1000000000.0).setScale(3, BigDecimal.ROUND_HALF_UP);
            logger.debug("响应数据(" + b + "s)：" + text);
        }
    }

}

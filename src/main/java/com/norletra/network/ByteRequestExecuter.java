/*
 * Reads the response streams from RequestExecuter fully into byte arrays for form POST, JSON POST
 * and GET, and closes each stream afterwards. A null stream or a read failure gives a null array.
 */
package com.norletra.network;

import java.io.InputStream;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 请求执行器
 */
public class ByteRequestExecuter extends RequestExecuter {

    private Log logger = LogFactory.getLog(this.getClass());

    public byte[] postByte(String url,Map<String,Object> data){
        InputStream is = null;
        byte[] result = null;
        try {
            is = super.post(url,data);
            // toByteArray reads until the end of the stream, so the whole body is held in memory.
            if(is != null) { result = IOUtils.toByteArray(is); }
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
        } finally {
            // Closing the stream even on failure releases the pooled connection; closeQuietly
            // ignores a null stream and any close error.
            IOUtils.closeQuietly(is);
        }
        return result;
    }

    public byte[] postJsonByte(String url,String json){
        InputStream is = null;
        byte[] result = null;
        try {
            is = super.postJson(url,json);
            if(is != null) { result = IOUtils.toByteArray(is); }
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
        } finally {
            IOUtils.closeQuietly(is);
        }
        return result;
    }

    public byte[] getByte(String url){
        // Passes null data, so the URL is requested unchanged.
        return this.getByte(url,null);
    }

    public byte[] getByte(String url,Map<String,Object> data){
        InputStream is = null;
        byte[] result = null;
        try {
            is = super.get(url,data);
            if(is != null) { result = IOUtils.toByteArray(is); }
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
        } finally {
            IOUtils.closeQuietly(is);
        }
        return result;
    }
}

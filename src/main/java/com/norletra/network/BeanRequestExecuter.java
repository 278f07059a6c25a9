/*
 * Parses the string bodies from BaseRequestExecuter into objects of a class the caller gives,
 * using fastjson's JSON.parseObject. Each method returns null when no text came back or parsing
 * throws, and logs the error.
 */
package com.norletra.network;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 请求执行器
 */
public class BeanRequestExecuter extends BaseRequestExecuter {

    /**
     * Each class in the executer chain keeps its own logger field, all named after the runtime
     * class.
     */
    private Log logger = LogFactory.getLog(this.getClass());

    /**
     * 无参构造器
     */
    public BeanRequestExecuter(){}

    /**
     * 构造器
     */
    public BeanRequestExecuter(String charset){
        super(charset);
    }

    /**
     * post请求
     */
    @SuppressWarnings("all")
    public <T> T post(String url,Map<String,Object> data,Class<T> clazz){
        try {
            String text = super.postString(url,data);
            // Null text short-circuits to null before parsing, so a failed request and an
            // unparsable body both reach the caller as null.
            return text != null ? JSON.parseObject(text,clazz) : null;
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
            return null;
        }
    }

    /**
     * post请求
     */
    @SuppressWarnings("all")
    public <T> T postJson(String url,String json,Class<T> clazz){
        try {
            String text = super.postJsonString(url,json);
            return text != null ? JSON.parseObject(text,clazz) : null;
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
            return null;
        }
    }

    /**
     * get请求
     */
    @SuppressWarnings("all")
    public <T> T get(String url,Class<T> clazz){
        // Passes a null data map, so no query string is appended.
        return this.get(url,null,clazz);
    }

    /**
     * get请求
     */
    @SuppressWarnings("all")
    public <T> T get(String url,Map<String,Object> data,Class<T> clazz){
        try {
            String text = super.getString(url,data);
            return text != null ? JSON.parseObject(text,clazz) : null;
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
            return null;
        }
    }

}

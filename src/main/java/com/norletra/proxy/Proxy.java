/*
 * Serializable record of one proxy endpoint: protocol, host, port, where it came from, and a
 * counter of consecutive failures.
 */
package com.norletra.proxy;

import java.io.Serializable;

/**
 * 代理
 */
public class Proxy implements Serializable {

    /**
     * A fixed serialVersionUID keeps existing serialized instances readable after compatible field
     * changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 协议
     */
    private String shcema;
    private String ip;
    private int port;
    /**
     * 来源
     */
    private String source;
    /**
     * 连续失败次数
     */
    private int failCount;

    /**
     * The bean property is spelled shcema, so JSON keys or mapper columns for it must use that
     * same spelling.
     */
    public String getShcema() {
        return shcema;
    }

    public void setShcema(String shcema) {
        this.shcema = shcema;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }
}

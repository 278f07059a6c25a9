/*
 * Finds the client address of a request, preferring proxy-set headers over the socket peer
 * address.
 */
package com.norletra.util;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * servlet工具
 */
public class HttpServletUtil {

    /**
     * 客户端IP，经过代理时取X-Forwarded-For中的第一个
     */
    public static String getIpAddr(HttpServletRequest request) {
        // Headers are tried in this order, and the first one that is non-blank and not "unknown"
        // wins.
        String[] headers = {"X-Forwarded-For", "X-Real-IP", "Proxy-Client-IP", "WL-Proxy-Client-IP"};
        for (String header : headers) {
            String ip = request.getHeader(header);
            if (StringUtils.isNotBlank(ip) && !"unknown".equalsIgnoreCase(ip)) {
                return ip.split(",")[0].trim();
            }
        }
        return request.getRemoteAddr();
    }
}

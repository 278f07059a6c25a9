/*
 * Sends HTTP GET, form POST and JSON POST requests through one pooled Apache HttpClient and
 * returns the raw response body stream. The constructor builds, in order, the connection pool, the
 * request config, the client builder and the client. Each later setter for user agent, proxy or
 * headers rebuilds the builder and client so the change takes effect, while the pool and cookie
 * store stay shared across rebuilds. Every request passes its response to getResult, which yields
 * the body on 200, follows a 302 with a GET, and otherwise returns null. Request failures are
 * logged and surface as a null stream.
 */
package com.norletra.network;

import com.norletra.util.Util;
import com.norletra.vo.KeyValue;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 请求执行器
 */
@SuppressWarnings("all")
public class RequestExecuter {

    /**
     * Named after the runtime class, so a subclass instance logs these messages under the
     * subclass's name.
     */
    private Log logger = LogFactory.getLog(this.getClass());

    /******************************************* Field ******************************************************/

    private PoolingHttpClientConnectionManager connMgr;

    /**
     * Replaced with a new instance whenever a setter rebuilds; requests always use the current
     * one.
     */
    private CloseableHttpClient httpClient;

    /**
     * Kept so setProxy can add a proxy before the builder is rebuilt; createHttpClientBuilder sets
     * the cookie spec on it and builds the config from it.
     */
    private RequestConfig.Builder configBuilder;

    private HttpClientBuilder httpClientBuilder;

    /**
     * Default headers for every request; setHeader(List) replaces this list, and the other
     * setHeader forms append to it.
     */
    private List<Header> baseHeaders = new ArrayList<>();

    /**
     * Survives client rebuilds, so cookies received or set stay available to later requests and to
     * the cookie accessors.
     */
    private BasicCookieStore cookieStore = new BasicCookieStore();

    private String userAgent;

    /**
     * 超时时间
     */
    private int timeout = 30 * 1000;

    /**
     * 字符集
     */
    private String charset = "utf-8";

    /******************************************* Constructor ************************************************/

    /**
     * 构造器
     */
    public RequestExecuter(){
        // Order matters: the builder reads connMgr and configBuilder, and the client is built from
        // the builder, so each step needs the one before it.
        createConnMgr();
        createConfigBuilder();
        createHttpClientBuilder();
        createHttpClient();
    }

    /******************************************* Object Creator *********************************************/

    /**
     * 创建 连接管理器 对象
     */
    private void createConnMgr(){
        try {
            SSLContext sslContext = SSLContexts.createDefault();
            SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext);
            Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory> create()
                    .register("http", new PlainConnectionSocketFactory())
                    .register("https", sslsf)
                    .build();
            connMgr = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
            // The pool caps open connections at 200 in total, and setting the per-route cap to the
            // same value lets a single host use the whole pool.
            connMgr.setMaxTotal(200);
            connMgr.setDefaultMaxPerRoute(connMgr.getMaxTotal());
        } catch (Exception e) {
            // On failure the error is only logged and connMgr stays null, which the builder then
            // receives.
            logger.error(e.getMessage(),e);
        }
    }

    /**
     * 创建 配置器构建者 对象
     */
    private void createConfigBuilder(){
        // Creates a fresh builder on each call, so calling this again discards a proxy set
        // earlier.
        configBuilder = RequestConfig.custom();
        // The same 30000 ms applies to connecting, to waiting for data, and to leasing a
        // connection from the pool.
        configBuilder.setConnectTimeout(timeout);
        configBuilder.setSocketTimeout(timeout);
        configBuilder.setConnectionRequestTimeout(timeout);
    }

    /**
     * 创建 Http请求执行者构建者 对象
     */
    private void createHttpClientBuilder(){
        // The STANDARD cookie spec governs how the shared cookieStore accepts and sends cookies.
        RequestConfig requestConfig = configBuilder.setCookieSpec(CookieSpecs.STANDARD).build();
        httpClientBuilder = HttpClients.custom()
                                       .setDefaultHeaders(baseHeaders)
                                       .setConnectionManager(connMgr)
                                       .setDefaultRequestConfig(requestConfig)
                                       .setDefaultCookieStore(cookieStore)
                                       .setUserAgent(userAgent);
    }

    /**
     * 创建 Http请求执行者 对象
     */
    private void createHttpClient(){
        this.httpClient = httpClientBuilder.build();
    }

    /******************************************* Setter && Getter *******************************************/

    /**
     * UA
     */
    public void setUserAgent(String userAgent){
        this.userAgent = userAgent;
        // A rebuild is needed because the user agent is fixed into the builder; cookies and the
        // pool carry over to the new client.
        this.createHttpClientBuilder();
        this.createHttpClient();
    }

    /**
     * 代理
     */
    public void setProxy(String host,int port){
        // Starts from a new config builder, so only the latest proxy applies; createConfigBuilder
        // also reapplies the timeouts.
        this.createConfigBuilder();
        configBuilder.setProxy(new HttpHost(host,port));
        this.createHttpClientBuilder();
        this.createHttpClient();
    }

    /**
     * 请求头
     */
    public void setHeader(List<Header> headers){
        // Replaces the whole header list, dropping headers added earlier; the caller's list itself
        // becomes the field.
        this.baseHeaders = headers;
        this.createHttpClientBuilder();
        createHttpClient();
    }

    /**
     * 请求头
     */
    public void setHeader(Map<String,Object> headers){
        if(headers != null) {
            for (Map.Entry<String, Object> entry : headers.entrySet()) {
                // Appends even if the key already exists, so repeated calls can send a header
                // twice; each value must be a String, or the cast throws ClassCastException.
                baseHeaders.add(new BasicHeader(entry.getKey(), (String) entry.getValue()));
            }
        }
        this.createHttpClientBuilder();
        createHttpClient();
    }

    /**
     * 请求头
     */
    public void setHeader(String key,String value){
        baseHeaders.add(new BasicHeader(key, value));
        this.createHttpClientBuilder();
        createHttpClient();
    }

    /**
     * 字符集
     */
    public String getCharset() {
        return charset;
    }

    /**
     * 字符集
     */
    public void setCharset(String charset) {
        // Does not rebuild the client: the charset is read on each request for form, query string
        // and JSON encoding, and by subclasses to decode responses.
        this.charset = charset;
    }

    /**
     * Cookie
     */
    public Map<String,String> getCookie() {
        // Returns null rather than an empty map when no cookies are stored; if two cookies share a
        // name, the one later in store order wins.
        if(cookieStore != null && Util.isCollectionNotEmpty(cookieStore.getCookies())) {
            Map<String,String> map = new HashMap<>();
            for (Cookie cookie : cookieStore.getCookies()) {
                map.put(cookie.getName(),cookie.getValue());
            }
            return map;
        }
        return null;
    }

    /**
     * Cookie
     */
    public String getCookie(String key) {
        if(cookieStore != null && Util.isCollectionNotEmpty(cookieStore.getCookies())) {
            for(Cookie cookie : cookieStore.getCookies()) {
                // Matches on name only and returns the first cookie found, whatever its domain or
                // path.
                if(cookie.getName().equals(key)) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Cookie
     */
    public void removeCookie(String key) {
        if(cookieStore != null && Util.isCollectionNotEmpty(cookieStore.getCookies())) {
            // Collects every cookie whose name differs, then clears and refills the store, so all
            // cookies with that name are removed whatever their domain.
            List<Cookie> list = new ArrayList<>();
            for(Cookie cookie : cookieStore.getCookies()) {
                if(!cookie.getName().equals(key)) {
                    list.add(cookie);
                }
            }
            cookieStore.clear();
            if(Util.isCollectionNotEmpty(list)) {
                for(Cookie cookie : list) {
                    cookieStore.addCookie(cookie);
                }
            }
        }
    }

    /**
     * Cookie
     */
    public void clearCookie(){
        cookieStore.clear();
    }

    /**
     * Cookie
     */
    public RequestExecuter setCookie(Map<String,Object> data,String domain){
        if(data != null) {
            for(Map.Entry<String,Object> entry : data.entrySet()) {
                // Each value is cast to String, so a non-String value throws ClassCastException;
                // the path is fixed to "/", so the cookie applies to every path under the domain.
                BasicClientCookie cookie = new BasicClientCookie(entry.getKey(),(String)entry.getValue());
                cookie.setPath("/");
                cookie.setDomain(domain);
                cookieStore.addCookie(cookie);
            }
        }
        return this;
    }

    /**
     * Cookie
     */
    public RequestExecuter setCookie(String key,String value,String domain){
        return this.setCookie(Util.getSimpleMap(new KeyValue(key,value)),domain);
    }

    /******************************************* Method *****************************************************/

    /**
     * 转换Map 为list
     */
    public List<BasicNameValuePair> map2ListNameValue(Map<String,Object> map) {
        // Returns null for a null or empty map, not an empty list; a null value throws
        // NullPointerException at toString.
        if(map != null && map.size() > 0) {
            List<BasicNameValuePair> list = new ArrayList<>();
            for(Map.Entry<String,Object> entry : map.entrySet()) {
                list.add(new BasicNameValuePair(entry.getKey(),entry.getValue().toString()));
            }
            return list;
        }
        return null;
    }

    /**
     * map to query string
     */
    public String map2QueryString(Map<String,Object> map) {
        try {
            if(map != null && map.size() > 0) {
                StringBuilder sb = new StringBuilder();
                int i = 0;
                for(Map.Entry<String, Object> entry : map.entrySet()) {
                    // The check i++ != 0 puts an ampersand before every pair except the first.
                    if(i++ != 0) {
                        sb.append("&");
                    }
                    // Keys and values are URL-encoded in the current charset; for example, {q="a
                    // b", n=1} gives "q=a+b&n=1", in the map's iteration order.
                    sb.append(URLEncoder.encode(entry.getKey(), charset)).append("=")
                            .append(URLEncoder.encode(entry.getValue().toString(), charset));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
        }
        return null;
    }

    /**
     * post请求
     */
    public InputStream post(String url, Map<String, Object> data) {
        InputStream responseByte = null;
        HttpPost httpPost;
        try {
            logger.debug("发送请求(post)：" + url);
            httpPost = new HttpPost(url);
            // Without data no entity is set, so the POST is sent with an empty body.
            if (data != null && data.size() > 0) {
                List<BasicNameValuePair> params = map2ListNameValue(data);
                logger.debug("参数：" + params);
                UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(params, charset);
                httpPost.setEntity(urlEncodedFormEntity);
            }
            HttpResponse response = httpClient.execute(httpPost);
            // Passing the request URI lets a relative 302 Location be resolved against it.
            responseByte = getResult(response, httpPost.getURI());
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
        }
        // Returns null on any exception or non-200 result; on 200 the caller owns the stream and
        // must close it to release the pooled connection.
        return responseByte;
    }

    /**
     * post请求
     */
    public InputStream postJson(String url, String json) {
        InputStream responseByte = null;
        HttpPost httpPost;
        try {
            logger.debug("发送请求(post json)：" + url);
            httpPost = new HttpPost(url);
            // The body is encoded in the current charset, and the content type names it, for
            // example "application/json; charset=utf-8" with the default.
            StringEntity entity = new StringEntity(json, charset);
            entity.setContentType("application/json; charset=" + charset);
            httpPost.setEntity(entity);
            HttpResponse response = httpClient.execute(httpPost);
            responseByte = getResult(response, httpPost.getURI());
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
        }
        return responseByte;
    }

    /**
     * get请求
     */
    public InputStream get(String url) {
        return this.get(url, null);
    }

    /**
     * get请求
     */
    public InputStream get(String url, Map<String,Object> data) {
        InputStream responseByte = null;
        HttpGet httpGet;
        try {
            if(data != null && data.size() > 0) {
                String params = map2QueryString(data);
                if(url.contains("?")) {
                    url = url + "&" + params;
                } else {
                    url = url + "?" + params;
                }
            }
            logger.debug("发送请求(get)：" + url);
            httpGet = new HttpGet(url);
            HttpResponse response = httpClient.execute(httpGet);
            responseByte = getResult(response, httpGet.getURI());
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
        }
        return responseByte;
    }

    /**
     * 获取结果
     */
    public InputStream getResult(HttpResponse response) throws Exception {
        return getResult(response, null);
    }

    /**
     * 获取结果，302转发的相对地址按请求地址uri解析
     */
    public InputStream getResult(HttpResponse response, URI uri) throws Exception {
        InputStream result = null;
        // A response with no entity or no status line yields null without reading anything.
        if (response != null && response.getEntity() != null && response.getStatusLine() != null) {
            Header location = response.getFirstHeader("Location");
            // Only 200 counts as success; any other 2xx status, such as 201, falls through to the
            // error branch below.
            if(response.getStatusLine().getStatusCode() == 200) {
                result = response.getEntity().getContent();
            } else if(response.getStatusLine().getStatusCode() == 302 && location != null) {
                // 释放连接
                EntityUtils.consumeQuietly(response.getEntity());
                String url = uri == null ? location.getValue() : uri.resolve(location.getValue()).toString();
                logger.debug("转发：" + url);
                // The redirect is always followed with a GET carrying no parameters, even when the
                // original request was a POST; a further 302 recurses in the same way.
                result = this.get(url, null);
            } else {
                // Consuming the body returns the connection to the pool before null is returned.
                EntityUtils.consumeQuietly(response.getEntity());
                logger.debug("服务器返回错误代码：" + response.getStatusLine().getStatusCode());
            }
        }
        return result;
    }
}

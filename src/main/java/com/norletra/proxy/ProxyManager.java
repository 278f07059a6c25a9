/*
 * Keeps a proxy pool in Redis: a set of spare proxies under one project-wide key, plus one current
 * proxy per scope name under its own key. init registers the sources and starts a background loop
 * that runs all of them whenever the set holds five or fewer spares. getProxy and getHtmlByProxy
 * use the scope's current proxy, or move a random spare out of the set into that key, then try a
 * request through it. Each failure raises the stored fail count, and the third consecutive failure
 * deletes the current proxy so the next pass picks another; a success resets the count.
 */
package com.norletra.proxy;

import com.norletra.spring.component.ProjectConfig;
import com.norletra.spring.redis.RedisDao;
import com.norletra.util.RandomUtil;
import com.norletra.util.Util;
import com.github.kevinsawicki.http.HttpRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component
public class ProxyManager {

    @Resource
    ProjectConfig projectConfig;
    @Resource
    RedisDao redisDao;

    private Log logger = LogFactory.getLog(this.getClass());
    /**
     * 用户代理
     */
    public static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:65.0) Gecko/20100101 Firefox/65.0";
    /**
     * 连接超时,单位毫秒
     */
    public static final int NETWORK_TIMEOUT = 6 * 1000;
    /**
     * 网络重试次数
     */
    private static final int NETWORK_TRY_COUNT = 3;
    /**
     * 代理存放席存储时间
     */
    private static final int PROXY_LIST_EXPIRE_TIME = 3600 * 12;
    /**
     * 当前代理存储时间
     */
    private static final int PROXY_CURRENT_EXPIRE_TIME = 3600 * 24;

    /**
     * Sources registered by init and run by the background loop, one thread per source per refill
     * round; null until init runs.
     */
    Set<AbstractProxy> proxys;

    /**
     * Read and written only inside the synchronized init, so the background loop is started at
     * most once.
     */
    boolean isInit = false;

    /**
     * Calls after the first return at once, so sources passed to later calls are ignored. When
     * Util.isArrayNotEmpty rejects arr, the source set stays empty but the loop still starts.
     */
    public synchronized void init(AbstractProxy... arr) {
        if (isInit) {
            return;
        } else {
            isInit = true;
        }
        logger.info("代理已开启");
        proxys = new HashSet<>();
        if (Util.isArrayNotEmpty(arr)) {
            Collections.addAll(proxys, arr);
        }
        daemon();
    }

    /**
     * 获取代理列表主键
     *
     * @return
     */
    private String getSetKey() {
        // One spare set per project name, shared by every scope.
        return projectConfig.projectName + ":proxy-list";
    }

    /**
     * 获取当前代理主键
     *
     * @param scopeName
     * @return
     */
    public String getCurrentKey(String scopeName) {
        // Each scope gets its own current proxy and fail count; project "p" and scope "s" give the
        // key "p:proxy:s".
        return projectConfig.projectName + ":proxy:" + scopeName;
    }

    /**
     * 存入代理
     *
     * @param proxy
     */
    public void saveProxy(Proxy proxy) {
        redisDao.sAdd(getSetKey(), proxy);
        // The expiry is re-armed on every add, so the whole set lives twelve hours from the most
        // recent save, not the first.
        redisDao.expire(getSetKey(), PROXY_LIST_EXPIRE_TIME);
        logger.info("保存代理：" + proxy.getShcema() + "://" + proxy.getIp() + ":" + proxy.getPort());
    }

    /**
     * 删除代理
     */
    public void removeProxy(String scopeName) {
        // Only the scope key is deleted; the proxy already left the spare set when it was
        // assigned, so it is gone from the pool entirely.
        redisDao.del(getCurrentKey(scopeName));
    }

    /**
     * 获取代理
     *
     * @param scopeName
     * @return
     */
    public Proxy getProxy(String scopeName, GetProxyStopHandler getProxyStopHandler) {
        // Set once this call moves a spare into the scope key; it only controls the one-time
        // success log.
        boolean isNewGet = false;
        while (true) {
            // Reread on each pass, so after a drop or an expiry a new spare is chosen.
            Proxy proxy = redisDao.get(getCurrentKey(scopeName), Proxy.class);
            if (proxy == null) {
                // Polls every five seconds until a spare exists or the stop handler says stop;
                // with no stop handler an empty pool blocks indefinitely.
                while (true) {
                    Set<Proxy> proxys = redisDao.sMembers(getSetKey(), Proxy.class);
                    if (Util.isCollectionNotEmpty(proxys)) {
                        // Random pick by index from a list copy of the set; with three spares the
                        // bounds passed are 0 and 2.
                        proxy = new ArrayList<>(proxys).get(RandomUtil.getIntRandom(0, proxys.size() - 1));
                        // Taken out of the spare set before being stored as current, so scopes
                        // that read the set afterwards do not pick it as well.
                        redisDao.sRem(getSetKey(), proxy);//删除代理列表中的代理
                        redisDao.set(getCurrentKey(scopeName), proxy);//保存到当前存储代理
                        redisDao.expire(getCurrentKey(scopeName), PROXY_CURRENT_EXPIRE_TIME);
                        isNewGet = true;
                        break;
                    } else {
                        logger.info("(" + scopeName + ")代理列表为空，等待获取代理数据");
                        if (getProxyStopHandler != null && getProxyStopHandler.isStop()) {//判断是否终止操作
                            return null;//返回空
                        }
                        try {
                            Thread.sleep(1000 * 5);
                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                        }
                    }
                }
            }
            boolean isFail;
            String url = "";
            try {
                // One site is chosen at random for each test request.
                String[] urls = {
                        "https://www.baidu.com",
                        "https://www.sohu.com",
                        "https://www.hao123.com",
                        "https://www.360.com",
                        "https://www.sina.com.cn",
                        "https://www.weibo.com",
                        "https://www.zhihu.com",
                        "https://www.bing.com",
                        "https://www.alipay.com",
                        "https://www.china.com",
                        "https://www.sogou.com",
                        "https://www.csdn.net",
                        "https://www.163.com",
                        "https://www.oschina.net",
                        "https://cloud.tencent.com",
                        "https://www.zhihu.com",
                };
                // Only the status code is read; url is assigned inside the call so the catch block
                // can log which site was tried.
                int code = HttpRequest.get(url = urls[RandomUtil.getIntRandom(0, urls.length - 1)])
                        .useProxy(proxy.getIp(), proxy.getPort())
                        .userAgent(USER_AGENT)
                        .connectTimeout(NETWORK_TIMEOUT)
                        .readTimeout(NETWORK_TIMEOUT)
                        .code();
                // Any positive status, including 4xx or 5xx, counts as a working proxy; only a
                // non-positive code or an exception marks failure.
                if (code > 0) {
                    isFail = false;
                } else {
                    isFail = true;
                }
            } catch (Exception e) {
                logger.error("(" + scopeName + ")尝试使用代理失败(测试网站 -> " + url + ")，原因：" + e.getMessage());
                isFail = true;
            }
            if (isFail) {//请求错误
                // The count persists in the scope key while the proxy stays current; with
                // NETWORK_TRY_COUNT 3, counts 1 and 2 are written back and the third failure drops
                // it.
                int failCount = proxy.getFailCount() + 1;
                logger.warn("(" + scopeName + ")无效的代理(" + proxy.getSource() + ")：" + proxy.getShcema() + "://" + proxy.getIp() + ":" + proxy.getPort() + "，失败次数：" + failCount);
                if (failCount >= NETWORK_TRY_COUNT) {//连续失败，从池中删除
                    removeProxy(scopeName);//删除当前的代理
                    // Read only for the log line: four spares log 3 remaining, one or none log 0.
                    Set<Proxy> proxys = redisDao.sMembers(getSetKey(), Proxy.class);
                    if (proxys == null) {
                        proxys = new HashSet<>();
                    }
                    logger.warn("(" + scopeName + ")删除无用的代理(" + proxy.getSource() + ")：" + proxy.getShcema() + "://" + proxy.getIp() + ":" + proxy.getPort() + "，还剩个数：" + (proxys.size() > 1 ? proxys.size() - 1 : 0));
                    // The scope key was just deleted, so the next pass falls through to choosing a
                    // spare.
                    proxy = null;
                } else {
                    // Stored so the next attempt, in this call or another, continues from this
                    // count.
                    proxy.setFailCount(failCount);
                    redisDao.set(getCurrentKey(scopeName), proxy);//保存到当前存储代理
                    redisDao.expire(getCurrentKey(scopeName), PROXY_CURRENT_EXPIRE_TIME);
                }
            } else {
                // Clearing a partial count means only consecutive failures can drop a proxy.
                if (proxy.getFailCount() > 0) {
                    proxy.setFailCount(0);
                    redisDao.set(getCurrentKey(scopeName), proxy);//保存到当前存储代理
                    redisDao.expire(getCurrentKey(scopeName), PROXY_CURRENT_EXPIRE_TIME);
                    logger.info("(" + scopeName + ")恢复失败的代理(" + proxy.getSource() + ")：" + proxy.getShcema() + "://" + proxy.getIp() + ":" + proxy.getPort());
                }
                if (isNewGet) {
                    logger.info("(" + scopeName + ")成功获取代理(" + proxy.getSource() + ")：" + proxy.getShcema() + "://" + proxy.getIp() + ":" + proxy.getPort());
                }
                // The key may have expired or been deleted since it was read; a working proxy is
                // written back so the scope keeps it.
                if (redisDao.get(getCurrentKey(scopeName), Proxy.class) == null) {//代理是否过期
                    redisDao.set(getCurrentKey(scopeName), proxy);//保存到当前存储代理
                    redisDao.expire(getCurrentKey(scopeName), PROXY_CURRENT_EXPIRE_TIME);
                    logger.info("(" + scopeName + ")重新存入代理(" + proxy.getSource() + ")：" + proxy.getShcema() + "://" + proxy.getIp() + ":" + proxy.getPort());
                }
                return proxy;
            }
            // Without a stop the loop retries, with the same proxy at a higher count or with a
            // fresh one after a drop; on stop the result is the proxy that just failed, or null if
            // it was dropped.
            if (getProxyStopHandler != null && getProxyStopHandler.isStop()) {
                return proxy;
            }
        }
    }

    /**
     * Checked while waiting on an empty pool and after each failed attempt; true ends the loop.
     */
    public interface GetProxyStopHandler {
        boolean isStop();
    }

    /**
     * Returning true counts a fetched body as a proxy failure, exactly as an exception would.
     */
    public interface ProxyResultCallback {
        boolean isProxyError(String url, String html);
    }

    /**
     * A null callback or a null map sends no extra headers beyond the user agent.
     */
    public interface ProxyRequestHeader {
        Map<String, String> getHeader(String url);
    }

    /**
     * 通过代理获取网页内容
     *
     * @param scopeName
     * @return
     */
    public String getHtmlByProxy(String scopeName, Proxy proxy, String url, ProxyRequestHeader proxyRequestHeader, ProxyResultCallback proxyResultCallback, GetProxyStopHandler getProxyStopHandler) {
        // Keeps the last fetched body, so a stop after a rejected fetch returns that body, while a
        // stop after an exception returns an earlier body or null.
        String html = null;
        boolean isNewGet = false;
        while (true) {
            // A proxy passed in is used for the first attempt without reading the scope key, yet
            // its fail count and success are still written to that key; once dropped, the scope
            // proxy or a spare replaces it.
            if (proxy == null) {
                proxy = redisDao.get(getCurrentKey(scopeName), Proxy.class);
                if (proxy == null) {
                    while (true) {
                        Set<Proxy> proxys = redisDao.sMembers(getSetKey(), Proxy.class);
                        if (Util.isCollectionNotEmpty(proxys)) {
                            proxy = new ArrayList<>(proxys).get(RandomUtil.getIntRandom(0, proxys.size() - 1));
                            redisDao.sRem(getSetKey(), proxy);//删除代理列表中的代理
                            redisDao.set(getCurrentKey(scopeName), proxy);//保存到当前存储代理
                            redisDao.expire(getCurrentKey(scopeName), PROXY_CURRENT_EXPIRE_TIME);
                            isNewGet = true;
                            break;
                        } else {
                            logger.info("(" + scopeName + ")代理列表为空，等待获取代理数据");
                            if (getProxyStopHandler != null && getProxyStopHandler.isStop()) {//判断是否终止操作
                                return null;//返回空
                            }
                            try {
                                Thread.sleep(1000 * 5);
                            } catch (Exception e) {
                                logger.error(e.getMessage(), e);
                            }
                        }
                    }
                }
            }
            boolean isFail;
            try {
                // getHeader may be called twice per attempt; the status code is never checked, so
                // only an exception or the callback marks failure.
                html = HttpRequest.get(url).useProxy(proxy.getIp(), proxy.getPort())
                        .userAgent(USER_AGENT)
                        .headers((proxyRequestHeader == null || proxyRequestHeader.getHeader(url) == null) ? new HashMap<>() : proxyRequestHeader.getHeader(url))
                        .connectTimeout(NETWORK_TIMEOUT)
                        .readTimeout(NETWORK_TIMEOUT)
                        .body();
                if (proxyResultCallback != null && proxyResultCallback.isProxyError(url, html)) {//代理请求失败
                    isFail = true;
                } else {
                    isFail = false;
                }
            } catch (Exception e) {
                logger.error("(" + scopeName + ")无法获取内容：" + url + " 原因：" + e.getMessage());
                isFail = true;
            }
            if (isFail) {//请求错误
                int failCount = proxy.getFailCount() + 1;
                logger.warn("(" + scopeName + ")代理失败(" + proxy.getSource() + ")：" + proxy.getShcema() + "://" + proxy.getIp() + ":" + proxy.getPort() + "[" + proxy.getSource() + "]" + "，失败次数：" + failCount);
                if (failCount >= NETWORK_TRY_COUNT) {//连续失败，从池中删除
                    removeProxy(scopeName);//删除当前的代理
                    Set<Proxy> proxys = redisDao.sMembers(getSetKey(), Proxy.class);
                    // Same remaining-count log as in getProxy, with a null set treated as empty.
                    logger.warn("(" + scopeName + ")删除无用的代理(" + proxy.getSource() + ")：" + proxy.getShcema() + "://" + proxy.getIp() + ":" + proxy.getPort() + "，还剩个数：" + (proxys != null && proxys.size() > 1 ? proxys.size() - 1 : 0));
                    proxy = null;
                } else {
                    proxy.setFailCount(failCount);
                    redisDao.set(getCurrentKey(scopeName), proxy);//保存到当前存储代理
                    redisDao.expire(getCurrentKey(scopeName), PROXY_CURRENT_EXPIRE_TIME);
                }
            } else {
                if (proxy.getFailCount() > 0) {
                    proxy.setFailCount(0);
                    redisDao.set(getCurrentKey(scopeName), proxy);//保存到当前存储代理
                    redisDao.expire(getCurrentKey(scopeName), PROXY_CURRENT_EXPIRE_TIME);
                    logger.info("(" + scopeName + ")恢复失败的代理(" + proxy.getSource() + ")：" + proxy.getShcema() + "://" + proxy.getIp() + ":" + proxy.getPort());
                }
                if (isNewGet) {
                    logger.info("(" + scopeName + ")成功获取代理(" + proxy.getSource() + ")：" + proxy.getShcema() + "://" + proxy.getIp() + ":" + proxy.getPort());
                }
                // Same write-back as in getProxy when the scope key has expired or been deleted.
                if (redisDao.get(getCurrentKey(scopeName), Proxy.class) == null) {//代理是否过期
                    redisDao.set(getCurrentKey(scopeName), proxy);//保存到当前存储代理
                    redisDao.expire(getCurrentKey(scopeName), PROXY_CURRENT_EXPIRE_TIME);
                    logger.info("(" + scopeName + ")重新存入代理(" + proxy.getSource() + ")：" + proxy.getShcema() + "://" + proxy.getIp() + ":" + proxy.getPort());
                }
                return html;
            }
            if (getProxyStopHandler != null && getProxyStopHandler.isStop()) {
                return html;
            }
        }
    }

    private void daemon() {
        // Runs without end; each round checks the pool, may start the sources, then sleeps five
        // minutes, so a refill can come up to five minutes after the pool runs low.
        new Thread(() -> {
            while (true) {
                boolean isPause = false;//是否暂停采集代理
                Set<Proxy> list = redisDao.sMembers(getSetKey(), Proxy.class);
                // More than five spares skips the round; five or fewer, or an empty set, runs
                // every source.
                if (Util.isCollectionNotEmpty(list) && list.size() > 5) {//代理列表大于5，暂时停止采集
                    logger.info("代理列表还剩余：" + list.size());
                    isPause = true;
                }
                if (!isPause) {
                    for (AbstractProxy abstractProxy : proxys) {
                        // Threads are never joined, so a slow source can still be running when the
                        // next round starts it again.
                        new Thread(() -> {
                            try {
                                abstractProxy.handler(ProxyManager.this);
                            } catch (Exception e) {
                                logger.error(e.getMessage(), e);
                            }
                        }).start();
                    }
                }
                try {
                    Thread.sleep(1000 * 60 * 5);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }).start();
    }
}

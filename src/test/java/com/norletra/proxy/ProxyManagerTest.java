/*
 * Checks ProxyManager against a real tinyproxy process and a local page server, with proxies
 * stored in Redis under the project name norletra-proxy-test. Class setup starts tinyproxy on a
 * free loopback port and starts an HttpServer that reports the Via and X-Test headers it receives.
 * It also builds one proxy pointing at tinyproxy and one pointing at an unused port. Before each
 * test, the pool set and the current proxy for scope are deleted, so every test starts with an
 * empty pool.
 */
package com.norletra.proxy;

import com.norletra.spring.component.ProjectConfig;
import com.norletra.spring.redis.RedisDao;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Resource;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit4.SpringRunner;

import static org.junit.Assert.*;

@RunWith(SpringRunner.class)
@ContextConfiguration(classes = {RedisDao.class, ProjectConfig.class, ProxyManager.class})
@TestPropertySource(locations = "/project.properties", properties = {"project.name=norletra-proxy-test"})
public class ProxyManagerTest {

    static Process tinyproxy;
    static HttpServer page;
    static Proxy live, dead;

    @Resource ProxyManager proxyManager;
    @Resource RedisDao redisDao;

    // Binds port 0 to learn a free port, then closes the socket so the port is free again when
    // returned.
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static Proxy proxy(int port, String source) {
        Proxy proxy = new Proxy();
        proxy.setShcema("http");
        proxy.setIp("127.0.0.1");
        proxy.setPort(port);
        proxy.setSource(source);
        return proxy;
    }

    @BeforeClass
    public static void startProxyAndPage() throws Exception {
        int port = freePort();
        File conf = File.createTempFile("tinyproxy", ".conf");
        conf.deleteOnExit();
        // The config admits only loopback clients and sets a Timeout of 5. The -d flag keeps
        // tinyproxy in the foreground, and its output goes to a temp log file.
        FileUtils.writeStringToFile(conf, "Port " + port + "\nListen 127.0.0.1\nTimeout 5\nAllow 127.0.0.1\nMaxClients 20\n", StandardCharsets.UTF_8);
        tinyproxy = new ProcessBuilder("tinyproxy", "-d", "-c", conf.getPath()).redirectErrorStream(true)
                .redirectOutput(File.createTempFile("tinyproxy", ".log")).start();
        page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", exchange -> {
            // The reply shows which proxy the request passed through and whether the caller's
            // header was forwarded.
            byte[] body = ("page via " + exchange.getRequestHeaders().getFirst("Via") + " " + exchange.getRequestHeaders().getFirst("X-Test")).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
        live = proxy(port, "tinyproxy");
        dead = proxy(freePort(), "dead");
        // Waits up to 50 tries of 100 ms each for tinyproxy to accept connections before any test
        // starts.
        for (int i = 0; i < 50; i++) {
            try (java.net.Socket socket = new java.net.Socket("127.0.0.1", port)) {
                break;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stop() {
        tinyproxy.destroy();
        page.stop(0);
    }

    @Before
    public void emptyPool() {
        redisDao.del("norletra-proxy-test:proxy-list", proxyManager.getCurrentKey("scope"));
    }

    @Test
    public void htmlComesThroughTheProxyAndADeadProxyIsDropped() {
        String url = "http://127.0.0.1:" + page.getAddress().getPort() + "/page";
        proxyManager.saveProxy(live);
        // The call starts with the dead proxy, yet the page must still arrive through tinyproxy
        // carrying the X-Test header from the header function.
        String html = proxyManager.getHtmlByProxy("scope", dead, url, u -> Collections.singletonMap("X-Test", "h1"), null, null);
        assertTrue(html, html.startsWith("page via ") && html.contains("tinyproxy") && html.endsWith(" h1"));
        // After the call, tinyproxy is the current proxy for scope and no longer sits in the pool
        // set.
        assertEquals("tinyproxy", redisDao.get(proxyManager.getCurrentKey("scope"), Proxy.class).getSource());
        assertTrue(redisDao.sMembers("norletra-proxy-test:proxy-list", Proxy.class).isEmpty());

        // No proxy is passed in, yet the page again comes through tinyproxy, the current proxy for
        // scope.
        String again = proxyManager.getHtmlByProxy("scope", null, url, null, (u, h) -> false, null);
        assertTrue(again.contains("tinyproxy"));
    }

    @Test
    public void aProxyThatFailsThreeTimesIsDroppedAndTheStopHandlerEndsTheWait() {
        proxyManager.saveProxy(live);
        AtomicInteger tries = new AtomicInteger();
        // The stop supplier is asked on each try; it returns true on the third, which makes
        // getProxy give up with null.
        Proxy proxy = proxyManager.getProxy("scope", () -> tries.incrementAndGet() >= 3);
        assertNull(proxy);
        assertEquals(3, tries.get());
        // Afterwards, neither the current key nor the pool holds a proxy.
        assertNull(redisDao.get(proxyManager.getCurrentKey("scope"), Proxy.class));
        assertTrue(redisDao.sMembers("norletra-proxy-test:proxy-list", Proxy.class).isEmpty());
        assertNull(proxyManager.getProxy("scope", () -> true));
    }

    @Test
    public void initAsksEveryProxySource() throws Exception {
        CountDownLatch asked = new CountDownLatch(2);
        // AbstractProxy takes the manager as its only argument, and each source saves one proxy
        // and counts down.
        AbstractProxy first = manager -> {
            manager.saveProxy(live);
            asked.countDown();
        };
        AbstractProxy second = manager -> {
            manager.saveProxy(dead);
            asked.countDown();
        };
        proxyManager.init(first, second);
        // The latch wait tolerates init running the sources on other threads, with ten seconds as
        // the limit.
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        assertEquals(2, redisDao.sMembers("norletra-proxy-test:proxy-list", Proxy.class).size());
    }
}

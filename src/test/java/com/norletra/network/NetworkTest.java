/*
 * Tests the HTTP request executors and DownLoadUtil against an in-process JDK HttpServer bound to
 * an ephemeral loopback port. Setup registers contexts that echo a request as JSON, set a cookie,
 * redirect with absolute and relative Location headers, answer 404, and serve a fixed random
 * payload with optional Range support. The tests check query and form encoding, JSON bodies,
 * redirects, null returns on failure, cookie handling, and resumed downloads with progress
 * callbacks.
 */
package com.norletra.network;

import com.norletra.util.DownLoadUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class NetworkTest {

    /**
     * Bean form of the echo JSON. The agent key has no field here, so tests read it from the raw
     * JSON instead.
     */
    public static class Echo {
        private String method, query, body, x, cookie;

        public String getMethod() { return method; }
        public void setMethod(String method) { this.method = method; }
        public String getQuery() { return query; }
        public void setQuery(String query) { this.query = query; }
        public String getBody() { return body; }
        public void setBody(String body) { this.body = body; }
        public String getX() { return x; }
        public void setX(String x) { this.x = x; }
        public String getCookie() { return cookie; }
        public void setCookie(String cookie) { this.cookie = cookie; }
    }

    static HttpServer server;
    static String base;
    /**
     * Filled with seeded random bytes in setup, so every run serves the same 30000-byte payload.
     */
    static byte[] data = new byte[30000];

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        // In the JDK server, a length of -1 means no body while 0 would mean a chunked body, so
        // empty responses pass -1.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @BeforeClass
    public static void start() throws Exception {
        new java.util.Random(1).nextBytes(data);
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/echo", exchange -> {
            JSONObject echo = new JSONObject();
            echo.put("method", exchange.getRequestMethod());
            echo.put("query", exchange.getRequestURI().getRawQuery());
            echo.put("body", IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
            echo.put("x", exchange.getRequestHeaders().getFirst("X-Test"));
            echo.put("cookie", exchange.getRequestHeaders().getFirst("Cookie"));
            echo.put("agent", exchange.getRequestHeaders().getFirst("User-Agent"));
            send(exchange, 200, echo.toJSONString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/login", exchange -> {
            exchange.getResponseHeaders().add("Set-Cookie", "sid=s1; Path=/");
            send(exchange, 200, "ok".getBytes());
        });
        server.createContext("/jump", exchange -> {
            exchange.getResponseHeaders().add("Location", base + "/echo?from=jump");
            send(exchange, 302, new byte[0]);
        });
        server.createContext("/hop", exchange -> {
            exchange.getResponseHeaders().add("Location", "/echo?from=hop");
            send(exchange, 302, new byte[0]);
        });
        server.createContext("/missing", exchange -> send(exchange, 404, "no".getBytes()));
        server.createContext("/file", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Keeps only the digits of the Range header as the start offset, so bytes=1000- gives
            // 1000 and a 206 carrying the remaining 29000 bytes.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            send(exchange, range == null ? 200 : 206, Arrays.copyOfRange(data, from, data.length));
        });
        server.start();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    @Test
    public void requestsAnswerBytesTextAndBeans() {
        BeanRequestExecuter executer = new BeanRequestExecuter("utf-8");
        executer.setHeader("X-Test", "h1");
        // The extra parameter is appended to the existing query, with the space sent as + and the
        // Chinese characters as UTF-8 percent escapes.
        Echo get = executer.get(base + "/echo?a=1", Collections.singletonMap("q", (Object) "中 文"), Echo.class);
        assertEquals("GET", get.getMethod());
        assertEquals("a=1&q=%E4%B8%AD+%E6%96%87", get.getQuery());
        assertEquals("h1", get.getX());
        Echo form = executer.post(base + "/echo", Collections.singletonMap("name", (Object) "张三"), Echo.class);
        assertEquals("POST", form.getMethod());
        assertEquals("name=%E5%BC%A0%E4%B8%89", form.getBody());
        assertEquals("{\"k\":\"值\"}", executer.postJson(base + "/echo", "{\"k\":\"值\"}", Echo.class).getBody());
        assertEquals("GET", JSON.parseObject(executer.getString(base + "/echo")).getString("method"));
        assertEquals("ok", new String(new ByteRequestExecuter().getByte(base + "/login")));
        // Both redirects are followed, with the relative Location resolved against the server, and
        // the echo sees the query of the target URL.
        assertEquals("from=jump", JSON.parseObject(executer.postString(base + "/jump", null)).getString("query"));
        assertEquals("from=hop", JSON.parseObject(executer.postString(base + "/hop", null)).getString("query"));
        // Each 404 must give null, 200 times in a row, and requests after the loop must still
        // succeed.
        for (int i = 0; i < 200; i++) {
            assertNull(executer.getString(base + "/missing"));
        }
        executer.setUserAgent("norletra-agent");
        executer.setHeader("X-Test", "h2");
        assertEquals("norletra-agent", JSON.parseObject(executer.getString(base + "/echo")).getString("agent"));
        // Port 1 on loopback has no listener here, so the refused connection must yield null
        // rather than an exception.
        assertNull(executer.getByte("http://127.0.0.1:1/refused"));
    }

    @Test
    public void cookiesAreKeptSetAndRemoved() {
        BaseRequestExecuter executer = new BaseRequestExecuter();
        executer.getString(base + "/login");
        // The executor stores the Set-Cookie from /login, and the cookie is readable by name.
        assertEquals("s1", executer.getCookie("sid"));
        executer.setCookie("lang", "zh", "127.0.0.1");
        String cookies = JSON.parseObject(executer.getString(base + "/echo")).getString("cookie");
        // Header order is not fixed, so both cookies are compared as a set after splitting on ";
        // ".
        assertEquals(new java.util.HashSet<>(Arrays.asList("sid=s1", "lang=zh")), new java.util.HashSet<>(Arrays.asList(cookies.split("; "))));
        executer.removeCookie("sid");
        assertEquals(Collections.singletonMap("lang", "zh"), executer.getCookie());
        executer.clearCookie();
        // After clearCookie the whole cookie map is null, not empty, and no Cookie header is sent.
        assertNull(executer.getCookie());
        assertNull(JSON.parseObject(executer.getString(base + "/echo")).getString("cookie"));
    }

    @Test
    public void downloadResumesAPartialFileAndReportsProgress() throws Exception {
        File file = new File(temp.getRoot(), "dir/data.bin");
        file.getParentFile().mkdirs();
        // Pre-seeds the first 1000 bytes so that download has a partial file to resume.
        FileUtils.writeByteArrayToFile(file, Arrays.copyOf(data, 1000));
        AtomicLong progress = new AtomicLong();
        assertTrue(DownLoadUtil.download(base + "/file", file, (counter, total) -> {
            // total reports the full length even though only 29000 bytes travel, and the last
            // counter reaches 30000.
            assertEquals(data.length, total);
            progress.set(counter);
        }));
        assertEquals(data.length, progress.get());
        assertArrayEquals(data, FileUtils.readFileToByteArray(file));

        File fresh = new File(temp.getRoot(), "new/data.bin");
        // The parent directory new does not exist yet, so the call must create it.
        DownLoadUtil.download(base + "/file", fresh);
        assertArrayEquals(data, FileUtils.readFileToByteArray(fresh));
        assertFalse(DownLoadUtil.download(base + "/missing", new File(temp.getRoot(), "missing.bin"), null));
        FileUtils.writeStringToFile(fresh, "o", StandardCharsets.UTF_8);
        // /login ignores Range and answers 200, so the one-byte file is replaced by ok instead of
        // appended to.
        assertTrue(DownLoadUtil.download(base + "/login", fresh, null));
        assertEquals("ok", FileUtils.readFileToString(fresh, StandardCharsets.UTF_8));
    }
}

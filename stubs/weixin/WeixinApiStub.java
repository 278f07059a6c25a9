/*
 * Stand-in for the WeChat official-account API (https://api.weixin.qq.com), which can't be reached here.
 * A loopback HTTP server with only the endpoints that com.norletra.weixin.WeixinUtil calls, working on
 * real state: the apps it knows, the access tokens and jsapi ticket it issued, followers a test adds,
 * OAuth codes, menus, tags, tagging, remarks and the template messages it received.
 * start() points http-request's HttpRequest at it; close() sets HttpRequest's default back.
 */
package weixin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.kevinsawicki.http.HttpRequest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;

public class WeixinApiStub implements AutoCloseable {

    private final Map<String, String> apps = new ConcurrentHashMap<>();
    /**
     * Tokens issued here never expire and stay valid after a newer one is issued, unlike WeChat,
     * where an access_token lapses after expires_in seconds and fetching a new one replaces the
     * old.
     */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> oauthCodes = new ConcurrentHashMap<>();
    private final Map<String, String> oauthTokens = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> followers = new ConcurrentHashMap<>();
    private final Map<Integer, String> tags = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(100);
    public final List<JSONObject> menus = new ArrayList<>();
    public final List<JSONObject> templateMessages = new ArrayList<>();
    public final AtomicInteger tokensIssued = new AtomicInteger();
    private final Map<String, String> tickets = new ConcurrentHashMap<>();
    private HttpServer server;

    public WeixinApiStub(String appId, String secret) {
        apps.put(appId, secret);
        tags.put(0, "星标组0");
        tags.put(1, "星标组1");
        tags.put(2, "星标组");
    }

    public WeixinApiStub start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        String local = "http://127.0.0.1:" + server.getAddress().getPort();
        HttpRequest.setConnectionFactory(new HttpRequest.ConnectionFactory() {
            public HttpURLConnection create(URL url) throws IOException {
                return (HttpURLConnection) new URL(url.toString().replace("https://api.weixin.qq.com", local)).openConnection();
            }

            public HttpURLConnection create(URL url, Proxy proxy) throws IOException {
                return create(url);
            }
        });
        return this;
    }

    @Override
    public void close() {
        HttpRequest.setConnectionFactory(null);
        server.stop(0);
    }

    public void addApp(String appId, String secret) {
        apps.put(appId, secret);
    }

    public void addFollower(String openid, String nickname, String unionid) {
        JSONObject user = new JSONObject(true);
        user.put("subscribe", 1);
        user.put("openid", openid);
        user.put("nickname", nickname);
        user.put("unionid", unionid);
        user.put("remark", "");
        user.put("tagid_list", new com.alibaba.fastjson.JSONArray());
        followers.put(openid, user);
    }

    public JSONObject follower(String openid) {
        return followers.get(openid);
    }

    public Map<Integer, String> tags() {
        return tags;
    }

    /** 关注者在网页授权后得到的code，只能用一次 */
    public String oauthCode(String openid) {
        // Codes here stay valid until they are used, unlike WeChat's OAuth codes, which also lapse
        // after five minutes.
        String code = UUID.randomUUID().toString();
        oauthCodes.put(code, openid);
        return code;
    }

    private static JSONObject error(int errcode, String errmsg) {
        JSONObject json = new JSONObject(true);
        json.put("errcode", errcode);
        json.put("errmsg", errmsg);
        return json;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "utf-8") : "");
            }
        }
        String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
        Object answer;
        synchronized (this) {
            answer = answer(exchange.getRequestURI().getPath(), query, body.isEmpty() ? new JSONObject() : JSON.parseObject(body));
        }
        byte[] bytes = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private Object answer(String path, Map<String, String> query, JSONObject body) {
        if (path.equals("/cgi-bin/token")) {
            // Only appid and secret are checked, and grant_type is ignored, whereas WeChat rejects
            // a token request without grant_type=client_credential.
            String secret = apps.get(String.valueOf(query.get("appid")));
            if (secret == null || !secret.equals(query.get("secret"))) {
                return error(40125, "invalid appsecret");
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, query.get("appid"));
            tokensIssued.incrementAndGet();
            JSONObject json = new JSONObject();
            json.put("access_token", token);
            json.put("expires_in", 7200);
            return json;
        }
        if (path.startsWith("/sns/")) {
            return sns(path, query);
        }
        if (!tokens.containsKey(String.valueOf(query.get("access_token")))) {
            return error(40001, "invalid credential, access_token is invalid or not latest");
        }
        JSONObject tag = body.getJSONObject("tag");
        switch (path) {
            case "/cgi-bin/ticket/getticket":
                JSONObject json = error(0, "ok");
                json.put("ticket", tickets.computeIfAbsent(tokens.get(query.get("access_token")), app -> UUID.randomUUID().toString()));
                json.put("expires_in", 7200);
                return json;
            case "/cgi-bin/user/info":
                return followers.containsKey(query.get("openid")) ? followers.get(query.get("openid")) : error(40003, "invalid openid");
            case "/cgi-bin/menu/create":
                menus.removeIf(menu -> !menu.containsKey("matchrule"));
                menus.add(0, body);
                return error(0, "ok");
            case "/cgi-bin/menu/addconditional":
                if (menus.isEmpty() || menus.get(0).containsKey("matchrule")) {
                    return error(65303, "there is no selfmenu, please create selfmenu first");
                }
                String menuid = String.valueOf(nextId.incrementAndGet());
                body.put("menuid", menuid);
                menus.add(body);
                JSONObject created = new JSONObject();
                created.put("menuid", menuid);
                return created;
            case "/cgi-bin/menu/delete":
                menus.clear();
                return error(0, "ok");
            case "/cgi-bin/tags/create":
                int id = nextId.incrementAndGet();
                tags.put(id, tag.getString("name"));
                tag.put("id", id);
                return body;
            case "/cgi-bin/tags/update":
            case "/cgi-bin/tags/delete":
                int tagId = tag.getIntValue("id");
                if (tagId <= 2) {
                    return error(45058, "can't modify sys tag");
                }
                if (!tags.containsKey(tagId)) {
                    return error(45157, "invalid tag id");
                }
                if (path.endsWith("update")) {
                    tags.put(tagId, tag.getString("name"));
                } else {
                    tags.remove(tagId);
                    for (JSONObject user : followers.values()) {
                        user.getJSONArray("tagid_list").remove((Object) tagId);
                    }
                }
                return error(0, "ok");
            case "/cgi-bin/tags/get":
                List<JSONObject> list = new ArrayList<>();
                for (Map.Entry<Integer, String> entry : tags.entrySet()) {
                    JSONObject item = new JSONObject();
                    item.put("id", entry.getKey());
                    item.put("name", entry.getValue());
                    list.add(item);
                }
                JSONObject all = new JSONObject();
                all.put("tags", list);
                return all;
            case "/cgi-bin/tags/members/batchtagging":
            case "/cgi-bin/tags/members/batchuntagging":
                Integer tagid = body.getInteger("tagid");
                if (!tags.containsKey(tagid)) {
                    return error(45059, "invalid tag id");
                }
                for (Object openid : body.getJSONArray("openid_list")) {
                    JSONObject user = followers.get(openid);
                    if (user == null) {
                        return error(40003, "invalid openid");
                    }
                    user.getJSONArray("tagid_list").remove(tagid);
                    if (path.endsWith("batchtagging")) {
                        user.getJSONArray("tagid_list").add(tagid);
                    }
                }
                return error(0, "ok");
            case "/cgi-bin/user/info/updateremark":
                JSONObject user = followers.get(body.getString("openid"));
                if (user == null) {
                    return error(40003, "invalid openid");
                }
                user.put("remark", body.getString("remark"));
                return error(0, "ok");
            case "/cgi-bin/message/template/send":
                // Only the recipient is checked; an unknown template_id is accepted and recorded
                // here, where WeChat answers with an error.
                if (!followers.containsKey(body.getString("touser"))) {
                    return error(40003, "invalid openid");
                }
                templateMessages.add(body);
                JSONObject sent = error(0, "ok");
                sent.put("msgid", nextId.incrementAndGet());
                return sent;
            default:
                return error(40066, "invalid url");
        }
    }

    private Object sns(String path, Map<String, String> query) {
        if (path.equals("/sns/oauth2/access_token")) {
            String secret = apps.get(String.valueOf(query.get("appid")));
            String openid = oauthCodes.remove(String.valueOf(query.get("code")));
            if (secret == null || !secret.equals(query.get("secret")) || openid == null) {
                return error(40029, "invalid code");
            }
            String token = UUID.randomUUID().toString();
            oauthTokens.put(token, openid);
            JSONObject json = new JSONObject();
            json.put("access_token", token);
            json.put("openid", openid);
            json.put("scope", "snsapi_userinfo");
            return json;
        }
        if (path.equals("/sns/userinfo")) {
            String openid = oauthTokens.get(String.valueOf(query.get("access_token")));
            if (openid == null || !openid.equals(query.get("openid"))) {
                return error(40001, "invalid credential");
            }
            // Returns the whole follower record, including subscribe, remark and tagid_list,
            // whereas WeChat's /sns/userinfo gives profile fields such as nickname and unionid but
            // not these.
            return followers.get(openid);
        }
        return error(40066, "invalid url");
    }
}

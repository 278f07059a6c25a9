/*
 * A Spring integration test of WeixinUtil against WeixinApiStub, a local WeChat API server started
 * before each test and closed after it. The context holds only RedisDao, ProjectConfig and
 * WeixinUtil, and project.name is fixed so that the Redis keys caching tokens and jsapi tickets
 * are known; the tests read, overwrite and delete those keys directly. The three tests cover
 * tokens, tickets, user info and OAuth; then menus, tags, remarks and template messages; then the
 * signature helpers with fixed inputs.
 */
package com.norletra.weixin;

import com.norletra.spring.component.ProjectConfig;
import com.norletra.spring.redis.RedisDao;
import com.norletra.weixin.model.WeixinMenu;
import com.norletra.weixin.model.WeixinUserInfo;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit4.SpringRunner;
import weixin.WeixinApiStub;

import static org.junit.Assert.*;

@RunWith(SpringRunner.class)
@ContextConfiguration(classes = {RedisDao.class, ProjectConfig.class, WeixinUtil.class})
@TestPropertySource(locations = "/project.properties", properties = {"project.name=norletra-weixin-test"})
public class WeixinUtilTest {

    static final String APP = "wx-app", SECRET = "wx-secret";

    @Resource WeixinUtil weixinUtil;
    @Resource RedisDao redisDao;

    WeixinApiStub api;

    @Before
    public void start() throws Exception {
        // Drops cached tokens and tickets for both apps so that calls fetch from the new stub. A
        // token left from an earlier run is unknown to this stub, which would reject it with
        // errcode 40001.
        for (String app : new String[]{APP, "wx-other"}) {
            redisDao.del("norletra-weixin-test:weixin-token:" + app, "norletra-weixin-test:weixin-js-ticket:" + app);
        }
        // start() redirects HttpRequest's calls for api.weixin.qq.com to the stub; stop() restores
        // the default, and @After runs it even when a test fails.
        api = new WeixinApiStub(APP, SECRET).start();
        api.addFollower("open-1", "小明", "union-1");
    }

    @After
    public void stop() {
        api.close();
    }

    @Test
    public void tokenIsKeptInRedisAndTicketAndUsersAreRead() {
        try {
            // The stub answers a wrong secret with errcode 40125, and getToken is expected to
            // throw.
            weixinUtil.getToken(APP, "wrong");
            fail();
        } catch (RuntimeException expected) {
        }
        String token = weixinUtil.getToken(APP, SECRET);
        // The second call must come from Redis, since the stub counts only one issued token.
        assertEquals(token, weixinUtil.getToken(APP, SECRET));
        assertEquals(1, api.tokensIssued.get());
        String ticket = weixinUtil.getJsApiTicket(APP, SECRET);
        assertEquals(ticket, redisDao.get("norletra-weixin-test:weixin-js-ticket:" + APP, String.class));
        api.addApp("wx-other", "other-secret");
        // Another app id gets its own token and ticket, so the cache keys are per app.
        assertNotEquals(token, weixinUtil.getToken("wx-other", "other-secret"));
        assertNotEquals(ticket, weixinUtil.getJsApiTicket("wx-other", "other-secret"));

        WeixinUserInfo user = weixinUtil.getUserInfoByOpenId(APP, SECRET, "open-1");
        assertEquals("小明", user.getNickname());
        assertEquals("union-1", weixinUtil.getUnionId(APP, SECRET, "open-1"));
        // An unknown openid makes the stub answer errcode 40003, which getUnionId turns into null.
        assertNull(weixinUtil.getUnionId(APP, SECRET, "open-none"));

        assertNull(weixinUtil.getOauthAccessTokenAndOpenIdByCode(APP, SECRET, "bad-code"));
        String[] tokenAndOpenId = weixinUtil.getOauthAccessTokenAndOpenIdByCode(APP, SECRET, api.oauthCode("open-1"));
        assertEquals("open-1", tokenAndOpenId[1]);
        assertEquals("union-1", weixinUtil.getUserInfoByAccessTokenAndOpenId(APP, SECRET, tokenAndOpenId[0], tokenAndOpenId[1]).getUnionid());
    }

    @Test
    public void menusTagsRemarksAndTemplateMessages() {
        WeixinMenu menu = new WeixinMenu();
        Map<String, Object> button = new HashMap<>();
        button.put("type", "view");
        button.put("name", "首页");
        button.put("url", "http://example.com");
        menu.setButton(Collections.singletonList(button));
        WeixinMenu conditional = new WeixinMenu();
        conditional.setButton(menu.getButton());
        conditional.setMatchrule(Collections.singletonMap("tag_id", "2"));
        // A conditional menu is refused until a default menu exists, so the first call fails and
        // the same call succeeds after createMenu.
        assertFalse(weixinUtil.createMenu(APP, SECRET, conditional).isSuccess());
        assertTrue(weixinUtil.createMenu(APP, SECRET, menu).isSuccess());
        assertTrue(weixinUtil.createMenu(APP, SECRET, conditional).isSuccess());
        // Index 0 holds the default menu and index 1 the conditional one appended after it.
        assertEquals("首页", api.menus.get(1).getJSONArray("button").getJSONObject(0).getString("name"));
        assertTrue(weixinUtil.removeMenu(APP, SECRET).isSuccess());
        assertTrue(api.menus.isEmpty());

        // The data is the new id from the stub's counter. The counter starts at 100 and the
        // conditional menu took 101, so this tag gets 102.
        String tagId = weixinUtil.createTag(APP, SECRET, "老客户").getData().toString();
        assertTrue(weixinUtil.updateTag(APP, SECRET, tagId, "新客户").isSuccess());
        assertEquals("新客户", api.tags().get(Integer.valueOf(tagId)));
        assertFalse(weixinUtil.deleteTag(APP, SECRET, "2").isSuccess());
        assertTrue(weixinUtil.setUserTag(APP, SECRET, tagId, "open-1").isSuccess());
        assertEquals(Arrays.asList(Integer.valueOf(tagId)), weixinUtil.getUserInfoByOpenId(APP, SECRET, "open-1").getTagid_list());
        assertTrue(weixinUtil.removeUserTag(APP, SECRET, tagId, "open-1").isSuccess());
        assertTrue(api.follower("open-1").getJSONArray("tagid_list").isEmpty());
        String other = weixinUtil.createTag(APP, SECRET, "其他").getData().toString();
        assertTrue(weixinUtil.deleteTag(APP, SECRET, other).isSuccess());
        weixinUtil.createTag(APP, SECRET, "再一个");
        assertTrue(weixinUtil.deleteAllTag(APP, SECRET).isSuccess());
        // deleteAllTag must report success while the system tags 0, 1 and 2, which the stub
        // refuses to delete, stay in place.
        assertEquals(Arrays.asList(0, 1, 2), Arrays.asList(api.tags().keySet().toArray()));

        assertTrue(weixinUtil.setRamark(APP, SECRET, "open-1", "同事").isSuccess());
        assertEquals("同事", weixinUtil.getUserInfoByOpenId(APP, SECRET, "open-1").getRemark());
        // The stub never issued this token, so the call fails, and the test expects false rather
        // than a refetch. The key is deleted afterwards so that later calls get a fresh token.
        redisDao.set("norletra-weixin-test:weixin-token:" + APP, "expired");
        assertFalse(weixinUtil.setRamark(APP, SECRET, "open-1", "过期").isSuccess());
        redisDao.del("norletra-weixin-test:weixin-token:" + APP);

        Map<String, Object> params = new LinkedHashMap<>();
        params.put("first", "您好");
        params.put("keyword1", "订单");
        params.put("remark", "谢谢");
        assertTrue(weixinUtil.sendTemplateMessage(APP, SECRET, "tpl-1", "open-1", "http://example.com/o", params));
        // The unknown openid is refused and not recorded, so templateMessages holds only the first
        // message.
        assertFalse(weixinUtil.sendTemplateMessage(APP, SECRET, "tpl-1", "open-none", null, params));
        JSONObject data = api.templateMessages.get(0).getJSONObject("data");
        assertEquals("tpl-1", api.templateMessages.get(0).getString("template_id"));
        // These pin WeixinUtil's formatting: first gains a trailing newline, remark a leading one,
        // and keyword1 gets colour #333333.
        assertEquals("您好\n", data.getJSONObject("first").getString("value"));
        assertEquals("\n谢谢", data.getJSONObject("remark").getString("value"));
        assertEquals("#333333", data.getJSONObject("keyword1").getString("color"));
    }

    @Test
    public void signaturesFollowWeixinRules() {
        // The expected input is timestamp, nonce and token in sorted order: "1414587457" <
        // "Wm7TSDESe0fffzgH" < "token", because digits sort before upper case and upper case
        // before lower case.
        assertEquals(org.apache.commons.codec.digest.DigestUtils.sha1Hex("1414587457Wm7TSDESe0fffzgHtoken"),
                weixinUtil.generateSignatureForInit("token", "1414587457", "Wm7TSDESe0fffzgH"));
        Map<String, Object> js = new HashMap<>();
        js.put("noncestr", "Wm7TSDESe0fffzgH");
        js.put("jsapi_ticket", "sM4AOVdWfPE4DxkXGEs8VMCPGGVi4C3VM0P37wVUCFvkVAy_90u5h9nbSlYy3-Sl-HhTdfl2fzFy1AOcHKP7qg");
        js.put("timestamp", "1414587457");
        js.put("url", "http://mp.weixin.qq.com?params=value");
        // The map is a HashMap, so the signature must not depend on insertion order.
        assertEquals("0f9de62fce790f9a083d5c99e95740ceb90c27ed", weixinUtil.generateSignatureForJsApi(js));
        Map<String, Object> pay = new HashMap<>();
        pay.put("appid", "wxd930ea5d5a258f4f");
        pay.put("mch_id", "10000100");
        pay.put("device_info", "1000");
        pay.put("body", "test");
        pay.put("nonce_str", "ibuaiVcKdpRxkhJA");
        pay.put("sign_type", " ");
        pay.put("attach", null);
        // sign_type holds only a space and attach is null, so the fixed expected digest also pins
        // how genPaySign treats blank and null entries.
        assertEquals("9A0A8659F005D6984697E2CA0A9CF3B7", weixinUtil.genPaySign(pay, "192006250b4c09247ec02edce69f6a2d"));
    }
}

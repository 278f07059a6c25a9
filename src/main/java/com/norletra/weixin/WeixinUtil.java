/*
 * Wraps the WeChat official-account HTTP API for a Spring application. It covers access-token and
 * JS API ticket retrieval cached in Redis, user info and OAuth lookups, menu, tag and remark
 * management, template messages, and signature helpers. Almost every server call first obtains a
 * token through getToken, so the cached token is the state these methods share, and getJsApiTicket
 * itself depends on getToken. Server replies are parsed with fastjson; most write calls treat an
 * errmsg of "ok" as success and return a Response, logging the raw body otherwise.
 */
package com.norletra.weixin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.norletra.common.Response;
import com.norletra.spring.component.ProjectConfig;
import com.norletra.spring.redis.RedisDao;
import com.norletra.util.Util;
import com.norletra.vo.KeyValue;
import com.norletra.weixin.model.WeixinMenu;
import com.norletra.weixin.model.WeixinTag;
import com.norletra.weixin.model.WeixinTagItem;
import com.norletra.weixin.model.WeixinTagList;
import com.norletra.weixin.model.WeixinTemplateMessage;
import com.norletra.weixin.model.WeixinUserInfo;
import com.github.kevinsawicki.http.HttpRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

/**
 * Spring bean whose injected redisDao and projectConfig supply the cache and the project name used
 * to build cache keys.
 */
@Component
public class WeixinUtil {
	Log logger = LogFactory.getLog(getClass());
	@Resource
	RedisDao redisDao;
	@Resource
	ProjectConfig projectConfig;
	/**
	 * Middle segment of the token cache key; combined with project name and appId so each project
	 * and app keeps its own entry.
	 */
	private static final String WEIXIN_TOKEN = "weixin-token";
	private static final String WEIXIN_JS_TICKET = "weixin-js-ticket";

	/**
	 * Returns the cached token, or on a miss (null or blank) requests a client_credential token,
	 * caches it with an expiry and returns it.
	 */
	public String getToken(String appId, String appsecret) {
		String access_token = redisDao.get(getTokenKey(appId), String.class);
		if (StringUtils.isBlank(access_token)) {
			String result = HttpRequest
					.get("https://api.weixin.qq.com/cgi-bin/token?grant_type=client_credential&appid=" + appId
							+ "&secret=" + appsecret)
					.body();
			JSONObject object = JSONObject.parseObject(result);
			access_token = object.getString("access_token");
			// An error reply carries no access_token, so the raw reply is put in the exception
			// message and nothing is cached.
			if (access_token == null) {
				throw new RuntimeException("获取access_token失败，原因：" + result);
			}
			logger.info("生成access_token");
			redisDao.set(getTokenKey(appId), access_token);
			// The expiry is applied as a separate call after set; once the key lapses, the next
			// call fetches a fresh token.
			redisDao.expire(getTokenKey(appId), 6000L);
		}
		return access_token;
	}

	/**
	 * For project name "shop" and appId "wx1" this yields "shop:weixin-token:wx1".
	 */
	private String getTokenKey(String appId) {
		return projectConfig.projectName + ":" + WEIXIN_TOKEN + ":" + appId;
	}

	/**
	 * Same cache-or-fetch pattern as getToken; building the request URL may itself trigger a token
	 * fetch first.
	 */
	public String getJsApiTicket(String appId, String appsecret) {
		String jsapi_ticket = redisDao.get(getJsApiTicketKey(appId), String.class);
		if (StringUtils.isBlank(jsapi_ticket)) {
			String result = HttpRequest
					.get("https://api.weixin.qq.com/cgi-bin/ticket/getticket?access_token=" + getToken(appId, appsecret)
							+ "&type=jsapi")
					.body();
			JSONObject object = JSONObject.parseObject(result);
			jsapi_ticket = object.getString("ticket");
			// A reply without "ticket" aborts with the raw body and leaves the cache untouched.
			if (jsapi_ticket == null) {
				throw new RuntimeException("jsapi_ticket，原因：" + result);
			}
			redisDao.set(getJsApiTicketKey(appId), jsapi_ticket);
			redisDao.expire(getJsApiTicketKey(appId), 6000L);
		}
		return jsapi_ticket;
	}

	private String getJsApiTicketKey(String appId) {
		return projectConfig.projectName + ":" + WEIXIN_JS_TICKET + ":" + appId;
	}

	/**
	 * Returns null when parsing yields no object; otherwise whatever unionid the parsed reply
	 * contained, which may also be null.
	 */
	public String getUnionId(String appId, String appsecret, String openId) {
		WeixinUserInfo weixinUserInfo = getUserInfoByOpenId(appId, appsecret, openId);
		if (weixinUserInfo != null) {
			return weixinUserInfo.getUnionid();
		}
		return null;
	}

	/**
	 * The reply is parsed straight into WeixinUserInfo without checking for an errcode field.
	 */
	public WeixinUserInfo getUserInfoByOpenId(String appId, String appsecret, String openId) {
		String result = HttpRequest
				.get("https://api.weixin.qq.com/cgi-bin/user/info?access_token=" + getToken(appId, appsecret)
						+ "&openid=" + openId + "&lang=zh_CN")
				.body();
		return JSONObject.parseObject(result, WeixinUserInfo.class);
	}

	/**
	 * Exchanges an OAuth code. It returns a two-element array {access_token, openid} when errcode
	 * is absent or blank, else logs and returns null, so callers must check for null.
	 */
	public String[] getOauthAccessTokenAndOpenIdByCode(String appId, String appsecret, String code) {
		String result = HttpRequest
				.post(String.format(
						"https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code",
						appId, appsecret, code))
				.body();
		JSONObject object = JSONObject.parseObject(result);
		String errcode = object.getString("errcode");
		if (StringUtils.isBlank(errcode)) {
			String access_token = object.getString("access_token");
			String openid = object.getString("openid");
			return new String[] { access_token, openid };
		} else {
			logger.warn("根据code获取access_token openid 失败了," + object.toJSONString());
			return null;
		}
	}

	/**
	 * Authenticates with the accessToken passed in, not with the cached token from getToken.
	 */
	public WeixinUserInfo getUserInfoByAccessTokenAndOpenId(String appId, String appsecret, String accessToken,
			String openId) {
		String result = HttpRequest.post(String
				.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s&lang=%s", accessToken, openId,
						"zh_CN"))
				.body();
		return JSONObject.parseObject(result, WeixinUserInfo.class);
	}

	/**
	 * The endpoint depends on matchrule: with one set it posts to addconditional and counts any
	 * body containing "menuid" as success; without one it posts to create and requires errmsg
	 * "ok".
	 */
	public Response createMenu(String appId, String appsecret, WeixinMenu weiXinMenu) {
		String json = JSON.toJSONString(weiXinMenu);
		if (weiXinMenu.getMatchrule() != null) {
			String body = HttpRequest.post(
					"https://api.weixin.qq.com/cgi-bin/menu/addconditional?access_token=" + getToken(appId, appsecret))
					.send(json).body();
			if (body.contains("menuid")) {
				return Response.createSuccess();
			} else {
				logger.warn("创建微信菜单失败：" + body);
				return Response.createFail("创建微信菜单失败：" + body);
			}
		} else {
			String body = HttpRequest
					.post("https://api.weixin.qq.com/cgi-bin/menu/create?access_token=" + getToken(appId, appsecret))
					.send(json).body();
			if ("ok".equals(JSON.parseObject(body).getString("errmsg"))) {
				return Response.createSuccess();
			} else {
				logger.warn("创建微信菜单失败：" + body);
				return Response.createFail("创建微信菜单失败：" + body);
			}
		}

	}

	public Response removeMenu(String appId, String appsecret) {
		String body = HttpRequest
				.post("https://api.weixin.qq.com/cgi-bin/menu/delete?access_token=" + getToken(appId, appsecret)).body();
		if ("ok".equals(JSON.parseObject(body).getString("errmsg"))) {
			return Response.createSuccess();
		} else {
			logger.warn("删除微信菜单失败：" + body);
			return Response.createFail("删除微信菜单失败：" + body);
		}
	}

	/**
	 * Sends a WeixinTag wrapping one item with only the name set. Success means the parsed reply
	 * has a tag id, which is returned as the Response payload.
	 */
	public Response createTag(String appId, String appsecret, String tagName) {
		WeixinTag weixinTag = new WeixinTag();
		WeixinTagItem weixinTagItem = new WeixinTagItem();
		weixinTagItem.setName(tagName);
		weixinTag.setTag(weixinTagItem);

		String json = JSON.toJSONString(weixinTag);
		String body = HttpRequest
				.post("https://api.weixin.qq.com/cgi-bin/tags/create?access_token=" + getToken(appId, appsecret))
				.send(json).body();
		weixinTag = JSON.parseObject(body, WeixinTag.class);
		if (weixinTag != null && weixinTag.getTag() != null && weixinTag.getTag().getId() != null) {
			return Response.createSuccess((Object) weixinTag.getTag().getId());
		} else {
			logger.warn("创建微信标签失败：" + body);
			return Response.createFail("创建微信标签失败：" + body);
		}
	}

	/**
	 * Same wrapper as createTag but with both id and name set, so the server knows which tag to
	 * rename.
	 */
	public Response updateTag(String appId, String appsecret, String tagId, String tagName) {
		WeixinTag weixinTag = new WeixinTag();
		WeixinTagItem weixinTagItem = new WeixinTagItem();
		weixinTagItem.setId(tagId);
		weixinTagItem.setName(tagName);
		weixinTag.setTag(weixinTagItem);

		String json = JSON.toJSONString(weixinTag);
		String body = HttpRequest
				.post("https://api.weixin.qq.com/cgi-bin/tags/update?access_token=" + getToken(appId, appsecret))
				.send(json).body();
		if ("ok".equals(JSON.parseObject(body).getString("errmsg"))) {
			return Response.createSuccess();
		} else {
			logger.warn("更新微信标签失败：" + body);
			return Response.createFail("更新微信标签失败：" + body);
		}
	}

	/**
	 * Only the id is set on the item; success is judged by errmsg "ok".
	 */
	public Response deleteTag(String appId, String appsecret, String tagId) {
		WeixinTag weixinTag = new WeixinTag();
		WeixinTagItem weixinTagItem = new WeixinTagItem();
		weixinTagItem.setId(tagId);
		weixinTag.setTag(weixinTagItem);

		String json = JSON.toJSONString(weixinTag);
		String body = HttpRequest
				.post("https://api.weixin.qq.com/cgi-bin/tags/delete?access_token=" + getToken(appId, appsecret))
				.send(json).body();
		if ("ok".equals(JSON.parseObject(body).getString("errmsg"))) {
			return Response.createSuccess();
		} else {
			logger.warn("删除微信标签失败：" + body);
			return Response.createFail("删除微信标签失败：" + body);
		}
	}

	/**
	 * Lists the tags and deletes each non-built-in one through deleteTag. An absent or empty list
	 * counts as success, while a reply that parses to null is a failure.
	 */
	public Response deleteAllTag(String appId, String appsecret) {
		String body = HttpRequest
				.post("https://api.weixin.qq.com/cgi-bin/tags/get?access_token=" + getToken(appId, appsecret)).body();
		WeixinTagList weixinTagList = JSON.parseObject(body, WeixinTagList.class);
		if (weixinTagList != null) {
			if (Util.isCollectionNotEmpty(weixinTagList.getTags())) {
				for (WeixinTagItem weixinTagItem : weixinTagList.getTags()) {
					// 跳过id为0、1、2的内置标签
					if (!("0".equalsIgnoreCase(weixinTagItem.getId()) || "1".equalsIgnoreCase(weixinTagItem.getId())
							|| "2".equalsIgnoreCase(weixinTagItem.getId()))) {
						Response response = deleteTag(appId, appsecret, weixinTagItem.getId());
						if (!response.isSuccess()) {
							// Stops at the first failed deletion and returns its Response; tags
							// deleted before it stay deleted.
							return response;
						}
					}
				}
			}
			return Response.createSuccess();

		} else {
			logger.warn("获取微信标签失败：" + body);
			return Response.createFail("获取微信标签失败：" + body);
		}
	}

	/**
	 * Sends {"tagid": tagId, "openid_list": [openId]}, a one-element list, to the batch tagging
	 * endpoint.
	 */
	public Response setUserTag(String appId, String appsecret, String tagId, String openId) {
		Map<String, Object> json = Util.getSimpleMap(new KeyValue("tagid", tagId),
				new KeyValue("openid_list", new String[] { openId }));

		String body = HttpRequest
				.post("https://api.weixin.qq.com/cgi-bin/tags/members/batchtagging?access_token="
						+ getToken(appId, appsecret))
				.send(JSON.toJSONString(json)).body();
		if ("ok".equals(JSON.parseObject(body).getString("errmsg"))) {
			return Response.createSuccess();
		} else {
			logger.warn("设置用户标签失败：" + body);
			return Response.createFail("设置用户标签失败：" + body);
		}
	}

	/**
	 * Same body shape as setUserTag, posted to the batch untagging endpoint.
	 */
	public Response removeUserTag(String appId, String appsecret, String tagId, String openId) {
		Map<String, Object> json = Util.getSimpleMap(new KeyValue("tagid", tagId),
				new KeyValue("openid_list", new String[] { openId }));

		String body = HttpRequest
				.post("https://api.weixin.qq.com/cgi-bin/tags/members/batchuntagging?access_token="
						+ getToken(appId, appsecret))
				.send(JSON.toJSONString(json)).body();
		if ("ok".equals(JSON.parseObject(body).getString("errmsg"))) {
			return Response.createSuccess();
		} else {
			logger.warn("取消用户标签失败：" + body);
			return Response.createFail("取消用户标签失败：" + body);
		}
	}

	/**
	 * Posts {"openid", "remark"} and requires errmsg "ok".
	 */
	public Response setRamark(String appId, String appsecret, String openId, String remark) {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("openid", openId);
		jsonObject.put("remark", remark);
		String json = jsonObject.toJSONString();
		String body = HttpRequest.post(
				"https://api.weixin.qq.com/cgi-bin/user/info/updateremark?access_token=" + getToken(appId, appsecret))
				.send(json).body();
		if ("ok".equals(JSON.parseObject(body).getString("errmsg"))) {
			return Response.createSuccess();
		} else {
			logger.warn("设置微信备注失败：" + body);
			return Response.createFail("设置微信备注失败：" + body);
		}
	}

	/**
	 * Reports the outcome as a boolean rather than a Response; failures are only logged.
	 */
	public boolean sendTemplateMessage(String appId, String appsecret, String templateId, String openId, String url,
			Map<String, Object> params) {
		Map<String, Object> data = new HashMap<String, Object>();
		// Each param becomes a {value, color} item. For example, {"first": "Hi"} becomes {"first":
		// {"value": "Hi\n", "color": "#666666"}}.
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			String color = "#333333";
			// "first" gets a trailing newline and "remark" a leading one, both with the lighter
			// colour, which separates them from the other fields.
			if ("first".equals(key)) {
				value = value + "\n";
				color = "#666666";
			} else if ("remark".equals(key)) {
				value = "\n" + value;
				color = "#666666";
			}
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("value", value);
			item.put("color", color);
			data.put(key, item);
		}
		WeixinTemplateMessage message = new WeixinTemplateMessage();
		message.setTouser(openId);
		message.setTemplate_id(templateId);
		// A blank url is left unset on the message.
		if (StringUtils.isNotBlank(url)) {
			message.setUrl(url);
		}
		message.setData(data);
		String json = JSON.toJSONString(message);
		String body = HttpRequest
				.post("https://api.weixin.qq.com/cgi-bin/message/template/send?access_token="
						+ getToken(appId, appsecret))
				.send(json).body();
		if ("ok".equals(JSON.parseObject(body).getString("errmsg"))) {
			return true;
		} else {
			logger.warn("发送微信模板消息失败：" + body);
			return false;
		}
	}

	/**
	 * 初始化，校验微信公众号身份
	 * 
	 * @param params
	 * @return 参数排序拼接后的SHA1签名
	 */
	public String generateSignatureForInit(String... params) {
		// Arrays.asList is backed by the varargs array, so sorting also reorders the caller's
		// array when one is passed directly.
		List<String> list = Arrays.asList(params);
		list.sort((o1, o2) -> {
			if (o1 == null) {
				return 0;
			}
			return o1.compareTo(o2);
		});
		StringBuilder sb = new StringBuilder();
		// Sorted values are joined with no separator; for ("b", "a", "c") the SHA1 hex is taken of
		// "abc".
		for (String str : list) {
			sb.append(str);
		}
		return DigestUtils.sha1Hex(sb.toString());
	}

	/**
	 * JSAPI参数校验
	 * 
	 * @param map
	 * @return SHA1签名
	 */
	public String generateSignatureForJsApi(Map<String, Object> map) {
		// Keys are sorted in their original case but written in lower case. For example,
		// {timestamp: 1, noncestr: "x"} gives "noncestr=x&timestamp=1".
		List<String> list = new ArrayList<String>(map.keySet());
		list.sort((o1, o2) -> {
			if (o1 == null) {
				return 0;
			}
			return o1.compareTo(o2);
		});
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			if (i != 0) {
				sb.append("&");
			}
			// Values are appended through string conversion, so a null value appears as "null".
			sb.append(list.get(i).toLowerCase()).append("=").append(map.get(list.get(i)));
		}
		return DigestUtils.sha1Hex(sb.toString());
	}

	/**
	 * 微信支付生成签名
	 * 
	 * @param map
	 * @param weixinPayKey
	 * @return 大写的MD5签名
	 */
	public String genPaySign(Map<String, Object> map, String weixinPayKey) {
		// Builds the pay signature string from sorted keys, skipping entries whose value is null
		// or a blank string.
		List<String> list = new ArrayList<String>(map.keySet());
		list.sort((o1, o2) -> {
			if (o1 == null) {
				return 0;
			}
			return o1.compareTo(o2);
		});
		StringBuilder sb = new StringBuilder();
		// j counts the pairs actually written, so "&" goes only between written pairs even when
		// skipped keys come first.
		int j = 0;
		for (int i = 0; i < list.size(); i++) {
			String key = list.get(i);
			Object value = map.get(key);
			if (value == null || (value instanceof String && StringUtils.isBlank((String) value))) {
				continue;
			}
			if (j != 0) {
				sb.append("&");
			}
			sb.append(key).append("=").append(value);
			j++;
		}
		// The pay key is appended last. For {b: "", a: 1, c: 2} and key K the MD5 input is
		// "a=1&c=2&key=K", and the hex digest is returned upper-cased.
		sb.append("&key=").append(weixinPayKey);
		return DigestUtils.md5Hex(sb.toString()).toUpperCase();
	}
}

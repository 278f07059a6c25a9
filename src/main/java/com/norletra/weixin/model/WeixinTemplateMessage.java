/*
 * Bean for a template message: the recipient, the template id, a link and the data map. The field
 * names match the payload keys.
 */
package com.norletra.weixin.model;

import java.util.Map;

public class WeixinTemplateMessage {
	private String touser;
	/**
	 * The snake_case name gives the property template_id, matching the payload key.
	 */
	private String template_id;
	private String url;
	/**
	 * Untyped map, so any per-field content of the template can be carried.
	 */
	private Map<String, Object> data;

	public String getTouser() {
		return touser;
	}

	public void setTouser(String touser) {
		this.touser = touser;
	}

	public String getTemplate_id() {
		return template_id;
	}

	public void setTemplate_id(String template_id) {
		this.template_id = template_id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Map<String, Object> getData() {
		return data;
	}

	public void setData(Map<String, Object> data) {
		this.data = data;
	}
}

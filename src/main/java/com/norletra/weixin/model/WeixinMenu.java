/*
 * Menu payload holding a list of button maps and a matchrule map. Both are untyped maps, so nested
 * keys pass through as they are.
 */
package com.norletra.weixin.model;

import java.util.List;
import java.util.Map;

public class WeixinMenu {
	/**
	 * Each map is one top-level button with whatever keys it carries.
	 */
	private List<Map<String, Object>> button;
	private Map<String, Object> matchrule;

	public List<Map<String, Object>> getButton() {
		return button;
	}

	public void setButton(List<Map<String, Object>> button) {
		this.button = button;
	}

	public Map<String, Object> getMatchrule() {
		return matchrule;
	}

	public void setMatchrule(Map<String, Object> matchrule) {
		this.matchrule = matchrule;
	}
}

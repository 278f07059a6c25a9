/*
 * Bean holding a single WeixinTagItem under the property name tag.
 */
package com.norletra.weixin.model;

public class WeixinTag {
	private WeixinTagItem tag;

	public WeixinTagItem getTag() {
		return tag;
	}

	public void setTag(WeixinTagItem tag) {
		this.tag = tag;
	}
}

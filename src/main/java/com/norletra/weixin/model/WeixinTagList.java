/*
 * Bean holding a list of WeixinTagItem under the property tags; the field stays null until setTags
 * stores the given list reference.
 */
package com.norletra.weixin.model;

import java.util.List;

public class WeixinTagList {
	private List<WeixinTagItem> tags;

	public List<WeixinTagItem> getTags() {
		return tags;
	}

	public void setTags(List<WeixinTagItem> tags) {
		this.tags = tags;
	}

}

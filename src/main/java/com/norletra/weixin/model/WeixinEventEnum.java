/*
 * Enumerates event type names; valueOf matches these mixed-case names exactly, so spelling must
 * stay as written.
 */
package com.norletra.weixin.model;

public enum WeixinEventEnum {
	TEMPLATESENDJOBFINISH,//事件类型，TEMPLATESENDJOBFINISH
	SCAN,//事件类型，SCAN (已关注)
	CLICK,
	subscribe,
	unsubscribe,
	LOCATION
}

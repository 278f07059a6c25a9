/*
 * Lists message type names in lowercase; valueOf lookups against them are case-sensitive.
 */
package com.norletra.weixin.model;

public enum WeixinMsgEnum {
	text, image, voice, video, shortvideo, location, link, event, transfer_customer_service, news, music;

}

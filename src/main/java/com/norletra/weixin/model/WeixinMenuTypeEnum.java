/*
 * Lists menu button type names, all lowercase with underscores, which valueOf matches exactly.
 */
package com.norletra.weixin.model;

public enum WeixinMenuTypeEnum {

	click,

	view,

	scancode_push,

	scancode_waitmsg,

	pic_sysphoto,

	pic_photo_or_album,

	pic_weixin,

	location_select,

	media_id,

	view_limited,

	miniprogram;
}

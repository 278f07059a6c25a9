package com.norletra.weixin.pay;

/**
 * Reordering changes ordinal(); renaming changes name() and what valueOf accepts.
 */
public enum WeixinTradeTypeEnum {

	JSAPI,//公众号
	
	NATIVE,//在PC端收取微信扫码支付
	
	APP,//Native app中调用微信支付
	
	MWEB;//H5支付
}

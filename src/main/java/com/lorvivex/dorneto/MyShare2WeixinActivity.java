/*
 * Reuses the base screen's logic unchanged, supplying its own extra prefix, target package, a
 * 1000-character limit, and layout and view ids in the order the base class indexes them.
 */
package com.lorvivex.dorneto;

/**
 * Lets the user edit a WeChat message (and its picture) and hands it to WeChat.
 */
public class MyShare2WeixinActivity extends MyShare2WeiboActivity {
	public static final String WEIXIN_PACKAGE = "com.tencent.mm";
	public static final int WEIXIN_MAX_LENGTH = 1000;

	public MyShare2WeixinActivity() {
		super("com.weixin.android", WEIXIN_PACKAGE, WEIXIN_MAX_LENGTH, new int[] { R.layout.share_weixin_view,
				R.id.btnWeixinClose, R.id.btnWeixinSend, R.id.ll_weixin_text_limit_unit, R.id.tv_weixin_text_limit,
				R.id.ivWeixinDelPic, R.id.etWeixinEdit, R.id.flWeixinPic, R.id.ivWeixinImage });
	}
}

package cn.sharesdk.wechat.moments;

import android.content.Context;

import cn.sharesdk.framework.Platform;

/** Stand-in for ShareSDK's WechatMoments platform (see cn.sharesdk.framework.ShareSDK). */
public class WechatMoments extends Platform {

	/** What to share here (the fields of Platform.ShareParams). */
	public static class ShareParams extends Platform.ShareParams {
	}

	public static final String NAME = "WechatMoments";

	public WechatMoments(Context context) {
		super(context, NAME);
	}
}

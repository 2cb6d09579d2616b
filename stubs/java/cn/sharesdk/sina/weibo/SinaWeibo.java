package cn.sharesdk.sina.weibo;

import android.content.Context;

import cn.sharesdk.framework.Platform;

/** Stand-in for ShareSDK's SinaWeibo platform (see cn.sharesdk.framework.ShareSDK). */
public class SinaWeibo extends Platform {

	/** What to share here (the fields of Platform.ShareParams). */
	public static class ShareParams extends Platform.ShareParams {
	}

	public static final String NAME = "SinaWeibo";

	public SinaWeibo(Context context) {
		super(context, NAME);
	}
}

package cn.sharesdk.instagram;

import android.content.Context;

import cn.sharesdk.framework.Platform;

/** Stand-in for ShareSDK's Instagram platform (see cn.sharesdk.framework.ShareSDK). */
public class Instagram extends Platform {

	/** What to share here (the fields of Platform.ShareParams). */
	public static class ShareParams extends Platform.ShareParams {
	}

	public static final String NAME = "Instagram";

	public Instagram(Context context) {
		super(context, NAME);
	}
}

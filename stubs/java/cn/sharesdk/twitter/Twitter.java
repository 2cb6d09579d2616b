package cn.sharesdk.twitter;

import android.content.Context;

import cn.sharesdk.framework.Platform;

/** Stand-in for ShareSDK's Twitter platform (see cn.sharesdk.framework.ShareSDK). */
public class Twitter extends Platform {

	/** What to share here (the fields of Platform.ShareParams). */
	public static class ShareParams extends Platform.ShareParams {
	}

	public static final String NAME = "Twitter";

	public Twitter(Context context) {
		super(context, NAME);
	}
}

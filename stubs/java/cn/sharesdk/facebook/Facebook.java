package cn.sharesdk.facebook;

import android.content.Context;

import cn.sharesdk.framework.Platform;

/** Stand-in for ShareSDK's Facebook platform (see cn.sharesdk.framework.ShareSDK). */
public class Facebook extends Platform {

	/** What to share here (the fields of Platform.ShareParams). */
	public static class ShareParams extends Platform.ShareParams {
	}

	public static final String NAME = "Facebook";

	public Facebook(Context context) {
		super(context, NAME);
	}
}

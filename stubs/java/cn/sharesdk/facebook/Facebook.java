package cn.sharesdk.facebook;

import android.content.Context;

import cn.sharesdk.framework.Platform;

/** Stand-in for ShareSDK's Facebook platform (see cn.sharesdk.framework.ShareSDK). */
public class Facebook extends Platform {

	public static final String NAME = "Facebook";

	public Facebook(Context context) {
		super(context, NAME);
	}
}

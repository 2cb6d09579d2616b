package cn.sharesdk.tencent.qq;

import android.content.Context;

import cn.sharesdk.framework.Platform;

/** Stand-in for ShareSDK's QQ platform (see cn.sharesdk.framework.ShareSDK). */
public class QQ extends Platform {

	/** What to share here (the fields of Platform.ShareParams). */
	public static class ShareParams extends Platform.ShareParams {
	}

	public static final String NAME = "QQ";

	public QQ(Context context) {
		super(context, NAME);
	}
}

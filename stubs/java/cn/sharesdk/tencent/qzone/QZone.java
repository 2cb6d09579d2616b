package cn.sharesdk.tencent.qzone;

import android.content.Context;

import cn.sharesdk.framework.Platform;

/** Stand-in for ShareSDK's QZone platform (see cn.sharesdk.framework.ShareSDK). */
public class QZone extends Platform {

	/** What to share here (the fields of Platform.ShareParams). */
	public static class ShareParams extends Platform.ShareParams {
	}

	public static final String NAME = "QZone";

	public QZone(Context context) {
		super(context, NAME);
	}
}

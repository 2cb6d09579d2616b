package cn.sharesdk.framework;

import android.content.Context;

/**
 * Stand-in for ShareSDK, the sign-in and sharing SDK, which cannot be had here. A plain
 * stand-in that lets the app's code run.
 */
public class ShareSDK {

	private static boolean sStarted;

	public static void initSDK(Context context) {
		sStarted = true;
	}

	public static void stopSDK(Context context) {
		sStarted = false;
	}
}

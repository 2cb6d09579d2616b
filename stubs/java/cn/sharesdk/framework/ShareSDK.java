package cn.sharesdk.framework;

import android.content.Context;

/**
 * Stand-in for ShareSDK, the sign-in and sharing SDK, which cannot be had here. A plain
 * stand-in that lets the app's code run.
 */
public class ShareSDK {

	private static boolean sStarted;
	private static Context sContext;

	public static void initSDK(Context context) {
		sStarted = true;
		sContext = context.getApplicationContext();
	}

	public static void stopSDK(Context context) {
		sStarted = false;
	}

	/** The platform of that name (a platform class's NAME); its signed-in account is kept per name. */
	public static Platform getPlatform(Context context, String name) {
		return new Platform(context, name);
	}

	public static Platform getPlatform(String name) {
		return getPlatform(sContext, name);
	}
}

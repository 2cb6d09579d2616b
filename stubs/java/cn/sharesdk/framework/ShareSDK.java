package cn.sharesdk.framework;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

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

	/** One complete share: the platform's NAME and what was shared. */
	public static class Shared {
		public final String platform;
		public final Platform.ShareParams params;

		Shared(String platform, Platform.ShareParams params) {
			this.platform = platform;
			this.params = params;
		}
	}

	private static final List<Shared> sShared = new ArrayList<Shared>();

	static void record(String platform, Platform.ShareParams params) {
		synchronized (sShared) {
			sShared.add(new Shared(platform, params));
		}
	}

	/** The complete shares of this process, oldest first (the stand-in's record of what was shared). */
	public static List<Shared> getShared() {
		synchronized (sShared) {
			return new ArrayList<Shared>(sShared);
		}
	}
}

package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

import android.graphics.Bitmap;

import java.io.File;
import java.util.HashMap;
import java.util.UUID;

/**
 * Stand-in for a ShareSDK platform (see ShareSDK). Its sign-in needs no third-party service:
 * showUser signs in this device's own account on the platform (an id made once and kept), fills
 * the PlatformDb and reports to the listener on a worker thread, as the SDK does. share posts
 * nowhere: it checks there is something to share, records it (ShareSDK.getShared) and reports.
 */
public class Platform {

	/** The action reported by showUser. */
	public static final int ACTION_USER_INFOR = 8;
	/** The action reported by share. */
	public static final int ACTION_SHARE = 9;
	/** ShareParams.shareType of a music share (a link that plays musicUrl). */
	public static final int SHARE_MUSIC = 5;

	/** What to share; each platform's nested ShareParams reads the same fields. */
	public static class ShareParams {
		public String text;
		public String title;
		public String titleUrl;
		public String url;
		public String imagePath;
		public Bitmap imageData;
		public String musicUrl;
		public String extInfo;
		public int shareType;

		public void setImagePath(String imagePath) {
			this.imagePath = imagePath;
		}
	}

	private final Context context;
	private final String name;
	private final PlatformDb db = new PlatformDb();
	private PlatformActionListener listener;

	public Platform(Context context, String name) {
		this.context = context.getApplicationContext();
		this.name = name;
		db.platformName = name;
	}

	public String getName() {
		return name;
	}

	public PlatformDb getDb() {
		return db;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/** Signs in if needed, then reports the user's profile (user null: the signed-in user). */
	public void showUser(String user) {
		new Thread() {
			@Override
			public void run() {
				SharedPreferences sp = context.getSharedPreferences("sharesdk_" + name, Context.MODE_PRIVATE);
				String id = sp.getString("userid", null);
				if (id == null) {
					id = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
					sp.edit().putString("userid", id).commit();
				}
				db.userId = id;
				db.token = "token-" + id;
				db.userName = name + " user " + id.substring(0, 4);
				db.userGender = "m";
				db.userIcon = "";
				HashMap<String, Object> res = new HashMap<String, Object>();
				res.put("id", id);
				res.put("nickname", db.userName);
				res.put("figureurl_qq_2", db.userIcon);
				if (listener != null) {
					listener.onComplete(Platform.this, ACTION_USER_INFOR, res);
				}
			}
		}.start();
	}

	/**
	 * Shares on a worker thread, as the SDK does, and reports to the listener: onComplete when there
	 * is something to share (text, title, url or an image, and any imagePath names a file), else
	 * onError. Each complete share is recorded in ShareSDK.getShared().
	 */
	public void share(final ShareParams sp) {
		new Thread() {
			@Override
			public void run() {
				boolean empty = isEmpty(sp.text) && isEmpty(sp.title) && isEmpty(sp.url)
						&& isEmpty(sp.imagePath) && sp.imageData == null;
				if (empty || (!isEmpty(sp.imagePath) && !new File(sp.imagePath).isFile())) {
					if (listener != null) {
						listener.onError(Platform.this, ACTION_SHARE,
								new IllegalArgumentException(empty ? "nothing to share" : "no image at " + sp.imagePath));
					}
					return;
				}
				ShareSDK.record(name, sp);
				if (listener != null) {
					listener.onComplete(Platform.this, ACTION_SHARE, new HashMap<String, Object>());
				}
			}
		}.start();
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** Signs the account out of this platform: the next sign-in gets a new one. */
	public void removeAccount() {
		context.getSharedPreferences("sharesdk_" + name, Context.MODE_PRIVATE).edit().clear().commit();
		db.userId = "";
		db.token = "";
	}
}

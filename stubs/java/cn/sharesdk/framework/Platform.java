package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.UUID;

/**
 * Stand-in for a ShareSDK platform (see ShareSDK). Its sign-in needs no third-party service:
 * showUser signs in this device's own account on the platform (an id made once and kept), fills
 * the PlatformDb and reports to the listener on a worker thread, as the SDK does.
 */
public class Platform {

	/** The action reported by showUser. */
	public static final int ACTION_USER_INFOR = 8;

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

	/** Signs the account out of this platform: the next sign-in gets a new one. */
	public void removeAccount() {
		context.getSharedPreferences("sharesdk_" + name, Context.MODE_PRIVATE).edit().clear().commit();
		db.userId = "";
		db.token = "";
	}
}

package com.brirebex.musicclient.orm.social;

import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Hands out the per-user SocialHelper. One helper per uid is open in the process and shared by
 * every holder; each holder counts once per uid it asked for, and release() gives back all of its
 * uids. A helper is closed when no holder counts on it any more. Holders that never call release()
 * only keep their helpers open.
 */
public class SocialHelperAware {
	private static final Map<String, SocialHelper> sHelpers = new HashMap<String, SocialHelper>();
	private static final Map<String, Integer> sHolders = new HashMap<String, Integer>();
	/** The application the open helpers belong to. */
	private static Context sAppContext;

	private final Context mContext;
	private final Set<String> mUids = new HashSet<String>();

	/**
	 * Opens (or shares) the helper of uid at once; getHelper can still be asked for any other uid.
	 */
	public SocialHelperAware(Context context, String uid) {
		Context app = context.getApplicationContext();
		mContext = app != null ? app : context;
		getHelper(uid);
	}

	/**
	 * The database of uid, opened on the first request and then shared.
	 */
	public SocialHelper getHelper(String uid) {
		synchronized (SocialHelperAware.class) {
			if (sAppContext != mContext) {
				// Helpers of another application instance (a new run in the same process) point at
				// that instance: start afresh.
				sHelpers.clear();
				sHolders.clear();
				sAppContext = mContext;
			}
			SocialHelper helper = sHelpers.get(uid);
			if (helper == null) {
				helper = new SocialHelper(mContext, uid);
				sHelpers.put(uid, helper);
				sHolders.put(uid, 0);
				mUids.remove(uid);
			}
			if (mUids.add(uid)) {
				sHolders.put(uid, sHolders.get(uid) + 1);
			}
			return helper;
		}
	}

	/**
	 * Gives back every helper this holder asked for; the last holder of a uid closes it.
	 */
	public void release() {
		synchronized (SocialHelperAware.class) {
			for (String uid : mUids) {
				Integer holders = sHolders.get(uid);
				SocialHelper helper = sHelpers.get(uid);
				if (holders == null || helper == null || helper.getContext() != mContext) {
					continue;
				}
				if (holders <= 1) {
					sHolders.remove(uid);
					sHelpers.remove(uid);
					helper.close();
				} else {
					sHolders.put(uid, holders - 1);
				}
			}
			mUids.clear();
		}
	}
}

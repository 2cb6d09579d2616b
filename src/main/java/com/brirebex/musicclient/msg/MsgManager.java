package com.brirebex.musicclient.msg;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.brirebex.musicclient.util.MRadar;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps count of the app's visible screens and chat screens, starts MsgService's pulls of
 * messages and notices while the app is in sight, and tells the observers when a pull brought
 * something new.
 *
 * Screens overlap (the next screen's onStart runs before the last one's onStop, the message tab
 * and a chat opened from it are both "chat" screens), so both are counters. While a screen is
 * visible and a user is logged in, a pull runs every PULL_INTERVAL, or every CHAT_PULL_INTERVAL
 * while a chat screen is visible.
 */
public class MsgManager {

	public static final long PULL_INTERVAL = 60 * 1000;
	public static final long CHAT_PULL_INTERVAL = 10 * 1000;

	private static int sVisibleActivities = 0;
	private static int sChatActivities = 0;
	/** Pulls begun and not yet ended; MsgService may end more often than it begins. */
	private static int sPulling = 0;
	private static final List<MsgObserver> sObservers = new ArrayList<MsgObserver>();
	private static Context sContext;
	private static Handler sHandler;

	/** One pending pull at a time: scheduling again replaces it. */
	private static final Runnable sPullTask = new Runnable() {
		@Override
		public void run() {
			if (sContext != null) {
				startPull(sContext);
			}
		}
	};

	private static Handler handler() {
		if (sHandler == null) {
			sHandler = new Handler(Looper.getMainLooper());
		}
		return sHandler;
	}

	public static void entryActivity(Context context) {
		sContext = context.getApplicationContext();
		sVisibleActivities++;
		if (sVisibleActivities == 1) {
			schedulePull(0);
		}
	}

	public static void exitActivity() {
		if (sVisibleActivities > 0) {
			sVisibleActivities--;
		}
		if (sVisibleActivities == 0) {
			handler().removeCallbacks(sPullTask);
		}
	}

	/** A chat or the message list is in sight: pull now and then more often. */
	public static void entryChatActivity(Context context) {
		sContext = context.getApplicationContext();
		sChatActivities++;
		if (sChatActivities == 1) {
			schedulePull(0);
		}
	}

	public static void exitChatActivity() {
		if (sChatActivities > 0) {
			sChatActivities--;
		}
	}

	public static boolean isChatVisible() {
		return sChatActivities > 0;
	}

	public static void registerObserver(MsgObserver observer) {
		if (!sObservers.contains(observer)) {
			sObservers.add(observer);
		}
	}

	public static void unregisterObserver(MsgObserver observer) {
		sObservers.remove(observer);
	}

	/** Asks MsgService for a pull after delay ms; 0 starts it at once. */
	public static void reqPullMsg(Context context, int delay) {
		sContext = context.getApplicationContext();
		if (delay <= 0) {
			handler().removeCallbacks(sPullTask);
			startPull(sContext);
		} else {
			handler().removeCallbacks(sPullTask);
			handler().postDelayed(sPullTask, delay);
		}
	}

	/** MsgService starts a message pull. */
	public static void beginPullMsg() {
		sPulling++;
	}

	/**
	 * A request of a pull ended; hasNew when it stored new messages or notices. Each true tells
	 * every observer at once on the main thread, so a false that follows cannot take it back. An
	 * end without a begin is counted as nothing. When no pull is left running, the next one is
	 * scheduled while the app is in sight.
	 */
	public static void endPullMsg(Context context, boolean hasNew) {
		if (context != null) {
			sContext = context.getApplicationContext();
		}
		if (sPulling > 0) {
			sPulling--;
		}
		if (hasNew) {
			handler().post(new Runnable() {
				@Override
				public void run() {
					notifyObservers();
				}
			});
		}
		if (sPulling == 0 && sVisibleActivities > 0) {
			schedulePull(sChatActivities > 0 ? CHAT_PULL_INTERVAL : PULL_INTERVAL);
		}
	}

	public static boolean isPulling() {
		return sPulling > 0;
	}

	private static void notifyObservers() {
		// A copy: an observer may unregister itself while being told.
		for (MsgObserver observer : new ArrayList<MsgObserver>(sObservers)) {
			observer.onMsgUpdate();
		}
	}

	/** Periodic pulls run only for a logged-in user; a requested pull always runs. */
	private static void schedulePull(long delay) {
		handler().removeCallbacks(sPullTask);
		if (TextUtils.isEmpty(MRadar.Login.UID)) {
			return;
		}
		handler().postDelayed(sPullTask, delay);
	}

	private static void startPull(Context context) {
		context.startService(new Intent(context, MsgService.class).setAction(MsgService.ACTION));
	}
}

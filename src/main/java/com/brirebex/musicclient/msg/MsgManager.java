package com.brirebex.musicclient.msg;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** Keeps count of the app's visible screens and the observers of new messages. */
public class MsgManager {

	private static int sVisibleActivities = 0;
	private static final List<MsgObserver> sObservers = new ArrayList<MsgObserver>();

	public static void entryActivity(Context context) {
		sVisibleActivities++;
	}

	public static void exitActivity() {
		if (sVisibleActivities > 0) {
			sVisibleActivities--;
		}
	}

	public static void registerObserver(MsgObserver observer) {
		if (!sObservers.contains(observer)) {
			sObservers.add(observer);
		}
	}

	public static void unregisterObserver(MsgObserver observer) {
		sObservers.remove(observer);
	}
}

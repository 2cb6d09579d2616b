/*
 * Pairs an int key with a PlayerEngineListener and gives static lookup and removal by key over the
 * shared ActivityBase.mListeners list, each done as a linear scan.
 */
package com.brirebex.musicclient.api;

import com.brirebex.musicclient.googleplay.ActivityBase;
import com.brirebex.musicclient.player.PlayerEngineListener;

public class Listener {

	public int key;
	public PlayerEngineListener listener;

	public static boolean containsKey(int key) {
		for (int i = 0; i < ActivityBase.mListeners.size(); i++) {
			if (ActivityBase.mListeners.get(i).key == key)
				return true;
		}
		return false;
	}

	public static void remove(int key) {
		int index = -1;
		// Keeps the last match, so when keys repeat only the final one is removed.
		for (int i = 0; i < ActivityBase.mListeners.size(); i++) {
			if (ActivityBase.mListeners.get(i).key == key)
				index = i;
		}
		if (index != -1)
			ActivityBase.mListeners.remove(index);

	}
}

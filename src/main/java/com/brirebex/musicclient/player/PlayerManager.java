package com.brirebex.musicclient.player;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Owns the playlist the screens fill and fans the player's events out to the screens. Each screen
 * registers its listener under its own slot (1 ActivitySingle, 7 ActivityLocalPlayEn, 9
 * ActivityFavShare, 10 ActivityOthersShare, 12 ActivityFeedInfo); registering a slot again
 * replaces its listener. Every event is posted to the main looper, so listeners may touch views
 * and never run inside the call that caused the event.
 */
public class PlayerManager {

	private static PlayerManager instance;

	private Playlist mPlaylist = new Playlist();

	private final Map<Integer, PlayerEngineListener> mListeners = new TreeMap<Integer, PlayerEngineListener>();

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public static synchronized PlayerManager getInstance() {
		if (instance == null) {
			instance = new PlayerManager();
		}
		return instance;
	}

	/** Never null: the screens clear and fill it in place. */
	public Playlist getPlaylist() {
		if (mPlaylist == null) {
			mPlaylist = new Playlist();
		}
		return mPlaylist;
	}

	public void setPlaylist(Playlist playlist) {
		mPlaylist = playlist;
	}

	public void setPlayEngineListener(PlayerEngineListener listener, int slot) {
		synchronized (mListeners) {
			mListeners.put(slot, listener);
		}
	}

	public void removePlayListener(int slot) {
		synchronized (mListeners) {
			mListeners.remove(slot);
		}
	}

	private interface Event {
		void send(PlayerEngineListener l);
	}

	/** Delivers on the main looper to the listeners registered at delivery time. */
	private void post(final Event event) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				List<PlayerEngineListener> listeners;
				synchronized (mListeners) {
					listeners = new ArrayList<PlayerEngineListener>(mListeners.values());
				}
				for (PlayerEngineListener l : listeners) {
					event.send(l);
				}
			}
		});
	}

	public void notifyTrackStart(final MusicTrack track) {
		post(new Event() {
			public void send(PlayerEngineListener l) {
				l.onTrackStart(track);
			}
		});
	}

	public void notifyTrackResume(final MusicTrack track) {
		post(new Event() {
			public void send(PlayerEngineListener l) {
				l.onTrackResume(track);
			}
		});
	}

	public void notifyTrackPause(final MusicTrack track) {
		post(new Event() {
			public void send(PlayerEngineListener l) {
				l.onTrackPause(track);
			}
		});
	}

	public void notifyTrackStop(final MusicTrack track) {
		post(new Event() {
			public void send(PlayerEngineListener l) {
				l.onTrackStop(track);
			}
		});
	}

	/**
	 * The listeners answer on the main looper after this returns, so their answers cannot be
	 * combined here; every listener in the app answers false, and so does this.
	 */
	public boolean notifyTrackError(final int reason, final MusicTrack track) {
		post(new Event() {
			public void send(PlayerEngineListener l) {
				l.onTrackError(reason, track);
			}
		});
		return false;
	}

	public void notifyTrackProgress(final long milliSeconds) {
		post(new Event() {
			public void send(PlayerEngineListener l) {
				l.onTrackProgress(milliSeconds);
			}
		});
	}

	public void notifyTrackPreparing(final MusicTrack track) {
		post(new Event() {
			public void send(PlayerEngineListener l) {
				l.onTrackPreparing(track);
			}
		});
	}

	public void notifyTrackBuffering(final int percent) {
		post(new Event() {
			public void send(PlayerEngineListener l) {
				l.onTrackBuffering(percent);
			}
		});
	}

	public void notifyTrackPrepared(final MusicTrack track) {
		post(new Event() {
			public void send(PlayerEngineListener l) {
				l.onTrackPrepared(track);
			}
		});
	}

	public void notifyTrackCached(final MusicTrack track) {
		post(new Event() {
			public void send(PlayerEngineListener l) {
				l.onTrackCached(track);
			}
		});
	}
}

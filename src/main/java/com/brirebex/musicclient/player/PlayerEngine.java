package com.brirebex.musicclient.player;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUrl;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Plays the selected track of a Playlist on Android's MediaPlayer and reports what happens to one
 * PlayerEngineListener (PlayerService's, which hands the events on to PlayerManager). A local track
 * plays its musicPath; an online one plays the stream whose URL getmp3Link.php gives for its md5.
 * Call it on the main thread: the MediaPlayer and the link request answer there.
 */
public class PlayerEngine {
	private static final String TAG = "PlayerEngine";

	/** Repeat modes: after a track ends, the next of the list (wrapping), a random one, the same one. */
	public static final int REPEAT_LIST = 0;
	public static final int REPEAT_RANDOM = 1;
	public static final int REPEAT_ONE = 2;

	/** Error codes for onTrackError: 0 network, 6 no such song, 1 anything else. */
	public static final int ERROR_NETWORK = 0;
	public static final int ERROR_UNKNOWN = 1;
	public static final int ERROR_NO_SONG = 6;

	private static final int PROGRESS_INTERVAL = 1000;

	private static PlayerEngine instance;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private PlayerEngineListener mListener;
	private Playlist mPlaylist;
	private int mRepeatMode = REPEAT_LIST;

	private MediaPlayer mPlayer;
	/** The track being opened or played; null when stopped. */
	private MusicTrack mTrack;
	private boolean mPrepared;
	/** Whether onTrackStart has been sent for mTrack; later starts are resumes. */
	private boolean mStarted;
	/** Whether the track starts when prepared; a pause while opening clears it. */
	private boolean mPlayWhenPrepared;
	/** Where the track starts, in ms, once prepared. */
	private int mStartPosition;
	/** Counts openings, so that a late answer for an older one is dropped. */
	private int mOpenId;
	private boolean mCached;

	private final Runnable mProgressTask = new Runnable() {
		@Override
		public void run() {
			if (mPlayer != null && mPrepared && mPlayer.isPlaying()) {
				if (mListener != null) {
					mListener.onTrackProgress(mPlayer.getCurrentPosition());
				}
				mHandler.postDelayed(this, PROGRESS_INTERVAL);
			}
		}
	};

	public static synchronized PlayerEngine getInstance() {
		if (instance == null) {
			instance = new PlayerEngine();
		}
		return instance;
	}

	public void setPlayerEngineListener(PlayerEngineListener listener) {
		mListener = listener;
	}

	/** Null until a playlist is handed over. */
	public Playlist getPlaylist() {
		return mPlaylist;
	}

	public void setPlaylist(Playlist playlist) {
		mPlaylist = playlist;
	}

	public boolean select(int position) {
		return mPlaylist != null && mPlaylist.select(position);
	}

	public int getRepeatMode() {
		return mRepeatMode;
	}

	public void setRepeatMode(int mode) {
		mRepeatMode = mode;
	}

	/**
	 * Plays the selected track (the first one when none is selected). The track already open is
	 * resumed unless forceReplay, which opens it again from the start.
	 */
	public void play(boolean forceReplay) {
		MusicTrack track = selectedTrack();
		if (track == null) {
			return;
		}
		if (!forceReplay && track == mTrack) {
			if (mPrepared) {
				if (!mPlayer.isPlaying()) {
					startPlayer();
				}
			} else {
				mPlayWhenPrepared = true;
			}
			return;
		}
		open(track, 0);
	}

	/** Plays the selected track from ms; on the track already open this seeks (and resumes). */
	public void playFromPosition(int ms) {
		MusicTrack track = selectedTrack();
		if (track == null) {
			return;
		}
		if (track == mTrack) {
			if (mPrepared) {
				mPlayer.seekTo(ms);
				if (!mPlayer.isPlaying()) {
					startPlayer();
				}
			} else {
				mStartPosition = ms;
				mPlayWhenPrepared = true;
			}
			return;
		}
		open(track, ms);
	}

	public void pause() {
		if (mTrack == null) {
			return;
		}
		if (mPrepared) {
			if (mPlayer.isPlaying()) {
				mPlayer.pause();
				mHandler.removeCallbacks(mProgressTask);
				if (mListener != null) {
					mListener.onTrackPause(mTrack);
				}
			}
		} else if (mPlayWhenPrepared) {
			mPlayWhenPrepared = false;
			if (mListener != null) {
				mListener.onTrackPause(mTrack);
			}
		}
	}

	/** Stops and closes the open track; onTrackStop only when one was open. */
	public void stop() {
		mOpenId++;
		MusicTrack track = mTrack;
		release();
		if (track != null && mListener != null) {
			mListener.onTrackStop(track);
		}
	}

	/** Forgets the playlist (PlayerService calls it after stop when it ends). */
	public void clear() {
		release();
		mPlaylist = null;
	}

	/** Playing, or opening a track that will start when prepared. */
	public boolean isPlaying() {
		if (mTrack == null) {
			return false;
		}
		if (!mPrepared) {
			return mPlayWhenPrepared;
		}
		return mPlayer.isPlaying();
	}

	public long getPosition() {
		if (mTrack == null) {
			return 0;
		}
		return mPrepared ? mPlayer.getCurrentPosition() : mStartPosition;
	}

	public long getDuration() {
		return mPrepared ? mPlayer.getDuration() : 0;
	}

	public void seekTo(long ms) {
		if (mPrepared) {
			mPlayer.seekTo((int) ms);
		} else if (mTrack != null) {
			mStartPosition = (int) ms;
		}
	}

	/**
	 * The next track: a random one in random mode, else the next of the list (wrapping). byUser
	 * false is the end of a track, which in repeat-one mode plays the same track again.
	 */
	public void next(boolean byUser) {
		if (mPlaylist == null || mPlaylist.isEmpty()) {
			return;
		}
		if (mRepeatMode == REPEAT_RANDOM) {
			mPlaylist.random();
		} else if (mRepeatMode != REPEAT_ONE || byUser) {
			mPlaylist.next();
		}
		play(true);
	}

	/** The previous track; see next. */
	public void prev(boolean byUser) {
		if (mPlaylist == null || mPlaylist.isEmpty()) {
			return;
		}
		if (mRepeatMode == REPEAT_RANDOM) {
			mPlaylist.random();
		} else if (mRepeatMode != REPEAT_ONE || byUser) {
			mPlaylist.prev();
		}
		play(true);
	}

	private MusicTrack selectedTrack() {
		if (mPlaylist == null || mPlaylist.isEmpty()) {
			return null;
		}
		if (mPlaylist.getSelectedIndex() < 0) {
			mPlaylist.select(0);
		}
		return mPlaylist.getSelectedTrack();
	}

	private void open(final MusicTrack track, int startMs) {
		if (mTrack != null) {
			stop();
		}
		final int id = ++mOpenId;
		mTrack = track;
		mPrepared = false;
		mStarted = false;
		mCached = false;
		mPlayWhenPrepared = true;
		mStartPosition = startMs;
		if (mListener != null) {
			mListener.onTrackPreparing(track);
		}
		if (!TextUtils.isEmpty(track.getMusicPath())) {
			openSource(track.getMusicPath(), ERROR_NO_SONG);
			return;
		}
		RequestParams params = new RequestParams();
		params.add("md5", track.getMusicID());
		params.add("version", "1.0");
		MRadarRestClient.get(MRadarUrl.MP3_LINK, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (id != mOpenId) {
					return;
				}
				String url = response.optString("url", "");
				if (response.optInt("code", 0) == 0 || url.length() == 0) {
					error(ERROR_NO_SONG);
				} else {
					openSource(MRadarRestClient.mapUrl(url), ERROR_NETWORK);
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				// not the link object: no link for this song
				if (id == mOpenId) {
					error(ERROR_NO_SONG);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				if (id == mOpenId) {
					error(ERROR_NETWORK);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				if (id == mOpenId) {
					error(ERROR_NETWORK);
				}
			}
		});
	}

	/** Prepares a MediaPlayer on source; a source that cannot be opened reports failCode. */
	private void openSource(String source, int failCode) {
		final MediaPlayer mp = new MediaPlayer();
		mPlayer = mp;
		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer player) {
				if (player != mPlayer) {
					return;
				}
				mPrepared = true;
				if (mListener != null) {
					mListener.onTrackPrepared(mTrack);
				}
				if (mStartPosition > 0) {
					player.seekTo(mStartPosition);
				}
				if (mPlayWhenPrepared) {
					startPlayer();
				}
			}
		});
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				if (player != mPlayer) {
					return;
				}
				mHandler.removeCallbacks(mProgressTask);
				next(false);
			}
		});
		mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer player, int what, int extra) {
				if (player == mPlayer) {
					Logger.e(TAG, "error " + what + "/" + extra);
					boolean network = extra == MediaPlayer.MEDIA_ERROR_IO || extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT;
					error(network ? ERROR_NETWORK : ERROR_UNKNOWN);
				}
				return true;
			}
		});
		mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer player, int percent) {
				if (player != mPlayer || mListener == null) {
					return;
				}
				mListener.onTrackBuffering(percent);
				if (percent >= 100 && !mCached) {
					mCached = true;
					mListener.onTrackCached(mTrack);
				}
			}
		});
		try {
			mp.setDataSource(source);
			mp.prepareAsync();
		} catch (Exception e) {
			Logger.e(TAG, "cannot open " + source + ": " + e);
			error(failCode);
		}
	}

	private void startPlayer() {
		mPlayer.start();
		mPlayWhenPrepared = true;
		if (mListener != null) {
			if (mStarted) {
				mListener.onTrackResume(mTrack);
			} else {
				mListener.onTrackStart(mTrack);
			}
		}
		mStarted = true;
		mHandler.removeCallbacks(mProgressTask);
		mHandler.postDelayed(mProgressTask, PROGRESS_INTERVAL);
	}

	private void error(int code) {
		MusicTrack track = mTrack;
		mOpenId++;
		release();
		if (mListener != null) {
			mListener.onTrackError(code, track);
		}
	}

	private void release() {
		mHandler.removeCallbacks(mProgressTask);
		if (mPlayer != null) {
			MediaPlayer mp = mPlayer;
			mPlayer = null;
			if (mPrepared) {
				mp.stop();
			}
			mp.release();
		}
		mTrack = null;
		mPrepared = false;
		mStarted = false;
		mPlayWhenPrepared = false;
		mStartPosition = 0;
	}
}

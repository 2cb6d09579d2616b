package com.brirebex.musicclient.audiotrack;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import com.brirebex.musicclient.nativemethod.SpeexWrapper;
import com.brirebex.musicclient.util.MRadarRestClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays help-request clips (Speex, as SpeexWrapper encodes them) one at a time. play(url) fetches
 * the clip on a thread (onThreadStart, then onThreadComplete or onThreadError), decodes it to
 * 8 kHz 16-bit mono PCM and plays it (onPlayerStart, onPlayerProgress with the PCM bytes played,
 * onPlayerComplete or onPlayerError). Every callback reaches the listeners on the main thread;
 * a stopped or replaced play reports nothing more.
 */
public class SpeexPlayerManager {

	public interface SpeexPlayerListener {
		void onThreadStart();

		void onThreadComplete();

		void onThreadError(String e);

		void onPlayerStart();

		void onPlayerError(String e);

		void onPlayerProgress(int progress);

		void onPlayerComplete();
	}

	private static SpeexPlayerManager mInstance;

	private final Map<String, SpeexPlayerListener> mListeners = new LinkedHashMap<String, SpeexPlayerListener>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private String mCurrentUrl = "";
	private volatile boolean mPlaying;
	/** Counts the plays; a thread whose play is no longer the current one stops and stays silent. */
	private volatile int mSession;

	public static synchronized SpeexPlayerManager getInstance() {
		if (mInstance == null) {
			mInstance = new SpeexPlayerManager();
		}
		return mInstance;
	}

	public void addListener(String tag, SpeexPlayerListener listener) {
		synchronized (mListeners) {
			mListeners.put(tag, listener);
		}
	}

	public void removeListener(String tag) {
		synchronized (mListeners) {
			mListeners.remove(tag);
		}
	}

	/** The url of the last play, "" before any. */
	public String getCurrentUrl() {
		return mCurrentUrl;
	}

	/** True while a clip is loading or playing. */
	public boolean isPlaying() {
		return mPlaying;
	}

	public synchronized void play(final String url) {
		mCurrentUrl = url == null ? "" : url;
		mPlaying = true;
		final int session = ++mSession;
		new Thread(new Runnable() {
			@Override
			public void run() {
				playClip(url, session);
			}
		}, "SpeexPlayer").start();
	}

	public synchronized void stop() {
		mSession++;
		mPlaying = false;
	}

	private void playClip(String url, int session) {
		post(session, 0, null);
		byte[] data;
		try {
			data = fetch(url);
		} catch (Exception e) {
			end(session, 2, String.valueOf(e));
			return;
		}
		post(session, 1, null);
		byte[] pcm = null;
		SpeexWrapper speex = new SpeexWrapper();
		try {
			speex.decodeInit(0);
			pcm = speex.decode(data);
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			speex.release();
		}
		if (pcm == null || pcm.length == 0) {
			end(session, 4, "no audio");
			return;
		}
		AudioTrack track = null;
		try {
			int size = Math.max(AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT), 1024);
			track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
			track.play();
			post(session, 3, null);
			int offset = 0;
			while (offset < pcm.length && session == mSession) {
				int n = Math.min(size, pcm.length - offset);
				if (track.write(pcm, offset, n) < 0) {
					break;
				}
				offset += n;
				post(session, 5, offset);
			}
			track.stop();
		} catch (Exception e) {
			end(session, 4, String.valueOf(e));
			return;
		} finally {
			if (track != null) {
				track.release();
			}
		}
		end(session, 6, null);
	}

	private byte[] fetch(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(MRadarRestClient.mapUrl(url)).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		try {
			if (conn.getResponseCode() != 200) {
				throw new Exception("HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		} finally {
			conn.disconnect();
		}
	}

	/** Reports the last event of a play and marks it over. */
	private void end(final int session, int what, String msg) {
		synchronized (this) {
			if (session == mSession) {
				mPlaying = false;
			}
		}
		post(session, what, msg);
	}

	/** 0 thread start, 1 thread complete, 2 thread error, 3 player start, 4 player error, 5 progress, 6 complete. */
	private void post(final int session, final int what, final Object arg) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (session != mSession) {
					return;
				}
				List<SpeexPlayerListener> list;
				synchronized (mListeners) {
					list = new ArrayList<SpeexPlayerListener>(mListeners.values());
				}
				for (SpeexPlayerListener l : list) {
					switch (what) {
					case 0:
						l.onThreadStart();
						break;
					case 1:
						l.onThreadComplete();
						break;
					case 2:
						l.onThreadError((String) arg);
						break;
					case 3:
						l.onPlayerStart();
						break;
					case 4:
						l.onPlayerError((String) arg);
						break;
					case 5:
						l.onPlayerProgress((Integer) arg);
						break;
					default:
						l.onPlayerComplete();
						break;
					}
				}
			}
		});
	}
}

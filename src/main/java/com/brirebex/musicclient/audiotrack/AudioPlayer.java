package com.brirebex.musicclient.audiotrack;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

/**
 * Plays an in-memory PCM buffer through an AudioTrack on its own thread and reports to the
 * handler: 64 when playback starts, 32 with the bytes played so far (Integer obj) as it goes, 48
 * when it ends, is stopped or fails.
 */
public class AudioPlayer {

	public static final int MSG_PROGRESS = 32;
	public static final int MSG_END = 48;
	public static final int MSG_START = 64;

	/** No data or no AudioTrack yet. */
	public static final int STATE_UNINIT = 0;
	/** Prepared, not playing. */
	public static final int STATE_READY = 1;
	/** Playing. */
	public static final int STATE_PLAYING = 2;

	private Handler mHandler;
	private AudioParam mAudioParam;
	private byte[] mData;
	private AudioTrack mAudioTrack;
	private int mBufferSize;
	private volatile int mStatus = STATE_UNINIT;
	private Thread mThread;

	public AudioPlayer(Handler handler, AudioParam audioParam) {
		mHandler = handler;
		mAudioParam = audioParam;
	}

	public void setDataSource(byte[] data) {
		mData = data;
	}

	/** Creates the AudioTrack; false without data. */
	public boolean prepare() {
		if (mData == null || mAudioParam == null) {
			return false;
		}
		if (mAudioTrack == null) {
			int channel = mAudioParam.mChannel == AudioFormat.CHANNEL_CONFIGURATION_MONO
					|| mAudioParam.mChannel == AudioFormat.CHANNEL_OUT_MONO ? AudioFormat.CHANNEL_OUT_MONO
					: AudioFormat.CHANNEL_OUT_STEREO;
			mBufferSize = Math.max(AudioTrack.getMinBufferSize(mAudioParam.mFrequency, channel, mAudioParam.mSampBit), 1024);
			mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mAudioParam.mFrequency, channel,
					mAudioParam.mSampBit, mBufferSize, AudioTrack.MODE_STREAM);
		}
		mStatus = STATE_READY;
		return true;
	}

	/** Plays the buffer from its start. */
	public synchronized void play() {
		if (mStatus == STATE_UNINIT && !prepare()) {
			send(MSG_END, null);
			return;
		}
		if (mStatus == STATE_PLAYING) {
			return;
		}
		mStatus = STATE_PLAYING;
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				playData();
			}
		}, "AudioPlayer");
		mThread.start();
	}

	private void playData() {
		try {
			mAudioTrack.play();
			send(MSG_START, null);
			int offset = 0;
			while (mStatus == STATE_PLAYING && offset < mData.length) {
				int n = Math.min(mBufferSize, mData.length - offset);
				int w = mAudioTrack.write(mData, offset, n);
				if (w < 0) {
					break;
				}
				offset += n;
				send(MSG_PROGRESS, offset);
			}
			mAudioTrack.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mStatus == STATE_PLAYING) {
			mStatus = STATE_READY;
		}
		send(MSG_END, null);
	}

	private void send(int what, Object obj) {
		if (mHandler != null) {
			mHandler.obtainMessage(what, obj).sendToTarget();
		}
	}

	public void stop() {
		if (mStatus == STATE_PLAYING) {
			mStatus = STATE_READY;
		}
	}

	public void release() {
		stop();
		if (mThread != null) {
			try {
				mThread.join(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (mAudioTrack != null) {
			mAudioTrack.release();
			mAudioTrack = null;
		}
		mStatus = STATE_UNINIT;
	}

	/** 0 not prepared, 1 ready, 2 playing. */
	public int getStatus() {
		return mStatus;
	}
}

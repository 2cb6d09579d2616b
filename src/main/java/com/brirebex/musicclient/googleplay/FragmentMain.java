/*
 * Runs the radar tab: a tap starts a worker thread that records up to 10 s of 8 kHz mono PCM into
 * the app's shared stream. The thread sends the recording for recognition when canSend allows,
 * then posts the result back to onRecorded on the main thread. onRecorded resets the animations
 * through endRecord and stores the result through save or as an unidentified recording. It then
 * opens the matching screen, or, in auto mode, starts the next recording. The volatile flags
 * mRecording and mCancel are shared between the UI and the worker; setting mCancel is how the UI
 * stops a recording early.
 */
package com.brirebex.musicclient.googleplay;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirebex.musicclient.image.display.ThreadListener;
import com.brirebex.musicclient.orm.history.HistoryHelper;
import com.brirebex.musicclient.orm.history.OrmHistory;
import com.brirebex.musicclient.orm.history.OrmUnidentify;
import com.brirebex.musicclient.record.DoresoJSON;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.thread.MainStartThread;
import com.brirebex.musicclient.thread.RecognizeThread;
import com.brirebex.musicclient.thread.RoteThread;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.util.NetUtil;
import com.brirebex.musicclient.util.Pcm2Amr;
import com.brirebex.musicclient.widget.MainHoriScrollView;
import com.brirebex.musicclient.widget.ROSView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The MAIN tab: the radar. A tap on it records 10 s from the microphone into
 * AppMRadar.getStream() and asks the recognition service: one song opens ActivitySingle, several
 * open ActivityFuzzy, none opens ActivityNoResult; each result is saved in the history. Without a
 * network the recording is kept as unidentified for RecognizerService. Auto mode (mState 4) keeps
 * recording and saves every result to the auto history, opening nothing.
 */
public class FragmentMain extends FragmentBase implements ActivityMain.OnMainListener, View.OnClickListener {

	public static final int STATE_IDLE = 0;
	public static final int STATE_RECORD = 1;
	/**
	 * STATE_AUTO outlives single recordings: endRecord resets only STATE_RECORD to idle, and auto
	 * mode stays on until the auto button, BACK or onDestroy clears it.
	 */
	public static final int STATE_AUTO = 4;
	/** 4 while auto mode listens: PlayerService refuses to play meanwhile. */
	public static int mState = STATE_IDLE;

	private static final int RATE = 8000;
	/**
	 * Ten seconds of 16-bit samples at RATE: 10 × 2 × 8000 = 160000 bytes.
	 */
	private static final int RECORD_BYTES = 10 * 2 * RATE;
	private static final int REQUEST_NORESULT = 1;
	/** The EventAction type of a song opened from a recognition. */
	private static final int EVENT_RECORD = 2;

	private final Handler mHandler = new Handler();
	private RoteThread mRoteThread;
	private MainStartThread mStartThread;
	private final List<View> mBubbles = new ArrayList<View>();
	private TextView mTvStatus, mTvAuto;
	private volatile boolean mRecording;
	private volatile boolean mCancel;
	private long mStartTime;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_main, container, false);
		mTvStatus = (TextView) view.findViewById(R.id.tv_status);
		mTvAuto = (TextView) view.findViewById(R.id.tv_auto);
		view.findViewById(R.id.iv_record).setOnClickListener(this);
		mTvAuto.setOnClickListener(this);
		view.findViewById(R.id.tv_history).setOnClickListener(this);
		view.findViewById(R.id.tv_search).setOnClickListener(this);

		FrameLayout bubbles = (FrameLayout) view.findViewById(R.id.frame_bubbles);
		int size = MRadar.Record.WIDTH / 12;
		// Nineteen bubbles. Since 7 and 19 share no factor, (i*7)%19 gives each bubble a different
		// one of 19 horizontal slots across the middle 80% of the width, and (i*5)%9 spreads them
		// over rows 1 to 9. For i = 3 that is slot 2, about 18% from the right, in row 7.
		for (int i = 0; i < 19; i++) {
			ImageView v = new ImageView(mActivity);
			v.setImageResource(R.drawable.fav_ok);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
			lp.rightMargin = (int) (MRadar.Record.WIDTH * (0.1 + 0.8 * ((i * 7) % 19) / 19.0));
			lp.topMargin = size * (1 + (i * 5) % 9);
			lp.gravity = android.view.Gravity.RIGHT | android.view.Gravity.TOP;
			bubbles.addView(v, lp);
			mBubbles.add(v);
		}
		mStartThread = new MainStartThread(mActivity, mBubbles);
		mStartThread.setListener(new ThreadListener() {
			@Override
			public void threadStart() {
			}

			@Override
			public void onComplete(String result) {
				mStartThread.startAnimScale(mBubbles);
			}

			@Override
			public void onError(String error) {
			}
		});
		mStartThread.startAnim();

		mRoteThread = new RoteThread(mActivity, (ROSView) view.findViewById(R.id.rosview),
				(MainHoriScrollView) view.findViewById(R.id.scroll_map));
		mRoteThread.start();
		return view;
	}

	@Override
	public void initFragment() {
		super.initFragment();
		setTitle(R.string.app_name);
	}

	@Override
	protected void onShow() {
		ActivityMain main = (ActivityMain) mActivity;
		main.setListener(this);
		main.fragmentResume();
		main.addGuideView(2);
		main.widgetRecord();
		mRoteThread.setPause(false);
	}

	@Override
	protected void onHidden() {
		mRoteThread.setPause(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mCancel = true;
		mState = STATE_IDLE;
		mRoteThread.stop(true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_record:
			// A tap during a manual recording cancels it; in auto mode the radar tap does nothing,
			// since only the auto button or BACK leaves that mode.
			if (mRecording && mState != STATE_AUTO) {
				mCancel = true;
			} else if (mState != STATE_AUTO) {
				startRecord();
			}
			break;
		case R.id.tv_auto:
			if (mState == STATE_AUTO) {
				mState = STATE_IDLE;
				mCancel = true;
				mTvAuto.setSelected(false);
			} else if (!mRecording) {
				mState = STATE_AUTO;
				mTvAuto.setSelected(true);
				startRecord();
			}
			break;
		case R.id.tv_history:
			ActivityHistory.toHistory(mActivity, mState == STATE_AUTO, false);
			break;
		case R.id.tv_search:
			ActivityTextSearch.toActivity(mActivity);
			break;
		}
	}

	/** Records RECORD_BYTES of PCM on a worker thread, then recognises it. */
	private void startRecord() {
		// mCancel is cleared here so that a cancel from the previous round does not stop this one.
		mRecording = true;
		mCancel = false;
		mStartTime = System.currentTimeMillis();
		if (mState != STATE_AUTO) {
			mState = STATE_RECORD;
		}
		mTvStatus.setText(R.string.loading);
		mRoteThread.setRecord(true);
		mRoteThread.setSpeed(4);
		mStartThread.startAnimTran(false);
		((ActivityMain) mActivity).radioStartAnim(AnimationUtils.loadAnimation(mActivity, R.anim.move_down_out), true);
		final ByteArrayOutputStream stream = AppMRadar.getInstance().getStream();
		// The shared stream is emptied first, because its size is what ends the loop below.
		stream.reset();
		new Thread() {
			@Override
			public void run() {
				int min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
				AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 3200));
				byte[] buf = new byte[3200];
				record.startRecording();
				while (!mCancel && stream.size() < RECORD_BYTES) {
					int n = record.read(buf, 0, buf.length);
					// A zero or negative count (a read error) ends the recording with whatever was
					// captured so far.
					if (n <= 0) {
						break;
					}
					stream.write(buf, 0, n);
				}
				record.stop();
				record.release();
				final byte[] pcm = stream.toByteArray();
				// No request is sent for a cancelled recording or when canSend refuses; json then
				// stays null.
				final String json = mCancel || !canSend() ? null : RecognizeThread.recognize(mActivity, pcm);
				// onRecorded touches views, so it is posted to the main thread through the
				// Handler.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						onRecorded(pcm, json);
					}
				});
			}
		}.start();
	}

	/** The network may be used: any network, or only Wi-Fi when searching on mobile data is off. */
	private boolean canSend() {
		if (!NetUtil.isNetworkEnable(mActivity)) {
			return false;
		}
		NetworkInfo info = ((ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		// With searching on mobile data turned off, only a Wi-Fi connection counts.
		return MRadar.MOREKEY.IS_SERACH_3G || info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private void endRecord() {
		mRecording = false;
		if (mState == STATE_RECORD) {
			mState = STATE_IDLE;
		}
		mTvStatus.setText("");
		mRoteThread.setRecord(false);
		mRoteThread.setSpeed(1);
		for (View v : mBubbles) {
			v.setVisibility(View.VISIBLE);
		}
		mStartThread.startAnimTran(true);
		((ActivityMain) mActivity).radioStartAnim(AnimationUtils.loadAnimation(mActivity, R.anim.move_down_in), false);
	}

	private void onRecorded(byte[] pcm, String json) {
		// Both values are read before endRecord changes the state, so the decisions below see the
		// round as it ended.
		boolean cancelled = mCancel;
		boolean auto = mState == STATE_AUTO;
		endRecord();
		// A cancelled or detached round stores nothing and starts no next round; this is how
		// switching auto mode off ends the loop.
		if (!isAdded() || cancelled) {
			return;
		}
		HistoryHelper helper = HistoryHelper.getHelper(mActivity);
		// A null json (canSend refused, or recognize returned null) keeps the PCM as an
		// unidentified record.
		if (json == null) {
			OrmUnidentify unidentify = new OrmUnidentify();
			unidentify.set_id(System.currentTimeMillis());
			unidentify.setData(pcm);
			helper.saveOutlineHistory(unidentify);
			if (!auto) {
				ActivityNoResult1.toNoResult(mActivity, MRadarUtil.getString(mActivity, R.string.noresult_msg_nonet));
			}
		} else {
			DoresoMusicTrack[] tracks = DoresoJSON.GetJSONString(json);
			// An empty answer means no match: a manual round opens ActivityNoResult, whose
			// try-again answer records again through onActivityResult.
			if (tracks.length == 0) {
				if (!auto) {
					startActivityForResult(new Intent(mActivity, ActivityNoResult.class), REQUEST_NORESULT);
				}
			} else {
				if (MRadar.MOREKEY.IS_VIBRATOR) {
					MRadarUtil.vibrate(mActivity);
				}
				long id = save(helper, tracks, json, pcm, auto);
				// A single match goes straight to ActivitySingle with the recording's start time;
				// several matches open ActivityFuzzy with the id of the history entry just saved.
				if (!auto && tracks.length == 1) {
					ActivitySingle.toActivitySingle(mActivity, tracks[0], true, EVENT_RECORD, mStartTime);
				} else if (!auto) {
					ActivityFuzzy.toActivityFuzzy(mActivity, tracks, false, id);
				}
			}
		}
		// Auto mode loops: each finished round starts the next one unless auto mode was switched
		// off meanwhile.
		if (auto && mState == STATE_AUTO) {
			startRecord();
		}
	}

	/** Saves a result in the history (or the auto history); a hum's recording is kept for replay. */
	private long save(HistoryHelper helper, DoresoMusicTrack[] tracks, String json, byte[] pcm, boolean auto) {
		// The current time serves both as the history id and as the key of the saved hum file.
		long id = System.currentTimeMillis();
		StringBuilder desc = new StringBuilder();
		for (DoresoMusicTrack t : tracks) {
			desc.append(t.getName()).append("\n");
		}
		OrmHistory history = new OrmHistory();
		history.set_id(id);
		history.setData(json.getBytes());
		history.setDate(MRadarUtil.Time.getCurrentTime());
		// One match stores its name and md5; several matches store all names, each followed by a
		// newline, and no md5.
		history.setDesc(tracks.length == 1 ? tracks[0].getName() : desc.toString());
		// Whole seconds of audio: a full 160000-byte recording gives 160000 / 16000 = 10, and a
		// 48000-byte one cut short gives 3.
		history.setDuration(pcm.length / (2 * RATE));
		history.setMark(0);
		history.setMd5(tracks.length == 1 ? tracks[0].getMd5() : null);
		history.setSuccess(1);
		// Type 1 is a single match and 0 is several; auto mode uses its own two types. Only a
		// result with several matches keeps its PCM on disk, under the hum path for this id.
		if (tracks.length == 1) {
			history.setType(auto ? OrmHistory.TYPE_AUTO_SINGLE : 1);
		} else {
			history.setType(auto ? OrmHistory.TYPE_AUTO_FUZZY : 0);
			MRadarUtil.saveFile(Pcm2Amr.getHumPath(id), pcm);
		}
		helper.save(history);
		return id;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_NORESULT && resultCode == ActivityNoResult.NORESUL_AGAIN) {
			startRecord();
		}
	}

	@Override
	public boolean isRecord() {
		return mRecording;
	}

	@Override
	public void widgetRecord() {
		// Starts a recording only when neither a manual round nor an auto round is running.
		if (!mRecording && mState != STATE_AUTO) {
			startRecord();
		}
	}

	/** BACK cancels a recording or auto mode; otherwise ActivityMain handles it. */
	@Override
	public boolean onBackListener() {
		// Clears both the recording and auto mode: the worker sees mCancel and stops reading, and
		// onRecorded then discards the round.
		if (mRecording || mState == STATE_AUTO) {
			mCancel = true;
			mState = STATE_IDLE;
			mTvAuto.setSelected(false);
			return true;
		}
		return false;
	}

	@Override
	public void refreshAgain() {
		mStartThread.startAnim();
	}

	@Override
	public void guide(String type) {
		((ActivityMain) mActivity).removeGuideView(type);
	}
}

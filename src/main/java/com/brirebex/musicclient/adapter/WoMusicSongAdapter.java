package com.brirebex.musicclient.adapter;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brirebex.musicclient.api.WoMusic;
import com.brirebex.musicclient.googleplay.R;
import com.brirebex.musicclient.googleplay.WoMusicGetSmsActivity;
import com.brirebex.musicclient.thread.GetTask;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.woring.WoMusicUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The ring-back tones found (WoMusicActivity). Each row previews its tone (listen / stop) and orders
 * it. Ordering needs the service's token: without one the row asks for the SMS sign-in
 * (WoMusicGetSmsActivity), whose result comes back through onActivityResult with the row's position
 * and orders that row.
 */
public class WoMusicSongAdapter extends BaseAdapter {

	private final Activity mActivity;
	private final List<WoMusic> mList;
	private MediaPlayer mPlayer;
	/** The row whose tone is playing, or -1. */
	private int mPlaying = -1;

	public WoMusicSongAdapter(Activity activity, List<WoMusic> list) {
		mActivity = activity;
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mActivity).inflate(R.layout.item_womusic, parent, false);
		}
		WoMusic music = mList.get(position);
		((TextView) convertView.findViewById(R.id.tv_name)).setText(music.getSongName());
		((TextView) convertView.findViewById(R.id.tv_singer)).setText(music.getSingerName());
		((TextView) convertView.findViewById(R.id.tv_price)).setText(music.getPrice());
		TextView listen = (TextView) convertView.findViewById(R.id.btn_listen);
		listen.setText(position == mPlaying ? R.string.womusic_stop : R.string.womusic_listen);
		listen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listen(position);
			}
		});
		convertView.findViewById(R.id.btn_order).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				order(position);
			}
		});
		return convertView;
	}

	/** Plays the row's preview; on the row that is playing, stops it. */
	private void listen(int position) {
		boolean again = position == mPlaying;
		stop();
		if (!again) {
			try {
				mPlayer = new MediaPlayer();
				mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						stop();
					}
				});
				mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						mp.start();
					}
				});
				mPlayer.setDataSource(MRadarRestClient.mapUrl(mList.get(position).getListenUrl()));
				mPlayer.prepareAsync();
				mPlaying = position;
			} catch (Exception e) {
				e.printStackTrace();
				stop();
				MRadarUtil.show(mActivity, R.string.womusic_listen_fail);
			}
		}
		notifyDataSetChanged();
	}

	private void stop() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		mPlaying = -1;
	}

	/** Orders the row's tone with the kept token, or asks for the SMS sign-in first. */
	private void order(final int position) {
		if (TextUtils.isEmpty(WoMusicUtil.getToken(mActivity))) {
			WoMusicGetSmsActivity.toGetSmsStartActivityResult(mActivity, position);
			return;
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("accessToken", WoMusicUtil.getToken(mActivity));
		map.put("callNumber", WoMusicUtil.getCallNumber(mActivity));
		map.put("ringId", mList.get(position).getRingId());
		new GetTask("https://api.10155.com/v1/ring/order", map, new GetTask.ThreadListener() {
			@Override
			public void onThreadStart() {
			}

			@Override
			public void onFinish() {
			}

			@Override
			public void onError(String error) {
				MRadarUtil.show(mActivity, R.string.womusic_order_fail);
			}

			@Override
			public void onComplete(Object result) {
				String code = "";
				try {
					code = new JSONObject(result.toString()).optString("returnCode");
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (WoMusicUtil.RETURN_OK.equals(code)) {
					MRadarUtil.show(mActivity, R.string.womusic_order_success);
				} else if (WoMusicUtil.TOKEN_REFUSED.equals(code)) {
					// The token ran out: sign in again, then this row is ordered.
					WoMusicUtil.clearToken(mActivity);
					WoMusicGetSmsActivity.toGetSmsStartActivityResult(mActivity, position);
				} else {
					MRadarUtil.show(mActivity, R.string.womusic_order_fail);
				}
			}
		}).start();
	}

	/** The SMS sign-in's result: orders the row it was asked for. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WoMusicGetSmsActivity.REQUESTCODE && resultCode == WoMusicGetSmsActivity.RESULTCODE
				&& data != null) {
			int position = data.getIntExtra("position", -1);
			if (position >= 0 && position < mList.size()) {
				order(position);
			}
		}
	}

	/** Stops the preview (the screen closes). */
	public void clear() {
		stop();
	}
}

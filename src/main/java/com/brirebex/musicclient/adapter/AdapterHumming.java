/*
 * Binds HummingSong rows and owns one MediaPlayer for the hum being heard. Tapping a row's play
 * button calls play, which stops any earlier player, marks the song and prepares a new player
 * asynchronously; tapping the playing row calls stop instead. mPlaying decides which row shows the
 * pause icon, so each change to it is followed by a redraw. The screen must call release when it
 * closes.
 */
package com.brirebex.musicclient.adapter;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirebex.musicclient.api.HummingSong;
import com.brirebex.musicclient.googleplay.AppMRadar;
import com.brirebex.musicclient.googleplay.R;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;

import java.util.List;

/**
 * Rows of hums: the user's avatar and name, the song, the score and the length, and a play button
 * that plays the hum's recording (one at a time). release() stops and frees the player.
 */
public class AdapterHumming extends BaseAdapter {

	private static final String TAG = "AdapterHumming";

	protected final Context mContext;
	protected final List<HummingSong> mList;
	/**
	 * Holds only the newest player; the listeners compare against it to check that their callback
	 * still belongs to the current hum.
	 */
	private MediaPlayer mPlayer;
	/** The row being played, or null. */
	private HummingSong mPlaying;

	public AdapterHumming(Context context, List<HummingSong> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_humming, parent, false);
		}
		final HummingSong song = mList.get(position);
		ImageView icon = (ImageView) convertView.findViewById(R.id.iv_user);
		if (TextUtils.isEmpty(song.getPhotoUrl())) {
			icon.setImageResource(R.drawable.user_icon);
		} else {
			AppMRadar.getInstance().getFinalBitmap().display(icon, song.getPhotoUrl(), false);
		}
		((TextView) convertView.findViewById(R.id.tv_name)).setText(song.getNickname());
		((TextView) convertView.findViewById(R.id.tv_song)).setText(song.getTitle() + " - " + song.getArtist());
		((TextView) convertView.findViewById(R.id.tv_score)).setText(
				mContext.getString(R.string.humming_score, song.getScore()));
		((TextView) convertView.findViewById(R.id.tv_time)).setText(
				MRadarUtil.Time.secondsToString(song.getDuration() * 1000L) + "  "
						+ MRadarUtil.Time.getDateNew(song.getTime()));
		ImageView play = (ImageView) convertView.findViewById(R.id.iv_play);
		// Rows are matched by object identity, so a list refreshed with new HummingSong objects
		// shows no row as playing.
		play.setImageResource(song == mPlaying ? R.drawable.topic_pause : R.drawable.topic_play);
		play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (song == mPlaying) {
					stop();
				} else {
					play(song);
				}
			}
		});
		return convertView;
	}

	/** The hum being played, or null. */
	public HummingSong getPlaying() {
		return mPlaying;
	}

	private void play(HummingSong song) {
		// Stopping first releases the earlier player, so two hums never play at once.
		stop();
		mPlaying = song;
		notifyDataSetChanged();
		final MediaPlayer player = new MediaPlayer();
		mPlayer = player;
		try {
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setDataSource(MRadarRestClient.mapUrl(song.getAudioUrl()));
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// A player that has since been replaced or stopped is no longer mPlayer, so
					// its late callback is ignored.
					if (mp == mPlayer) {
						mp.start();
					}
				}
			});
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					if (mp == mPlayer) {
						stop();
					}
				}
			});
			player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					if (mp == mPlayer) {
						stop();
						MRadarUtil.show(mContext, R.string.trackerror_unknown);
					}
					// Returning true marks the error as handled, so the completion listener is not
					// called as well.
					return true;
				}
			});
			// Returns without blocking, and playback waits for onPrepared.
			player.prepareAsync();
		} catch (Exception e) {
			// If setDataSource or the setup throws, the row is reset and an error message is shown
			// instead.
			Logger.e(TAG, "cannot play " + song.getAudioUrl() + ": " + e);
			stop();
			MRadarUtil.show(mContext, R.string.trackerror_unknown);
		}
	}

	/** Stops the hum being played. */
	public void stop() {
		if (mPlayer != null) {
			try {
				mPlayer.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mPlayer = null;
		}
		// The redraw happens only when a row was marked, so calling stop on an idle adapter
		// changes nothing.
		if (mPlaying != null) {
			mPlaying = null;
			notifyDataSetChanged();
		}
	}

	/** Stops playing and frees the player: the screen is closing. */
	public void release() {
		// Works the same as stop: afterwards no player is held and no row is marked.
		stop();
	}
}

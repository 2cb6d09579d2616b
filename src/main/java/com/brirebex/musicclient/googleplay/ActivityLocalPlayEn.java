/*
 * Shows a now-playing screen for a local track, with its title, artist and album art, and
 * play/pause, previous, next and repeat-mode controls that are passed to the app's player service.
 * onCreate opens the playlist database helper and wires the views. bindData then reads the track
 * from the launch intent, loads every local playlist row and draws the screen. While resumed, the
 * activity is registered as a player listener under key 7: track-start callbacks replace the
 * current track and redraw it, and pause, stop and resume callbacks swap the play button image on
 * the UI thread. onDestroy stops the photo loader and closes the helper.
 */
package com.brirebex.musicclient.googleplay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.brirebex.musicclient.dirimage.AlbumPhotoLoader;
import com.brirebex.musicclient.orm.playlist.OrmLocal;
import com.brirebex.musicclient.orm.playlist.PlaylistHelper;
import com.brirebex.musicclient.player.MusicTrack;
import com.brirebex.musicclient.player.PlayerEngine;
import com.brirebex.musicclient.player.PlayerEngineListener;
import com.brirebex.musicclient.player.PlayerManager;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadarUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ActivityLocalPlayEn extends ActivityBase implements
		View.OnClickListener, PlayerEngineListener {

	private DoresoMusicTrack track;
	private PlaylistHelper helper;
	private List<OrmLocal> list;
	private TextView tv_title;
	private TextView tv_artist;
	private ImageView iv_album;
	private AlbumPhotoLoader photoloader;
	private Button btn_play;
	private Button btn_mode;

	/**
	 * The track goes in as a parcelable extra under the same key that bindData reads, and
	 * FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start this screen.
	 */
	public static void toActivityEnLocalPlay(Context mcontext,
			DoresoMusicTrack track) {
		Intent intent = new Intent(mcontext, ActivityLocalPlayEn.class);
		intent.putExtra("toactivityenlocalplay", track);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mcontext.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_localplay_en);
		// helper has to exist before bindData asks it for the local DAO; onDestroy closes it and
		// sets it to null.
		helper = PlaylistHelper.getHelper(mContext);
		// initView runs first because bindData and refushData write into the views it looks up.
		initView();
		bindData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.e("onResume", "onResume");
		// onPause removes the listener with the same key 7, so these callbacks reach this screen
		// only between onResume and onPause.
		PlayerManager.getInstance().setPlayEngineListener(ActivityLocalPlayEn.this, 7);
		// photoloader is built in bindData during onCreate, so it already exists when onResume
		// first runs.
		photoloader.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logger.e("onPause", "onPause");
		PlayerManager.getInstance().removePlayListener(7);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		photoloader.stop();
		helper.close();
		helper = null;
	}

	private void initView() {
		findViewById(R.id.linear).setOnClickListener(this);
		findViewById(R.id.btn_prev).setOnClickListener(this);
		findViewById(R.id.btn_next).setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_artist = (TextView) findViewById(R.id.tv_artist);
		iv_album = (ImageView) findViewById(R.id.iv_album);
		btn_play = (Button) findViewById(R.id.btn_play);
		btn_play.setOnClickListener(this);
		btn_mode = (Button) findViewById(R.id.btn_mode);
		btn_mode.setOnClickListener(this);

		iv_album.setBackgroundResource(R.drawable.single_album_default);

	}

	private void bindData() {
		// Can be null if the activity was started without the extra, and then refushData leaves
		// the title, artist and art untouched.
		track = getIntent().getParcelableExtra(
				"toactivityenlocalplay");
		list = new ArrayList<OrmLocal>();
		Dao<OrmLocal, Integer> dao = helper.getDao_local();
		list.clear();
		try {
			// The whole local table is loaded once and refushData scans it each time. If the query
			// fails, list stays empty and the default album image stays in place.
			list.addAll(dao.queryForAll());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		photoloader = new AlbumPhotoLoader(ActivityLocalPlayEn.this,
				R.drawable.single_album_default);

		setRepeatImg();

		try {
			// This sets the starting icon from the service state, and from then on the listener
			// callbacks keep it in step.
			if (AppMRadar.getInstance().getIPlayerService().isPlaying()) {
				btn_play.setBackgroundResource(R.drawable.localplay_btn_pause);
			} else {
				btn_play.setBackgroundResource(R.drawable.localplay_btn_play);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		//控制一下iv_album的宽高
		int width = MRadarUtil.getWidth(ActivityLocalPlayEn.this);
		int left = getResources().getDimensionPixelSize(
				R.dimen.localplay_en_frame_left);
		// The album view is made square, with a side of screen width minus the left margin on both
		// sides; for example, width 1080 and margin 60 give 960 by 960.
		MRadarUtil.setWH(iv_album, width - left * 2, width - left * 2);

		refushData();
	}

	private void refushData() {

		if (track != null) {
			tv_title.setText(track.getName());
			tv_artist.setText(track.getArtist());

			for (OrmLocal l : list) {
				try {
					// A row matches on an exact music path string, and the break means the first
					// match wins. An exception on one row is caught and the scan goes on to the
					// next row.
					if (track.getMusicpath().equals(l.getMusic_path())) {

						Logger.e("ablum_id", l.getAlbumid() + "///////");
						// The old image is cleared before the loader is asked for the art of the
						// matched row's id and album id.
						iv_album.setImageDrawable(null);
						photoloader.loadPhoto(iv_album, l.get_id(),
								l.getAlbumid());

						break;
					}
				} catch (Exception e) {

					e.printStackTrace();
				}
			}

		}

	}

	/**
	 * 设置播放图片模式
	 */
	private void setRepeatImg() {
		try {

			int mode = AppMRadar.getInstance().getIPlayerService()
					.getRepeatMode();

			// REPEAT_RANDOM and REPEAT_ONE get their own icons; any other mode, or an exception
			// while reading the mode, shows the circle icon.
			switch (mode) {
			case PlayerEngine.REPEAT_RANDOM:

				btn_mode.setBackgroundResource(R.drawable.localplay_mode_random);

				break;
			case PlayerEngine.REPEAT_ONE:
				btn_mode.setBackgroundResource(R.drawable.localplay_mode_single);
				break;
			default:

				btn_mode.setBackgroundResource(R.drawable.localplay_mode_circle);

				break;
			}

		} catch (Exception e) {
			e.printStackTrace();
			btn_mode.setBackgroundResource(R.drawable.localplay_mode_circle);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.linear:
			finish();
			break;
		case R.id.btn_play:

			try {

				// Only pause changes the button here; after play() the pause icon comes from
				// onTrackStart or onTrackResume.
				if (AppMRadar.getInstance().getIPlayerService().isPlaying()) {
					AppMRadar.getInstance().getIPlayerService().pause();
					btn_play.setBackgroundResource(R.drawable.localplay_btn_play);

				} else {
					AppMRadar.getInstance().getIPlayerService().play();

				}
			} catch (Exception e) {
				e.printStackTrace();

			}

			break;
		case R.id.btn_prev:

			try {
				AppMRadar.getInstance().getIPlayerService().prev();
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		case R.id.btn_next:
			try {
				AppMRadar.getInstance().getIPlayerService().next();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.btn_mode:

			try {

				// Steps the mode by one, modulo 3, so 2 wraps to 0. setRepeatImg then reads the
				// mode back from the service instead of using this local value.
				int mode = (AppMRadar.getInstance().getIPlayerService()
						.getRepeatMode() + 1) % 3;

				AppMRadar.getInstance().getIPlayerService().setRepeatMode(mode);
				setRepeatImg();

			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		}
	}

	@Override
	public void onTrackBuffering(int percent) {
		
	}

	@Override
	public void onTrackStart(final MusicTrack track) {
		// View changes from player callbacks are posted with runOnUiThread before they touch any
		// widget.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// The engine track is converted and replaces the field, so refushData shows the
				// new title, artist and art.
				ActivityLocalPlayEn.this.track = MRadarUtil
						.getDoresoMusicTrack(track);

				refushData();
				btn_play.setBackgroundResource(R.drawable.localplay_btn_pause);
			}
		});

	}

	@Override
	public void onTrackProgress(long miliSeconds) {
		
	}

	@Override
	public void onTrackStop(MusicTrack track) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				btn_play.setBackgroundResource(R.drawable.localplay_btn_play);
			}
		});

	}

	@Override
	public boolean onTrackError(int errorCode, MusicTrack track) {
		return false;
	}

	@Override
	public void onTrackPause(MusicTrack track) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				btn_play.setBackgroundResource(R.drawable.localplay_btn_play);
			}
		});

	}

	@Override
	public void onTrackResume(MusicTrack track) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				btn_play.setBackgroundResource(R.drawable.localplay_btn_pause);
			}
		});
	}

	@Override
	public void onTrackCached(MusicTrack track) {
		
	}

	@Override
	public void onTrackPreparing(MusicTrack track) {
		
	}

	@Override
	public void onTrackPrepared(MusicTrack track) {
		
	}
}

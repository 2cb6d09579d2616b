/*
 * Shows a sliding panel of actions for one track passed in the Intent: download, add to playlist,
 * ring-back tone, share, artist info, similar songs and MV. initView reads the track, opens the
 * playlist and download helpers, builds the entries in setData, binds them to the grid and slides
 * the panel in. It then asks the server for a download link, which can mark the download entry
 * unavailable. The back key and taps on the outer area slide the panel out, and the activity
 * finishes when that animation ends; onDestroy closes both helpers.
 */
package com.brirebex.musicclient.googleplay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.brirebex.musicclient.adapter.AdapterMore;
import com.brirebex.musicclient.api.MoreItem;
import com.brirebex.musicclient.download.DownloadManager;
import com.brirebex.musicclient.orm.download.DownloadEntryHelper;
import com.brirebex.musicclient.orm.playlist.PlaylistHelper;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.widget.PopupWindowSongMenu;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class ActivityMore extends ActivityBase implements View.OnClickListener {

	/**
	 * Panel that slides in and out; addToSongList hides it while the playlist popup is shown.
	 */
	private LinearLayout linear_view;

	private TextView tv_title;

	private AdapterMore adapter;

	/**
	 * Read from the Intent in initView; every action in the panel works on it.
	 */
	private DoresoMusicTrack track;

	private List<MoreItem> list_mores;

	/**
	 * Played by the back key and by taps on the outer area; its end listener calls finish, so the
	 * activity closes only after the panel has slid away.
	 */
	private Animation anim_out;

	private PopupWindowSongMenu mPopupWindow;
	private PlaylistHelper mPlaylistHelper;
	private DownloadEntryHelper mDownloadEntryHelper;

	/**
	 * Set once in initView; when true, getDownloadUrl sends no request, so the download entry
	 * keeps its normal icon and isHasDownloadUrl stays true.
	 */
	private boolean isDownload;

	/**
	 * The track travels as a parcelable under "toactivitymore", the key initView reads back.
	 */
	public static void toActivity(Context context, DoresoMusicTrack track) {
		Intent intent = new Intent(context, ActivityMore.class);
		intent.putExtra("toactivitymore", track);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_en);
		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both helpers are closed here, but only the playlist helper reference is cleared.
		if (mDownloadEntryHelper != null)
			mDownloadEntryHelper.close();
		if (mPlaylistHelper != null) {
			mPlaylistHelper.close();
			mPlaylistHelper = null;
		}
	}

	/**
	 * Starts true, so download is allowed until the link request comes back with code 0.
	 */
	private boolean isHasDownloadUrl = true;

	/**
	 * Order matters: isDownload must be set before getDownloadUrl reads it, and setData must fill
	 * list_mores before the adapter is built on it.
	 */
	private void initView() {
		track = getIntent().getParcelableExtra("toactivitymore");
		mPlaylistHelper = PlaylistHelper.getHelper(this);
		mDownloadEntryHelper = DownloadEntryHelper.getHelper(this);
		isDownload = isDownloaded();
		setData();
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(track.getName());
		linear_view = (LinearLayout) findViewById(R.id.linear_view);
		GridView gridview = (GridView) findViewById(R.id.gridview);
		adapter = new AdapterMore(this, list_mores);
		gridview.setAdapter(adapter);
		View linear = findViewById(R.id.linear);
		linear.setOnClickListener(this);
		linear.setFocusable(true);
		linear.setFocusableInTouchMode(true);
		Animation anim_fade_in = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
		Animation anim_in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_up_in);
		anim_in.setDuration(400l);
		anim_out = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_down_out);
		anim_out.setDuration(400l);
		// Keeps the panel at its off-screen end position until finish runs, so it does not snap
		// back into view first.
		anim_out.setFillAfter(true);
		anim_out.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				finish();
			}
		});
		linear_view.startAnimation(anim_in);
		linear.startAnimation(anim_fade_in);
		// Sent last because its success handler calls adapter.notifyDataSetChanged, so the adapter
		// must already exist.
		getDownloadUrl();
	}

	/**
	 * Builds the grid entries in display order. Download comes first, as getDownloadUrl marks
	 * list_mores.get(0). The add-to-playlist and ring-back tone entries appear only when
	 * MRadarUtil.isCH is true. Share is left out for tracks whose type is 1. Artist info, similar
	 * songs and MV are always present.
	 */
	private void setData() {
		list_mores = new ArrayList<MoreItem>();
		list_mores.add(getMoreItem(R.drawable.sel_more_download, R.string.more_download, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDownloadClicked();
			}
		}));
		if(MRadarUtil.isCH(this)){
			list_mores.add(getMoreItem(R.drawable.sel_more_add, R.string.more_add_gedan, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onAddClicked();
				}
			}));
			list_mores.add(getMoreItem(R.drawable.sel_more_ring, R.string.ring_get, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					WoMusicActivity.toWoMusicActivity(ActivityMore.this, track.getName());
					finish();
				}
			}));
		}
		if(track.getType() != 1 ){
			list_mores.add(getMoreItem(R.drawable.sel_more_share, R.string.more_share, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onShareClicked();
					finish();
				}
			}));
		}
		list_mores.add(getMoreItem(R.drawable.sel_more_artistinfo, R.string.more_artist_info, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onArtistInfoClicked();
				finish();
			}
		}));
		list_mores.add(getMoreItem(R.drawable.sel_more_similarsong, R.string.more_similar, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onSimilarSongClicked();
				finish();
			}
		}));
		list_mores.add(getMoreItem(R.drawable.sel_more_mv, R.string.more_mv, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onMVClicked();
				finish();
			}
		}));

	}

	/**
	 * Without a login UID this returns false without asking DownloadManager, so the link request
	 * is always sent for logged-out users.
	 */
	private boolean isDownloaded() {
		if (!TextUtils.isEmpty(MRadar.Login.UID))
			return DownloadManager.getInstance(this).isDownloadEnd(track);
		else
			return false;
	}

	private void getDownloadUrl() {
		if (isDownload || track == null) {
			return;
		}
		RequestParams params = new RequestParams();
		params.add("md5", track.getMd5());
		params.add("version", "1.0");
		MRadarRestClient.get("http://music.example/musicData/getmp3Link.php", params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.e(TAG, response.toString());
				// optInt defaults to 0, so a reply with no "code" field also disables download.
				int code = response.optInt("code", 0);
				if (code == 0) {
					// Index 0 is the download entry because setData always adds it first; swapping
					// the icon shows it as unavailable.
					list_mores.get(0).setIconId(R.drawable.more_download_no);
					adapter.notifyDataSetChanged();
					isHasDownloadUrl = false;
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
			}

		});
	}

	/**
	 * Bundles icon, label and click action into one MoreItem for AdapterMore.
	 */
	private MoreItem getMoreItem(int iconId, int stringId, android.view.View.OnClickListener onClickListener) {
		MoreItem item = new MoreItem();
		item.setIconId(iconId);
		item.setStringId(stringId);
		item.setClickListener(onClickListener);
		return item;
	}

	/**
	 * With no login UID this opens the login screen and the panel stays open. Otherwise the panel
	 * is hidden and the popup is shown; the popup is created on first use and reused, and its
	 * completion listener closes this activity.
	 */
	private void addToSongList() {
		if(TextUtils.isEmpty(MRadar.Login.UID)){;
			ActivityLogin.toActivity(this);
		}else{
			linear_view.setVisibility(View.GONE);
			if (mPopupWindow == null) {
				mPopupWindow = new PopupWindowSongMenu(ActivityMore.this, mPlaylistHelper);
				mPopupWindow.setListener(new PopupWindowSongMenu.CompleteListener() {
					@Override
					public void onComplete() {
						finish();
					}
				});
			}
			mPopupWindow.show(track);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back starts the slide-out animation in place of the default handling, and this method
		// returns false; the activity closes when the animation ends.
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			linear_view.startAnimation(anim_out);
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Only the outer area is handled here; grid entries use their own MoreItem listeners.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.linear:
			linear_view.startAnimation(anim_out);
			break;
		default:
			break;
		}
	}

	/**
	 * With no track a failure toast is shown and the panel stays open.
	 */
	public void onSimilarSongClicked() {
		if (track == null) {
			MRadarUtil.show(getApplicationContext(), R.string.dofail);
		} else {
			ActivitySimilarSong.toActivity(this, track.getMd5());
			finish();
		}
	}

	/**
	 * Logs the "more_share" analytics event after starting the share screen with empty extra text.
	 */
	public void onShareClicked() {
		finish();
		ActivityShare.toActivity(this, track, "", "");
		MobclickAgent.onEvent(this, "more_share");
	}

	public void onArtistInfoClicked() {
		// ActivityArtistRecommend receives the track under "toartistrecommand".
		Intent intent = new Intent(this, ActivityArtistRecommend.class);
		intent.putExtra("toartistrecommand", track);
		startActivity(intent);
		finish();
	}

	/**
	 * Without a link from the server, the fail toast is shown and the menu stays open.
	 */
	public void onDownloadClicked() {
		if (isHasDownloadUrl) {
			DownloadManager.getInstance(this).download(this, track);
			finish();
		} else {
			MRadarUtil.show(getApplicationContext(), R.string.download_local);
		}
	}

	public void onAddClicked() {
		addToSongList();
	}

	/**
	 * Logs the "more_mv" analytics event and closes the panel after starting the MV screen.
	 */
	public void onMVClicked() {
		ActivityMV.toActivity(this, track);
		MobclickAgent.onEvent(this, "more_mv");
		finish();
	}

}

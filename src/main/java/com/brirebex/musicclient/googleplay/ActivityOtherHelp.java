/*
 * Lists one user's help requests fetched page by page from the server, with pull to refresh and
 * load more, and plays a request's audio on tap. When obj_uid equals the logged-in UID, the
 * adapter uses mode 1 and the operate menu opens ActivityTextHelp. Otherwise the adapter uses mode
 * 2 and the title carries the nickname. The player listener is registered only between onResume
 * and onPause. viewholder remembers the last tapped row so that player callbacks can set that
 * row's playing flag in the adapter.
 */
package com.brirebex.musicclient.googleplay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brirebex.musicclient.adapter.AdapterUserHelp;
import com.brirebex.musicclient.audiotrack.SpeexPlayerManager;
import com.brirebex.musicclient.orm.social.OrmUserHelp;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.util.NetUtil;
import com.brirebex.musicclient.widget.RefreshableView;
import com.brirebex.musicclient.widget.TopicUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class ActivityOtherHelp extends ActivityBase implements
		SpeexPlayerManager.SpeexPlayerListener {

	/**
	 * Selects whose requests are listed; it is sent as the obj_uid parameter on each request.
	 */
	private String obj_uid;
	/**
	 * The adapter shares this list. A refresh clears and refills it, load more appends to it, and
	 * its last element's aid is the paging cursor.
	 */
	private ArrayList<OrmUserHelp> mHelps;
	private AdapterUserHelp adapter;
	private RefreshableView mRefreshableView;

	public static void toActivity(Context mContext, String obj_uid, String name) {
		Intent mIntent = new Intent(mContext, ActivityOtherHelp.class);
		mIntent.putExtra("obj_uid", obj_uid);
		mIntent.putExtra("nickname", name);
		mContext.startActivity(mIntent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listener is keyed by TAG and removed in onPause, so player callbacks reach this
		// screen only while it is in the foreground.
		SpeexPlayerManager.getInstance().addListener(TAG, this);
		// The list also refreshes each time the screen comes back, for example after returning
		// from ActivityHelpInfo or ActivityTextHelp.
		mRefreshableView.Refresh();
	}

	@Override
	protected void onPause() {
		super.onPause();
		SpeexPlayerManager.getInstance().removeListener(TAG);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_otherhelp);
		initView();
		mRefreshableView.Refresh();
	}

	private void initView() {
		showBackBtn();
		obj_uid = getIntent().getStringExtra("obj_uid");
		String nickname = getIntent().getStringExtra("nickname");
		mHelps = new ArrayList<>();
		mRefreshableView = (RefreshableView) findViewById(R.id.refreshableview);
		ListView listview = mRefreshableView.getListView();
		if (MRadar.Login.UID.equals(obj_uid))
			adapter = new AdapterUserHelp(ActivityOtherHelp.this, mHelps, 1);
		else
			adapter = new AdapterUserHelp(ActivityOtherHelp.this, mHelps, 2);

		listview.setAdapter(adapter);

		mRefreshableView.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {
			@Override
			public long getLastUpdateTime(RefreshableView view) {
				// No refresh time is kept: the getter always returns 0 and the setter discards its
				// value.
				return 0;
			}

			@Override
			public void setLastUpdateTime(RefreshableView view, long time) {

			}

			@Override
			public void onRefresh(RefreshableView view) {
				loadData(false);
			}

			@Override
			public void onLoadMore(RefreshableView view) {
				loadData(true);
			}
		});

		adapter.setClickListener(new AdapterUserHelp.HelpClickListener() {

			@Override
			public void onUserIconClicked(int pos) {
			}

			@Override
			public void onPlayClicked(AdapterUserHelp.ViewHolder holer, int pos) {
				helpPlay(holer, pos);
			}

			@Override
			public void onItemClicked(int pos) {
				ActivityHelpInfo.toActivity(ActivityOtherHelp.this,
						mHelps.get(pos));
			}

			@Override
			public void onCommentClicked(int pos) {
			}
		});
		if (MRadar.Login.UID.equals(obj_uid)) {
			setTitle(getResources().getString(R.string.otherhelp_myhelp));
			setOperateMenuBackground(R.drawable.sel_list_item);
			setOperateMenuText(R.string.otherhelp_ask);
			setOperateMenuTextColor(getResources().getColor(R.color.operate_menu_text_color));
		} else {
			// Every "%" in the title string is replaced by the nickname extra.
			setTitle(getResources().getString(R.string.otherhelp_title).replace(
					"%", nickname));
		}

	}

	/** Only the user's own list shows this button: it asks for a song with a text. */
	@Override
	protected void onOperateMenuClicked() {
		ActivityTextHelp.toActivity(this, "");
	}

	private void loadData(final boolean isloadmore) {
		// Without a network, the spinner that matches the mode is stopped, a message is shown, and
		// no request is sent.
		if (!NetUtil.isNetworkEnable(ActivityOtherHelp.this)) {
			if (isloadmore)
				mRefreshableView.finishLoadMore();
			else
				mRefreshableView.finishRefreshing(false);
			MRadarUtil.show(ActivityOtherHelp.this, R.string.connect_error);
			return;
		}
		RequestParams urlParams = new RequestParams();
		urlParams.put("token", MRadar.Login.TOKEN);
		urlParams.put("type", "personal");
		urlParams.put("obj_uid", obj_uid);
		// With 25 items loaded, the 25th item's aid goes as max_id. With an empty list, load more
		// sends no max_id and so asks for the same data as a refresh.
		if (isloadmore) {
			int size = mHelps.size();
			if (size > 0)
				urlParams.put("max_id", mHelps.get(size - 1).getAid());
		}

		RequestParams postParams = new RequestParams();
		postParams.put("uid", MRadar.Login.UID);

		MRadarRestClient.post("https://music.example/apptest/v2.php/sns/ask/get", urlParams, postParams,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						Logger.e(TAG, "onSuccess = " + response.toString());
						// Only status 0 goes to checkLogin, but the response is parsed and saved
						// whatever its status.
						int status=response.optInt("status");
						if(status==0){
						MRadarUtil.LoginUtil.checkLogin(getApplicationContext(),response);	
						}
						List<OrmUserHelp> list = TopicUtil
								.parseAndSaveUserHelpJson(response);

						// A refresh clears the old items before adding, so the new page replaces
						// them. Load more passes true when fewer than 10 items arrive, for example
						// 7, and false for 10 or more.
						if (!isloadmore) {
							mHelps.clear();
							mRefreshableView.finishRefreshing(true, false);
						} else
							mRefreshableView.finishLoadMore(list.size() >= 10 ? false
									: true);

						// An empty page shows noinfo. After a refresh the list has already been
						// cleared, so the screen is left empty.
						if (list.size() > 0) {
							mHelps.addAll(list);
							adapter.notifyDataSetChanged();
						} else {
							MRadarUtil.show(getApplicationContext(),
									R.string.noinfo);
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						Logger.e(TAG, responseString + "onFailure statusCode = " + statusCode);
						if (isloadmore)
							mRefreshableView.finishLoadMore();
						else
							mRefreshableView.finishRefreshing(false);
						MRadarUtil.show(getApplicationContext(),
								R.string.loadfail);
					}

					// A failed request with no body or a JSON body arrives here, not in the String
					// overload.
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					};
				});
	}

	/**
	 * Null until the first play tap; it then always holds the row from the latest tap, whether or
	 * not that tap started playback.
	 */
	private AdapterUserHelp.ViewHolder viewholder;

	/**
	 * Pauses the main player service first, so only one source sounds. If the row audio is
	 * playing, it is stopped and both completion callbacks are called directly to reset the old
	 * row's flag. Tapping row 3 plays it; tapping row 3 again only stops it; tapping row 5 next
	 * stops row 3 and plays row 5. Any exception from the service or the player shows loadfail.
	 */
	private void helpPlay(AdapterUserHelp.ViewHolder holder, int position) {
		try {
			if (AppMRadar.getInstance().getIPlayerService().isPlaying())
				AppMRadar.getInstance().getIPlayerService().pause();

			boolean is_play = true;
			if (viewholder != null) {
				// Captured before stop() so the toggle decision below uses the state from before
				// the tap.
				boolean is_playing = SpeexPlayerManager.getInstance()
						.isPlaying();
				if (SpeexPlayerManager.getInstance().isPlaying()) {
					SpeexPlayerManager.getInstance().stop();
					onThreadComplete();
					onPlayerComplete();
				}
				// the same item toggles playback, another item always plays
				if (viewholder.position == position)
					is_play = is_playing ? false : true;
				else
					is_play = true;
			}
			// Stored even when nothing plays, so the next tap compares against this row.
			viewholder = holder;
			if (is_play)
				SpeexPlayerManager.getInstance().play(
						mHelps.get(position).getPlay_url());

		} catch (Exception e) {
			e.printStackTrace();
			MRadarUtil.show(ActivityOtherHelp.this, R.string.loadfail);
		}
	}

	@Override
	public void onPlayerProgress(final int percent) {

	}

	@Override
	public void onThreadStart() {
		Logger.e(TAG, "onThreadStart");
		// Callbacks that arrive before any row was tapped change nothing, because viewholder is
		// still null.
		if (viewholder != null)
			adapter.setPlaying(viewholder.position, true);
	}

	@Override
	public void onThreadComplete() {
		Logger.e(TAG, "onThreadComplete");
		if (viewholder != null)
			adapter.setPlaying(viewholder.position, false);
	}

	@Override
	public void onThreadError(String e) {
		Logger.e(TAG, "onThreadError" + e);
		MRadarUtil.show(ActivityOtherHelp.this, R.string.loadfail);
	}

	@Override
	public void onPlayerStart() {
		Logger.e(TAG, "onPlayerStart");
		if (viewholder != null)
			adapter.setPlaying(viewholder.position, false);

	}

	@Override
	public void onPlayerError(String e) {
		Logger.e(TAG, "onPlayerError");
		MRadarUtil.show(ActivityOtherHelp.this, R.string.loadfail);
	}

	@Override
	public void onPlayerComplete() {
		Logger.e(TAG, "onPlayerComplete");
		if (viewholder != null)
			adapter.setPlaying(-1, false);
	}

}

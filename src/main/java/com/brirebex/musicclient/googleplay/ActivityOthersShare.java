/*
 * Shows the shared feed topics of one user, whose id comes from the launch intent, in a
 * pull-to-refresh list that loads pages of 10 from a feed service. Row actions from the topic
 * adapter start playback, toggle likes, open comments or sharing, and delete a feed. Each network
 * callback edits the shared mOrmTopics list in place and then notifies the adapter. The activity
 * registers as player listener slot 10, so track events show or hide the floating controller and
 * redraw rows. mCurPlayingTopicID, set when artwork is tapped, ties those player events to a row.
 */
package com.brirebex.musicclient.googleplay;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brirebex.musicclient.orm.social.OrmTopic;
import com.brirebex.musicclient.player.MusicTrack;
import com.brirebex.musicclient.player.PlayerEngineListener;
import com.brirebex.musicclient.player.PlayerManager;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.widget.MyDialog;
import com.brirebex.musicclient.widget.RefreshableView;
import com.brirebex.musicclient.widget.RefreshableView.PullToRefreshListener;
import com.brirebex.musicclient.widget.TopicListAdaptor;
import com.brirebex.musicclient.widget.TopicListAdaptor.TopicItemClickListener;
import com.brirebex.musicclient.widget.TopicListAdaptor.ViewHolderTopic;
import com.brirebex.musicclient.widget.TopicUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityOthersShare extends ActivityBase implements OnClickListener, PlayerEngineListener, PullToRefreshListener {

	private ProgressDialog progress;
	/**
	 * Backing list owned by this activity and handed to the adapter; refresh, load-more and delete
	 * change it in place so the adapter always sees the same list instance.
	 */
	private List<OrmTopic> mOrmTopics;

	/**
	 * Id of the user whose feeds are listed; it is sent as obj_uid and compared with the logged-in
	 * UID to choose the single-track view mode.
	 */
	private String mUserID;

	private RefreshableView mRefreshableView;
	private TopicListAdaptor adapter;

	private View mIvReturnTop;

	private ImageView mIvFloatingController;

	/**
	 * Topic id this screen last started playing from artwork; it starts as an empty string so the
	 * equals checks in the player callbacks work before anything is played.
	 */
	private String mCurPlayingTopicID = "";

	/**
	 * Created once on first use and reused; each long click replaces its listener, so confirming
	 * deletes the position of the most recent long click.
	 */
	private MyDialog dialog;

	/**
	 * Entry point that packs the three extras initView reads back: "uid", "user_name" and "type".
	 */
	public static void toActivity(Context context, String uid, String name, int type) {
		Intent intent = new Intent(context, ActivityOthersShare.class);
		intent.putExtra("uid", uid);
		intent.putExtra("user_name", name);
		intent.putExtra("type", type);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_othersshare);

		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the listener under the same slot 10 that initView registered, so player events
		// stop reaching this activity after it is gone.
		PlayerManager.getInstance().removePlayListener(10);
		progress.dismiss();
	}

	private void initView() {
		showBackBtn();

		final String user_name = getIntent().getStringExtra("user_name");
		mUserID = getIntent().getStringExtra("uid");
		// Defaults to 1 when no type extra is given; the switch below handles only 1 and 2.
		final int type = getIntent().getIntExtra("type", 1);

		// Registered before any playback can start here, so events from tracks started on this
		// screen are received.
		PlayerManager.getInstance().setPlayEngineListener(this, 10);

		progress = new ProgressDialog(this);
		progress.setMessage(MRadarUtil.getString(ActivityOthersShare.this, R.string.loading));
		progress.setCancelable(true);

		mIvReturnTop = findViewById(R.id.return_top);
		mIvReturnTop.setOnClickListener(this);

		mRefreshableView = (RefreshableView) findViewById(R.id.refresh_view);

		mIvFloatingController = (ImageView) findViewById(R.id.floating_controller);
		mIvFloatingController.setOnClickListener(this);
		mIvFloatingController.setVisibility(View.INVISIBLE);

		mOrmTopics = new ArrayList<OrmTopic>();
		adapter = new TopicListAdaptor(this, mOrmTopics, type);
		mRefreshableView.getListView().setAdapter(adapter);

		mRefreshableView.setScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// The return-to-top button is visible only while the first visible row is past
				// index 0, i.e. the list has scrolled down.
				if (firstVisibleItem > 0) {
					mIvReturnTop.setVisibility(View.VISIBLE);
				} else {
					mIvReturnTop.setVisibility(View.INVISIBLE);
				}
			}
		});

		adapter.setClickListener(new TopicItemClickListener() {

			@Override
			public void onViewLongClick(OrmTopic ormTopic, int position) {
				// Guards against positions past the loaded topics, such as a footer row, which
				// have no entry in mOrmTopics.
				if (position < mOrmTopics.size()) {
					if (dialog == null) {
						dialog = new MyDialog(ActivityOthersShare.this, R.style.TransparentDialog);
						dialog.setMsg(MRadarUtil.getString(ActivityOthersShare.this, R.string.personal_del_feed));
					}
					// The listener is set on every long click, not only at creation, so the
					// captured position matches the row just pressed.
					dialog.setListener(new MyDialog.TVOnClickListener() {

						@Override
						public void onSureListener() {
							delFeed(position);
							dialog.dismiss();
						}

						@Override
						public void onCancelListener() {
							dialog.dismiss();
						}
					});
					dialog.show();
				}
			}

			@Override
			public void onTotalSharedClicked(OrmTopic ormTopic, ViewHolderTopic holder, int p) {
				// Builds a track carrying the topic's music id as its md5 and passes both the
				// original and the current topic ids to the share screen.
				DoresoMusicTrack track = new DoresoMusicTrack();
				track.setMd5(ormTopic.getMusicID());
				track.setName(ormTopic.getTitle());
				track.setArtist(ormTopic.getArtist());
				ActivityShare.toActivity(ActivityOthersShare.this, track, ormTopic.getOriginalTopicID(), ormTopic.getTopicID());
			}

			@Override
			public void onTotalLovedClicked(OrmTopic ormTopic, ViewHolderTopic holder, int p) {
				clickTotalLoved(ormTopic);
			}

			@Override
			public void onTotalCommentsClicked(OrmTopic ormTopic, ViewHolderTopic holder, int p) {
				clickTotalComments(ormTopic);
			}

			@Override
			public void onOriginalClicked(OrmTopic ormTopic, ViewHolderTopic holder, int p) {
			}

			@Override
			public void onIconClicked(OrmTopic ormTopic, ViewHolderTopic holder, int p) {
			}

			@Override
			public void onIcon1Clicked(OrmTopic ormTopic, ViewHolderTopic holder, int p) {
			}

			@Override
			public void onFollowClicked(OrmTopic ormTopic, ViewHolderTopic holder, int p) {
			}

			@Override
			public void onArtworkClicked(OrmTopic topic, ViewHolderTopic holder, int p) {
				clickArtwork(topic, p);
			}

			@Override
			public void onAlbumClicked(OrmTopic topic, ViewHolderTopic holder, int p) {
				MusicTrack track = new MusicTrack();
				track.setMusicID(topic.getMusicID());
				track.setTopicID(topic.getTopicID());
				track.setTitle(topic.getTitle());
				track.setArtist(topic.getArtist());

				// Tapping the album of the topic already marked as playing opens the single-track
				// view; mode 15 is used when the listed user is the logged-in user and 14
				// otherwise. Any other topic is queued and played with the flag false, which
				// differs from the artwork path.
				if (mCurPlayingTopicID.equals(topic.getTopicID())) {
					if (mUserID.equals(MRadar.Login.UID)) {
						ActivitySingle.toActivitySingleFromService(ActivityOthersShare.this, MRadarUtil.getDoresoMusicTrack(track), 15);
					} else {
						ActivitySingle.toActivitySingleFromService(ActivityOthersShare.this, MRadarUtil.getDoresoMusicTrack(track), 14);
					}
				} else {
					MRadarUtil.addPlayListAndPlay(ActivityOthersShare.this, topic, false);
				}
			}
		});

		mRefreshableView.setOnRefreshListener(this);
		// Starts the first load; this ends up in onRefresh and then refresh().
		mRefreshableView.Refresh();

		// Type 1 titles the screen with the user's name; type 2 uses the "me" title and adds
		// long-click deletion on the list itself. Any other type sets no title.
		switch (type) {
			case 1:
				setTitle(MRadarUtil.getString(getApplicationContext(), R.string.share_title) + "(" + user_name + ")");
				break;
			case 2:
				setTitle(MRadarUtil.getString(getApplicationContext(), R.string.share_title) + "(" + MRadarUtil.getString(getApplicationContext(), R.string.others_title_me) + ")");

				mRefreshableView.getListView().setOnItemLongClickListener(new OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
						if (position < mOrmTopics.size()) {
							if (dialog == null) {
								dialog = new MyDialog(ActivityOthersShare.this, R.style.TransparentDialog);
								dialog.setMsg(MRadarUtil.getString(ActivityOthersShare.this, R.string.personal_del_feed));
							}
							dialog.setListener(new MyDialog.TVOnClickListener() {

								@Override
								public void onSureListener() {
									delFeed(position);
									dialog.dismiss();
								}

								@Override
								public void onCancelListener() {
									dialog.dismiss();
								}
							});
							dialog.show();
						}
						// Returning false leaves the long-click event unconsumed by this listener.
						return false;
					}
				});
				break;
		}

	}

	/**
	 * Deletes the feed at the given list index on the server and removes that same index locally
	 * only when the server reports status 1.
	 */
	private void delFeed(final int position) {
		Logger.e("delFeed", "delFeed position:" + position);

		RequestParams params = new RequestParams();
		// The feed id sent is the topic id of the row at position, read when the request is built.
		params.add("fid", String.valueOf(mOrmTopics.get(position).getTopicID()));
		
		params.add("uid", MRadar.Login.UID);

		RequestParams head = new RequestParams();
		head.add("token", MRadar.Login.TOKEN);

		MRadarRestClient.post("https://api.feeds.example/apptest/v2.php/sns/feed/del_feeds", head, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				super.onSuccess(statusCode, headers, response);
				Logger.e(TAG, String.valueOf(response));
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				if (MRadarUtil.LoginUtil.checkLogin(ActivityOthersShare.this, response)) {

					try {
						int status = response.getInt("status");
						// Status 1 is success: the row is removed and a success toast shown. Any
						// other status, or a JSON error while reading status, falls through to the
						// failure toast.
						if (status == 1) {
							mOrmTopics.remove(position);
							adapter.notifyDataSetChanged();
							MRadarUtil.show(ActivityOthersShare.this, R.string.dosuccess);
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					MRadarUtil.show(ActivityOthersShare.this, R.string.dofail);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				MRadarUtil.show(ActivityOthersShare.this, R.string.dofail);
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// The progress dialog shown in onStart is dismissed here whatever the outcome.
				progress.dismiss();
			}

			@Override
			public void onStart() {
				super.onStart();
				if (progress != null) {
					progress.show();
				}
			}
		});
	}

	private void clickTotalLoved(final OrmTopic topic) {

		// The dialog is shown before the request; each branch's onFinish dismisses it.
		progress.show();

		Logger.e(TAG, "onTotalLovedClicked fid = " + topic.getTopicID());

		RequestParams head = new RequestParams();
		head.put("token", MRadar.Login.TOKEN);
		head.put("type", "feed");
		head.put("obj_id", String.valueOf(topic.getTopicID()));

		RequestParams body = new RequestParams();
		body.put("uid", MRadar.Login.UID);

		// The current loved flag picks the call: a loved topic is uncollected and an unloved one
		// collected. The count and flag change only on status 1.
		if (topic.isLoved()) {

			MRadarRestClient.post("https://api.feeds.example/apptest/v2.php/sns/user/uncollect", head, body, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					Logger.e(TAG, "onSuccess = " + response.toString());

					// Status 0 is passed to the login check, status 1 is success, and any other
					// value shows the failure toast.
					int status = response.optInt("status");
					if (status == 0) {
						MRadarUtil.LoginUtil.checkLogin(ActivityOthersShare.this, response);
					} else if (status == 1) {
						// Example: a loved topic with 5 loves becomes unloved with 4 after a
						// successful uncollect.
						topic.setTotalLoved(topic.getTotalLoved() - 1);
						topic.setLoved(false);
						adapter.notifyDataSetChanged();
						MRadarUtil.show(getApplicationContext(), R.string.dosuccess);
					} else {
						MRadarUtil.show(getApplicationContext(), R.string.dofail);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					Logger.e(TAG, "onFailure statusCode = " + statusCode);
					MRadarUtil.show(ActivityOthersShare.this, R.string.dofail);
				}

				@Override
				public void onFinish() {
					super.onFinish();
					if (progress.isShowing()) {
						progress.dismiss();
					}
				}
			});
		} else {

			MRadarRestClient.post("https://api.feeds.example/apptest/v2.php/sns/user/collect", head, body, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					Logger.e(TAG, "onSuccess = " + response.toString());

					// This branch dismisses the dialog as soon as a JSON object arrives, before
					// status is read; onFinish checks isShowing so the second dismiss is skipped.
					if (progress.isShowing()) {
						progress.dismiss();
					}

					int status = response.optInt("status");
					if (status == 0) {
						MRadarUtil.LoginUtil.checkLogin(ActivityOthersShare.this, response);
					} else if (status == 1) {
						// Example: an unloved topic with 5 loves becomes loved with 6 after a
						// successful collect.
						topic.setTotalLoved(topic.getTotalLoved() + 1);
						topic.setLoved(true);
						adapter.notifyDataSetChanged();
						MRadarUtil.show(getApplicationContext(), R.string.dosuccess);
					} else {
						MRadarUtil.show(getApplicationContext(), R.string.dofail);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					Logger.e(TAG, "onFailure statusCode = " + statusCode);
					MRadarUtil.show(ActivityOthersShare.this, R.string.dofail);
				}

				@Override
				public void onFinish() {
					super.onFinish();
					if (progress.isShowing()) {
						progress.dismiss();
					}
				}
			});
		}
	}

	/**
	 * Loads the newest page for mUserID. No max_id is sent, so the server returns the first page,
	 * which replaces the whole list.
	 */
	private void refresh() {

		RequestParams head = new RequestParams();
		head.put("token", MRadar.Login.TOKEN);
		head.put("obj_uid", mUserID);
		// Page size; loadMore sends the same value and compares the result size against 10.
		head.put("count", "10");

		RequestParams body = new RequestParams();
		body.put("uid", MRadar.Login.UID);

		MRadarRestClient.post("https://api.feeds.example/apptest/v2.php/sns/feed/get_someone_feeds", head, body, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Logger.e(TAG, "onSuccess = " + response.toString());
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				Logger.e(TAG, "onSuccess = " + response.toString());
				// A JSON array response is parsed into topics, and the previous contents are
				// cleared only after parsing, so the list is replaced in one step before notifying
				// the adapter.
				List<OrmTopic> list = TopicUtil.parseAndSaveTopicJSON(response, OrmTopic.class);
				mOrmTopics.clear();
				mOrmTopics.addAll(list);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				Logger.e(TAG, "onFailure1 statusCode = " + statusCode);
				MRadarUtil.show(getApplicationContext(), R.string.dofail);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Logger.e(TAG, "onFailure2 statusCode = " + statusCode);
				MRadarUtil.show(getApplicationContext(), R.string.dofail);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
				Logger.e(TAG, "onFailure3 statusCode = " + statusCode);
				MRadarUtil.show(getApplicationContext(), R.string.dofail);
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// Ends the pull-to-refresh state after success and after every failure overload.
				mRefreshableView.finishRefreshing(true);
			}
		});
	}

	private void loadMore() {

		RequestParams head = new RequestParams();
		head.put("token", MRadar.Login.TOKEN);
		head.put("obj_uid", String.valueOf(mUserID));
		// Pages by the topic id of the last loaded row, so it needs at least one topic in the
		// list; with an empty list, get(size - 1) throws.
		head.put("max_id", String.valueOf(mOrmTopics.get(mOrmTopics.size() - 1).getTopicID()));
		head.put("count", "10");

		RequestParams body = new RequestParams();
		body.put("uid", MRadar.Login.UID);

		MRadarRestClient.post("https://api.feeds.example/apptest/v2.php/sns/feed/get_someone_feeds", head, body, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Logger.e(TAG, "onSuccess = " + response.toString());

				int status = response.optInt("status");
				if (status == 0) {
					// A JSON object reply means no page; status 0 goes to the login check, and the
					// footer is released either way.
					MRadarUtil.LoginUtil.checkLogin(mContext, response);
				}

				mRefreshableView.finishLoadMore();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				Logger.e(TAG, "onSuccess = " + response.toString());

				List<OrmTopic> list = TopicUtil.parseAndSaveTopicJSON(response, OrmTopic.class);

				// An empty page leaves the list and adapter untouched.
				if (list.size() > 0) {
					mOrmTopics.addAll(list);
					adapter.notifyDataSetChanged();
				}
				// The flag is true when fewer than 10 topics came back. Example: 7 topics pass
				// true, while a full page of 10 passes false and allows another load.
				mRefreshableView.finishLoadMore(list.size() < 10);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				Logger.e(TAG, "onFailure1 statusCode = " + statusCode);
				mRefreshableView.finishLoadMore();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Logger.e(TAG, "onFailure2 statusCode = " + statusCode);
				mRefreshableView.finishLoadMore();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
				Logger.e(TAG, "onFailure3 statusCode = " + statusCode);
				mRefreshableView.finishLoadMore();
			}
		});
	}

	private void clickTotalComments(final OrmTopic topic) {
		ActivityFeedInfo.toActivity(this, topic);
	}

	private void clickArtwork(final OrmTopic topic, final int position) {
		// The floating controller is shown here only when isCH reports false.
		if (!MRadarUtil.isCH(getApplicationContext())) {
			mIvFloatingController.setVisibility(View.VISIBLE);
		}

		try {
			// If the tapped topic is the one playing, it is paused. Otherwise it becomes
			// mCurPlayingTopicID and is queued and played with the flag true. Exceptions from the
			// player service are caught and printed, so a tap never crashes the screen.
			if (AppMRadar.getInstance().getIPlayerService().isPlaying()) {
				MusicTrack curTrack = AppMRadar.getInstance().getIPlayerService().getPlaylist().getSelectedTrack();
				if (curTrack.getTopicID().equals(topic.getTopicID())) {
					AppMRadar.getInstance().getIPlayerService().pause();
				} else {
					mCurPlayingTopicID = topic.getTopicID();
					MRadarUtil.addPlayListAndPlay(ActivityOthersShare.this, topic, true);
				}
			} else {
				mCurPlayingTopicID = topic.getTopicID();
				mCurPlayingTopicID = topic.getTopicID();
				MRadarUtil.addPlayListAndPlay(ActivityOthersShare.this, topic, true);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.return_top:
				// Setting stack-from-bottom to true and then back to false makes the list lay out
				// again; the button uses this to return to the top.
				if (!mRefreshableView.getListView().isStackFromBottom()) {
					mRefreshableView.getListView().setStackFromBottom(true);
				}
				mRefreshableView.getListView().setStackFromBottom(false);
				break;
			case R.id.floating_controller:
				try {
					if (AppMRadar.getInstance().getIPlayerService().isPlaying()) {
						MusicTrack curTrack = AppMRadar.getInstance().getIPlayerService().getPlaylist().getSelectedTrack();
						// The controller pauses only when the playing track is the one started
						// from this screen; otherwise the click does nothing.
						if (curTrack.getTopicID().equals(mCurPlayingTopicID)) {
							AppMRadar.getInstance().getIPlayerService().pause();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		}
	}

	@Override
	public void onTrackStart(MusicTrack track) {
		// Only events for the topic this screen started change the controller's visibility. All
		// events redraw the rows, since other rows may show play state.
		if (track.getTopicID().equals(mCurPlayingTopicID)) {
			if (!MRadarUtil.isCH(getApplicationContext())) {
				mIvFloatingController.setVisibility(View.VISIBLE);
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onTrackPause(MusicTrack track) {
		// Pause and stop both hide the controller for this screen's topic.
		if (track.getTopicID().equals(mCurPlayingTopicID)) {
			mIvFloatingController.setVisibility(View.INVISIBLE);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onTrackStop(MusicTrack track) {
		if (track.getTopicID().equals(mCurPlayingTopicID)) {
			mIvFloatingController.setVisibility(View.INVISIBLE);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onTrackResume(MusicTrack track) {
		if (track.getTopicID().equals(mCurPlayingTopicID)) {
			if (!MRadarUtil.isCH(getApplicationContext())) {
				mIvFloatingController.setVisibility(View.VISIBLE);
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onTrackBuffering(int percentage) {

	}

	@Override
	public void onTrackProgress(long progress) {

	}

	@Override
	public boolean onTrackError(int which, MusicTrack track) {
		// Returns false after redrawing rows.
		adapter.notifyDataSetChanged();
		return false;
	}

	@Override
	public void onTrackPreparing(MusicTrack track) {

	}

	@Override
	public void onTrackPrepared(MusicTrack track) {
		// The listen count is sent for the prepared track's topic id. The local count is raised on
		// every loaded topic whose id equals mCurPlayingTopicID.
		MRadarUtil.CountUtil.sendCountUpdata("listen", String.valueOf(track.getTopicID()));
		for (OrmTopic topic : mOrmTopics) {
			if (topic.getTopicID().equals(mCurPlayingTopicID)) {
				topic.setTotalListened(topic.getTotalListened() + 1);
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onTrackCached(MusicTrack track) {

	}

	@Override
	public void onRefresh(RefreshableView whichView) {
		refresh();
	}

	@Override
	public void onLoadMore(RefreshableView whichView) {
		loadMore();
	}

	@Override
	public long getLastUpdateTime(RefreshableView whichView) {
		// Always returns 0.
		return 0;
	}

	@Override
	public void setLastUpdateTime(RefreshableView whichView, long lastUpdate) {

	}

}

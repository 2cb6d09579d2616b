/*
 * Shows the list of topics a user has collected, seeded from a per-user local database and
 * refreshed from the server. initView loads the cached rows into mFavTopics, and the list adapter
 * holds that same list. Pull-to-refresh replaces both the list and the table, and load-more
 * appends the page that follows the oldest shown item. The love and follow buttons send POST
 * requests whose success handlers change the shared topic objects, write them back and redraw the
 * list. Tapping an artwork plays a one-track playlist and records its topic id, which the player
 * callbacks compare to show or hide the floating controller and count listens.
 */
package com.brirebex.musicclient.googleplay;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brirebex.musicclient.orm.social.OrmTopic;
import com.brirebex.musicclient.orm.social.OrmTopicFav;
import com.brirebex.musicclient.orm.social.SocialHelperAware;
import com.brirebex.musicclient.player.MusicTrack;
import com.brirebex.musicclient.player.PlayerEngineListener;
import com.brirebex.musicclient.player.PlayerManager;
import com.brirebex.musicclient.player.Playlist;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.widget.RefreshableView;
import com.brirebex.musicclient.widget.TopicListAdaptor;
import com.brirebex.musicclient.widget.TopicUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityFavShare extends ActivityBase implements View.OnClickListener, PlayerEngineListener, RefreshableView.PullToRefreshListener {

	/**
	 * Pull-to-refresh container that hosts the list and calls back into onRefresh and onLoadMore.
	 */
	private RefreshableView mRefreshableView;
	/**
	 * The adapter holds this same instance, so each change must be followed by
	 * notifyDataSetChanged. The handlers cast its elements to OrmTopicFav, which holds for rows
	 * loaded from getDaoTopicFav or parsed with OrmTopicFav.class.
	 */
	private ArrayList<OrmTopic> mFavTopics = new ArrayList<OrmTopic>();
	private TopicListAdaptor adapter;
	/**
	 * Topic id of the track this screen last started; it stays empty until an artwork is tapped,
	 * so callbacks for tracks started elsewhere never match it.
	 */
	private String mCurPlayingTopicID = "";

	/**
	 * Shared by the love and follow requests; each request shows it before posting and dismisses
	 * it in its callbacks.
	 */
	private ProgressDialog progress;

	private SocialHelperAware mSocialHelperAware;
	/**
	 * User whose favorites are shown, read from the intent. It is compared with the logged-in UID
	 * to decide whether to refresh on open and whether to save the refresh time.
	 */
	private String obj_uid = "";

	/**
	 * Hidden until playback of one of this screen's topics starts or resumes.
	 */
	private ImageView mIvFloatingController;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favshare);
		initView();
		// The key 9 must match the one removed in onDestroy, or this activity stays registered
		// with the player.
		PlayerManager.getInstance().setPlayEngineListener(this, 9);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PlayerManager.getInstance().removePlayListener(9);
		// The database helper is released after the player listener is removed, so no callback
		// runs against a released helper.
		mSocialHelperAware.release();
	}

	private void initView() {
		setTitle(R.string.personal_favshare_title);
		showBackBtn();
		// Read before SocialHelperAware is built, because the helper and every getHelper call
		// below are keyed on this id.
		obj_uid = getIntent().getStringExtra("obj_uid");
		progress = new ProgressDialog(ActivityFavShare.this);
		progress.setMessage(MRadarUtil.getString(ActivityFavShare.this, R.string.loading));
		progress.setCancelable(true);
		mSocialHelperAware = new SocialHelperAware(this, obj_uid);

		try {
			// Cached favorites are shown at once, before any network call. If the query fails the
			// list stays empty, and for the user's own list that forces a refresh below.
			mFavTopics.addAll(mSocialHelperAware.getHelper(obj_uid).getDaoTopicFav().queryForAll());
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		mIvFloatingController = (ImageView) findViewById(R.id.floating_controller);
		mIvFloatingController.setOnClickListener(this);
		mIvFloatingController.setVisibility(View.INVISIBLE);
		
		mRefreshableView = (RefreshableView) findViewById(R.id.refreshableView);
		ListView listview = mRefreshableView.getListView();
		// The adapter shares mFavTopics rather than a copy, which is why later handlers change the
		// list in place.
		adapter = new TopicListAdaptor(this, mFavTopics, 0);
		listview.setAdapter(adapter);
		mRefreshableView.setOnRefreshListener(this);

		adapter.setClickListener(new TopicListAdaptor.TopicItemClickListener() {
			@Override
			public void onViewLongClick(OrmTopic topic, int position) {
			}

			@Override
			public void onTotalSharedClicked(OrmTopic topic, TopicListAdaptor.ViewHolderTopic holderTopic, int position) {
				clickTotalShared(topic);
			}

			@Override
			public void onTotalLovedClicked(OrmTopic topic, TopicListAdaptor.ViewHolderTopic holderTopic, int position) {
				clickTotalLoved(topic);
			}

			@Override
			public void onTotalCommentsClicked(OrmTopic topic, TopicListAdaptor.ViewHolderTopic holderTopic, int position) {
				clickTotalComments(topic);
			}

			@Override
			public void onArtworkClicked(OrmTopic topic, TopicListAdaptor.ViewHolderTopic holderTopic, int position) {
				clickArtwork(topic);
			}

			@Override
			public void onFollowClicked(OrmTopic topic, TopicListAdaptor.ViewHolderTopic holderTopic, int position) {
				clickFollow(topic);
			}

			@Override
			public void onIconClicked(OrmTopic topic, TopicListAdaptor.ViewHolderTopic holderTopic, int position) {
				ActivityOthers.toActivity(ActivityFavShare.this, topic.getUserID(), topic.getUserName(), topic.getIconUrl(), topic.isFollowed());
			}

			@Override
			public void onIcon1Clicked(OrmTopic topic, TopicListAdaptor.ViewHolderTopic holderTopic, int position) {
				ActivityOthers.toActivity(ActivityFavShare.this, topic.getC1UserID(), topic.getC1UserName(), topic.getC1IconUrl(), false);
			}

			@Override
			public void onOriginalClicked(OrmTopic topic, TopicListAdaptor.ViewHolderTopic holderTopic, int position) {
				ActivityOthers.toActivity(ActivityFavShare.this, topic.getOriginalUserID(), topic.getOriginalUserName(), topic.getOriginalIconUrl(), topic.isFollowed());
			}

			@Override
			public void onAlbumClicked(OrmTopic topic, TopicListAdaptor.ViewHolderTopic holderTopic, int position) {
				MusicTrack track = new MusicTrack();
				track.setMusicID(topic.getMusicID());
				track.setTopicID(topic.getTopicID());
				track.setTitle(topic.getTitle());
				track.setArtist(topic.getArtist());
				// If the album belongs to the topic this screen is playing, the single view
				// attaches to the running service; otherwise it opens the track on its own.
				if (topic.getTopicID().equals(mCurPlayingTopicID)) {
					ActivitySingle.toActivitySingleFromService(ActivityFavShare.this, MRadarUtil.getDoresoMusicTrack(track),
							16);
				} else {
					ActivitySingle.toActivitySingle(ActivityFavShare.this, MRadarUtil.getDoresoMusicTrack(track), false,
							16, 0L);
				}
			}
		});

		// For the user's own list, a refresh happens only when the stored "favshare_lasttime"
		// check asks for one or the cache is empty. Another user's list is always fetched.
		if (obj_uid.equals(MRadar.Login.UID)) {
			if (MRadarUtil.isRefresh(getApplicationContext(), "favshare_lasttime") || mFavTopics.size() == 0)
				mRefreshableView.Refresh();
		} else {
			mRefreshableView.Refresh();
		}

	}

	private void clickTotalShared(OrmTopic topic) {
		DoresoMusicTrack track = new DoresoMusicTrack();
		// The topic's music id is passed as the track's md5, and both the original topic id and
		// this topic id go to the share screen.
		track.setMd5(topic.getMusicID());
		track.setName(topic.getTitle());
		track.setArtist(topic.getArtist());
		ActivityShare.toActivity(ActivityFavShare.this, track, topic.getOriginalTopicID(), topic.getTopicID());

	}

	private void clickTotalLoved(final OrmTopic topic) {
		progress.show();
		Logger.e(TAG, "onTotalLovedClicked fid = " + topic.getTopicID());
		// The token, type and object id go in the path parameters, and the uid goes in the POST
		// body.
		RequestParams pathParams = new RequestParams();
		pathParams.put("token", MRadar.Login.TOKEN);
		pathParams.put("type", "feed");
		pathParams.put("obj_id", String.valueOf(topic.getTopicID()));
		RequestParams postParams = new RequestParams();
		postParams.put("uid", MRadar.Login.UID);

		// Works as a toggle: a loved topic is sent to uncollect, any other topic to collect.
		if (topic.isLoved()) {

			MRadarRestClient.post("https://api.example/apptest/v2.php/sns/user/uncollect", pathParams, postParams, new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					Logger.e(TAG, "onSuccess = " + response.toString());
					progress.dismiss();
					// optInt returns 0 when "status" is missing, so a reply without it is handled
					// as a login check rather than as a failure.
					int status = response.optInt("status");
					// 0: login has to be checked again, 1: success
					if (status == 0) {
						MRadarUtil.LoginUtil.checkLogin(ActivityFavShare.this, response);
					} else if (status == 1) {
						// The count is adjusted locally rather than fetched again, for example 5
						// becomes 4. It is then persisted so the cache matches the screen.
						topic.setTotalLoved(topic.getTotalLoved() - 1);
						topic.setLoved(false);
						try {
							// The cast needs the topic to be an OrmTopicFav, which every row in
							// mFavTopics is when it comes from this table or from the parser.
							mSocialHelperAware.getHelper(obj_uid).getDaoTopicFav().update((OrmTopicFav) topic);
						} catch (SQLException e) {
							e.printStackTrace();
						}
						adapter.notifyDataSetChanged();
						MRadarUtil.show(ActivityFavShare.this, R.string.dosuccess);
					} else {
						MRadarUtil.show(ActivityFavShare.this, R.string.dofail);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					Logger.e(TAG, "onFailure statusCode = " + statusCode);
					MRadarUtil.show(ActivityFavShare.this, R.string.dofail);
					progress.dismiss();
				}

				// onFinish runs after success or failure, so the dialog is dismissed whichever
				// callback ran.
				@Override
				public void onFinish() {
					super.onFinish();
					progress.dismiss();
				}
			});
		} else {
			MRadarRestClient.post("https://api.example/apptest/v2.php/sns/user/collect", pathParams, postParams,
					new JsonHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
							Logger.e(TAG, "onSuccess = " + response.toString());
							progress.dismiss();
							int status = response.optInt("status");
							if (status == 0) {
								MRadarUtil.LoginUtil.checkLogin(ActivityFavShare.this, response);
							} else if (status == 1) {
								// Mirrors the uncollect branch: for example 5 becomes 6, and the
								// topic is marked loved before it is saved.
								topic.setTotalLoved(topic.getTotalLoved() + 1);
								topic.setLoved(true);
								try {
									mSocialHelperAware.getHelper(obj_uid).getDaoTopicFav().update((OrmTopicFav) topic);
								} catch (SQLException e) {
									e.printStackTrace();
								}
								adapter.notifyDataSetChanged();
								MRadarUtil.show(ActivityFavShare.this, R.string.dosuccess);
							} else {
								MRadarUtil.show(ActivityFavShare.this, R.string.dofail);
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
							Logger.e(TAG, "onFailure statusCode = " + statusCode);
							MRadarUtil.show(ActivityFavShare.this, R.string.dofail);
							progress.dismiss();
						}

						@Override
						public void onFinish() {
							super.onFinish();
							progress.dismiss();
						}
					});
		}
	}

	private void clickTotalComments(OrmTopic topic) {
		// Opens the comments for this topic id under the type "feed", the same type the collect
		// requests use.
		ActivityComment.toCommentSong(ActivityFavShare.this, String.valueOf(topic.getTopicID()), "feed");
	}

	private void clickArtwork(OrmTopic topic) {
		// The controller is shown as soon as the artwork is tapped, before any player callback
		// confirms playback.
		mIvFloatingController.setVisibility(View.VISIBLE);
		
		try {
			// There are three paths. If the tapped topic is already playing it is paused; if
			// another track is playing it is replaced; if nothing is playing the tapped topic
			// starts.
			if (AppMRadar.getInstance().getIPlayerService().isPlaying()) {

				MusicTrack curTrack = AppMRadar.getInstance().getIPlayerService().getPlaylist().getSelectedTrack();
				if (curTrack.getTopicID().equals(topic.getTopicID())) {
					AppMRadar.getInstance().getIPlayerService().pause();
				} else {
					// The id is stored before play() so that the callbacks fired by starting
					// playback already match it.
					mCurPlayingTopicID = topic.getTopicID();
					MusicTrack track = new MusicTrack();
					track.setMusicID(topic.getMusicID());
					track.setTopicID(topic.getTopicID());
					// A fresh one-track playlist replaces whatever queue the player held.
					Playlist playlist = new Playlist();
					playlist.addTrack(track);
					PlayerManager.getInstance().setPlaylist(playlist);
					AppMRadar.getInstance().getIPlayerService().play();
				}

			} else {
				mCurPlayingTopicID = topic.getTopicID();
				MusicTrack track = new MusicTrack();
				track.setMusicID(topic.getMusicID());
				track.setTopicID(topic.getTopicID());
				Playlist playlist = new Playlist();
				playlist.addTrack(track);
				PlayerManager.getInstance().setPlaylist(playlist);
				AppMRadar.getInstance().getIPlayerService().play();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void clickFollow(final OrmTopic topic) {
		progress.show();
		RequestParams pathParams = new RequestParams();
		pathParams.put("token", MRadar.Login.TOKEN);
		RequestParams postParams = new RequestParams();
		postParams.put("uid", MRadar.Login.UID);
		// The followed user is the topic's author, not this screen's obj_uid.
		postParams.put("obj_uid", String.valueOf(topic.getUserID()));

		// Works as a toggle: an author already followed is unfollowed, any other author is
		// followed.
		if (topic.isFollowed()) {
			MRadarRestClient.post("https://api.example/apptest/v2.php/sns/user/unfollow", pathParams, postParams, new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					Logger.e(TAG, "onSuccess = " + response.toString());
					progress.dismiss();
					int status = response.optInt("status");
					if (status == 0) {
						MRadarUtil.LoginUtil.checkLogin(ActivityFavShare.this, response);
					} else if (status == 1) {
						// On success every row by the same author is updated, not only the tapped
						// one.
						updateSquareFollowed(false, topic.getUserID());
					} else {
						MRadarUtil.show(getApplicationContext(), R.string.dofail);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					Logger.e(TAG, "onFailure statusCode = " + statusCode);
					MRadarUtil.show(getApplicationContext(), R.string.dofail);
					progress.dismiss();
				}

				@Override
				public void onFinish() {
					super.onFinish();
					progress.dismiss();
				}
			});
		} else {
			MRadarRestClient.post("https://api.example/apptest/v2.php/sns/user/follow", pathParams, postParams, new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					Logger.e(TAG, "onSuccess = " + response.toString());
					progress.dismiss();
					int status = response.optInt("status");
					if (status == 0) {
						MRadarUtil.LoginUtil.checkLogin(ActivityFavShare.this, response);
					} else if (status == 1) {
						updateSquareFollowed(true, topic.getUserID());
					} else {
						MRadarUtil.show(getApplicationContext(), R.string.dofail);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					Logger.e(TAG, "onFailure statusCode = " + statusCode);
					MRadarUtil.show(getApplicationContext(), R.string.dofail);
					progress.dismiss();
				}

				@Override
				public void onFinish() {
					super.onFinish();
					progress.dismiss();
				}
			});
		}
	}

	private void updateSquareFollowed(final boolean isFollowed, String userID) {
		// Every row whose author matches changes, so if three favorites share an author, all three
		// flip and are each written to the table.
		for (OrmTopic mFavTopic : mFavTopics) {
			OrmTopicFav topic = (OrmTopicFav) mFavTopic;
			if (topic.getUserID().equals(userID)) {
				topic.setFollowed(isFollowed);
				try {
					mSocialHelperAware.getHelper(obj_uid).getDaoTopicFav().update(topic);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}

		}

		// The list is redrawn once, after the whole loop.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Fetches the first page; unlike loadMore it sends no timeline.
	 */
	private void getDataFromNet() {
		RequestParams pathParams = new RequestParams();
		pathParams.add("token", MRadar.Login.TOKEN);
		pathParams.add("type", "feed");

		RequestParams postParams = new RequestParams();
		postParams.add("uid", MRadar.Login.UID);
		postParams.add("obj_uid", obj_uid);

		MRadarRestClient.post("https://api.example/apptest/v2.php/sns/user/get_collect_list", pathParams, postParams, new JsonHttpResponseHandler() {

			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				super.onSuccess(statusCode, headers, response);
				Logger.e("response", "response:" + response.toString());
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// The list is replaced only when checkLogin accepts the reply; otherwise the list
				// is left as it was.
				if (MRadarUtil.LoginUtil.checkLogin(getApplicationContext(), response)) {
					Logger.e("response", "response:" + response.toString());

					// The parsed page replaces the in-memory list completely.
					List<OrmTopicFav> list = TopicUtil.parseAndSaveTopicJSON(response, OrmTopicFav.class);
					mFavTopics.clear();
					mFavTopics.addAll(list);
					try {
						// The table is cleared before the batch save so that the cache holds
						// exactly this page; saving first and clearing after would wipe the new
						// rows.
						mSocialHelperAware.getHelper(obj_uid).clearTable(OrmTopicFav.class);
						mSocialHelperAware.getHelper(obj_uid).saveFavTopicsInBatchTasks(list);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// onFinish also runs after every outcome, so the refresh indicator is ended
					// even when checkLogin rejects the reply.
					mRefreshableView.finishRefreshing(true);
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				Logger.e("onFailure", responseString + "////");
				mRefreshableView.finishRefreshing(false);
			}

			@Override
			public void onFinish() {
				super.onFinish();
				mRefreshableView.finishRefreshing(false);
			}
		});
	}

	private void loadMore() {
		RequestParams pathParams = new RequestParams();
		pathParams.add("token", MRadar.Login.TOKEN);
		pathParams.add("type", "feed");
		// The timeline is the fav time of the last, oldest item in the list, so the server returns
		// the page after it; the empty-string concatenation turns it into text.
		pathParams.add("timeline", mFavTopics.get(mFavTopics.size() - 1).getFav_time() + "");

		RequestParams postParams = new RequestParams();
		postParams.add("uid", MRadar.Login.UID);
		postParams.add("obj_uid", obj_uid);

		MRadarRestClient.post("https://api.example/apptest/v2.php/sns/user/get_collect_list", pathParams, postParams, new JsonHttpResponseHandler() {

			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.e(TAG, "onSuccess = " + response.toString());
				List<OrmTopicFav> list = TopicUtil.parseAndSaveTopicJSON(response, OrmTopicFav.class);
				// Only non-empty pages are appended and saved; nothing is cleared here, so the
				// cache grows along with the list.
				if (list.size() > 0) {
					mFavTopics.addAll(list);
					try {
						mSocialHelperAware.getHelper(obj_uid).saveFavTopicsInBatchTasks(list);
					} catch (Exception e) {
						e.printStackTrace();
					}
					adapter.notifyDataSetChanged();
				}
				// A page shorter than 10 tells the view there is nothing more to load: 7 rows pass
				// true, 10 rows pass false.
				mRefreshableView.finishLoadMore(list.size() < 10);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				Logger.e(TAG, "onSuccess = " + response.toString());
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				Logger.e(TAG, "onFailure statusCode = " + statusCode);
				mRefreshableView.finishLoadMore();
				MRadarUtil.show(getApplicationContext(), R.string.loadfail);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Logger.e(TAG, "onFailure statusCode = " + statusCode);
				mRefreshableView.finishLoadMore();
				MRadarUtil.show(getApplicationContext(), R.string.loadfail);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		// The floating controller is the only view handled here.
		case R.id.floating_controller:
			try {
				if (AppMRadar.getInstance().getIPlayerService().isPlaying()) {

					MusicTrack curTrack = AppMRadar.getInstance().getIPlayerService().getPlaylist().getSelectedTrack();
					// Playback is paused only if the selected track is this screen's topic; a
					// track started elsewhere keeps playing.
					if (curTrack.getTopicID().equals(mCurPlayingTopicID)) {
						AppMRadar.getInstance().getIPlayerService().pause();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		default:
			break;
		}
}

	@Override
	public void onTrackStart(MusicTrack track) {
		// The controller follows only this screen's topic, but the list is redrawn for every track
		// so the rows can show the new play state.
		if (track.getTopicID().equals(mCurPlayingTopicID)) {
			mIvFloatingController.setVisibility(View.VISIBLE);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onTrackPause(MusicTrack track) {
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
			mIvFloatingController.setVisibility(View.VISIBLE);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onTrackBuffering(int percentage) {
	}

	@Override
	public void onTrackProgress(long miliSeconds) {
	}

	/**
	 * Any track error redraws the list so that no row keeps showing a playing state.
	 */
	@Override
	public boolean onTrackError(int e, MusicTrack track) {
		adapter.notifyDataSetChanged();
		return false;
	}

	@Override
	public void onTrackPreparing(MusicTrack track) {
	}

	@Override
	public void onTrackPrepared(MusicTrack track) {
		// Once this screen's track is prepared, a "listen" count is sent and each row with that
		// topic id gains one listen locally. The new count is not written to the table.
		if (track.getTopicID().equals(mCurPlayingTopicID)) {
			mIvFloatingController.setVisibility(View.VISIBLE);
			MRadarUtil.CountUtil.sendCountUpdata("listen", track.getTopicID() + "");
			for (OrmTopic topic : mFavTopics) {
				if (topic.getTopicID().equals(mCurPlayingTopicID)) {
					topic.setTotalListened(topic.getTotalListened() + 1);
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onTrackCached(MusicTrack track) {
	}

	@Override
	public void onRefresh(RefreshableView view) {
		getDataFromNet();
	}

	@Override
	public void onLoadMore(RefreshableView view) {
		loadMore();
	}

	@Override
	public long getLastUpdateTime(RefreshableView view) {
		// The same stored key is read whichever user's list is shown.
		return MRadarUtil.getRefreshLastTime(getApplicationContext(), "favshare_lasttime");
	}

	@Override
	public void setLastUpdateTime(RefreshableView view, long time) {
		// Only the user's own list saves the time, so viewing another user's favorites does not
		// move the timer that the check in initView reads.
		if (obj_uid.equals(MRadar.Login.UID)) {
			MRadarUtil.saveRefreshLastTime(getApplicationContext(), time, "favshare_lasttime");
		}
	}
}

/*
 * Shows the plaza feed in a pull-to-refresh list. refresh asks PLAZA_FEEDS for the newest ten
 * posts and replaces mOrmTopics; loadMore asks for ten posts after the last post's id and appends
 * them; both pass the change to TopicListAdaptor through notifyDataSetChanged. Row taps come back
 * through TopicItemClickListener and open other screens, toggle a post's collect state, or play a
 * post's song through the player service. The fragment is also a player listener under id 20: it
 * uses mCurPlayingTopicID, set when a cover tap starts playback, to show the floating pause button
 * and to count listens for that post. The first onShow triggers the initial load.
 */
package com.brirebex.musicclient.googleplay;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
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
import com.brirebex.musicclient.util.MRadarUrl;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.util.PlazaListViewOnScrollListener;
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
import org.json.JSONObject;

/**
 * The PLAZA tab: the latest posts of all users (MRadarUrl.PLAZA_FEEDS), newest first, pulled to
 * refresh and paged 10 at a time, as ActivityOthersShare lists one user's posts. The title bar
 * slides away while the list scrolls up (PlazaListViewOnScrollListener). A post's comments open
 * ActivityFeedInfo for a result, which brings back the post's comment count.
 */
public class FragmentPlaza extends FragmentBase implements ActivityMain.OnMainListener, OnClickListener,
		PlayerEngineListener, PullToRefreshListener {

	private static final String TAG = "FragmentPlaza";

	/** The result code ActivityFeedInfo answers with (its "type" extra). */
	public static final int TYPE_FEED_INFO = 1;
	private static final int REQUEST_FEED_INFO = 1;
	/**
	 * The key under which this fragment registers with PlayerManager; onDestroyView removes the
	 * same key.
	 */
	private static final int PLAY_LISTENER_ID = 20;
	/**
	 * Posts per request; a load-more page shorter than this ends paging.
	 */
	private static final int PAGE = 10;

	private ProgressDialog progress;
	private List<OrmTopic> mOrmTopics = new ArrayList<OrmTopic>();
	private RefreshableView mRefreshableView;
	private TopicListAdaptor adapter;
	private View mIvReturnTop;
	private ImageView mIvFloatingController;
	private PlazaListViewOnScrollListener mHeadScrollListener;
	/**
	 * The topic id last started from a cover tap. It starts empty, and the player callbacks
	 * compare each track's topic id with it.
	 */
	private String mCurPlayingTopicID = "";
	/**
	 * Set on the first onShow, so the initial load runs only once.
	 */
	private boolean mLoaded;

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The player listener is removed together with the view, since its callbacks touch the
		// adapter and the floating button.
		PlayerManager.getInstance().removePlayListener(PLAY_LISTENER_ID);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_plaza, container, false);

		progress = new ProgressDialog(mActivity);
		progress.setMessage(MRadarUtil.getString(mActivity, R.string.loading));
		// One dialog is reused for every collect request, and the user may cancel it while
		// waiting.
		progress.setCancelable(true);

		mIvReturnTop = root.findViewById(R.id.return_top);
		mIvReturnTop.setOnClickListener(this);
		mIvFloatingController = (ImageView) root.findViewById(R.id.floating_controller);
		mIvFloatingController.setOnClickListener(this);
		// Stays invisible until a cover tap, or a start of the current topic's track, shows it
		// (not when isCH holds); pause and stop hide it again.
		mIvFloatingController.setVisibility(View.INVISIBLE);

		mRefreshableView = (RefreshableView) root.findViewById(R.id.refresh_view);
		adapter = new TopicListAdaptor(mActivity, mOrmTopics, TopicListAdaptor.TYPE_OTHERS);
		mRefreshableView.getListView().setAdapter(adapter);

		mHeadScrollListener = new PlazaListViewOnScrollListener(mActivity, root.findViewById(R.id.plaza_head));
		mRefreshableView.setScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mHeadScrollListener.onScrollStateChanged(view, scrollState);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				mHeadScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				// The return-to-top button shows once the first visible row is past row 0.
				mIvReturnTop.setVisibility(firstVisibleItem > 0 ? View.VISIBLE : View.INVISIBLE);
			}
		});

		adapter.setClickListener(new TopicItemClickListener() {
			@Override
			public void onViewLongClick(OrmTopic ormTopic, int p) {
			}

			@Override
			public void onTotalSharedClicked(OrmTopic ormTopic, ViewHolderTopic holder, int p) {
				// A re-share needs only the md5, name and artist, built here from the post; the
				// original post's id and this post's id go along with it.
				DoresoMusicTrack track = new DoresoMusicTrack();
				track.setMd5(ormTopic.getMusicID());
				track.setName(ormTopic.getTitle());
				track.setArtist(ormTopic.getArtist());
				ActivityShare.toActivity(mActivity, track, ormTopic.getOriginalTopicID(), ormTopic.getTopicID());
			}

			@Override
			public void onTotalLovedClicked(OrmTopic ormTopic, ViewHolderTopic holder, int p) {
				clickTotalLoved(ormTopic);
			}

			@Override
			public void onTotalCommentsClicked(OrmTopic ormTopic, ViewHolderTopic holder, int p) {
				openFeedInfo(ormTopic, p);
			}

			@Override
			public void onOriginalClicked(OrmTopic ormTopic, ViewHolderTopic holder, int p) {
				ActivityFeedInfo.toActivity(mActivity, ormTopic.getOriginalTopicID());
			}

			@Override
			public void onIconClicked(OrmTopic ormTopic, ViewHolderTopic holder, int p) {
				ActivityOthers.toActivity(mActivity, ormTopic.getUserID(), ormTopic.getUserName(), ormTopic.getIconUrl(),
						ormTopic.isFollowed());
			}

			@Override
			public void onIcon1Clicked(OrmTopic ormTopic, ViewHolderTopic holder, int p) {
			}

			@Override
			public void onFollowClicked(OrmTopic ormTopic, ViewHolderTopic holder, int p) {
			}

			@Override
			public void onArtworkClicked(OrmTopic topic, ViewHolderTopic holder, int p) {
				clickArtwork(topic);
			}

			@Override
			public void onAlbumClicked(OrmTopic topic, ViewHolderTopic holder, int p) {
				MusicTrack track = new MusicTrack();
				track.setMusicID(topic.getMusicID());
				track.setTopicID(topic.getTopicID());
				track.setTitle(topic.getTitle());
				track.setArtist(topic.getArtist());

				// A tap on the album of the post playing now opens its song screen, passing 15
				// when the post is the logged-in user's and 14 otherwise; the album of any other
				// post is queued and played.
				if (mCurPlayingTopicID.equals(topic.getTopicID())) {
					ActivitySingle.toActivitySingleFromService(mActivity, MRadarUtil.getDoresoMusicTrack(track),
							MRadar.Login.UID.equals(topic.getUserID()) ? 15 : 14);
				} else {
					MRadarUtil.addPlayListAndPlay(mActivity, topic, false);
				}
			}
		});

		// A tap on a post opens it as its comments do; the load-more footer is no post.
		mRefreshableView.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position < mOrmTopics.size()) {
					openFeedInfo(mOrmTopics.get(position), position);
				}
			}
		});

		mRefreshableView.setOnRefreshListener(this);
		// The player's events redraw the covers and the floating pause button of this list.
		PlayerManager.getInstance().setPlayEngineListener(this, PLAY_LISTENER_ID);
		return root;
	}

	@Override
	public void initFragment() {
		super.initFragment();
		setTitle(R.string.plaza_title);
	}

	@Override
	protected void onShow() {
		ActivityMain main = (ActivityMain) mActivity;
		main.setListener(this);
		main.fragmentResume();
		main.addGuideView(0);
		// The first show loads the plaza; later shows keep the list as it was left.
		if (!mLoaded) {
			mLoaded = true;
			mRefreshableView.Refresh();
		}
	}

	@Override
	protected void onHidden() {
		// The header listener is flushed on hiding, as it is on return-to-top and refreshAgain.
		mHeadScrollListener.flush();
	}

	/** ActivityFeedInfo with the post, and the position and type it answers with. */
	private void openFeedInfo(OrmTopic topic, int position) {
		// The post is sent with iscache set, and its position comes back in the result so
		// onActivityResult can find the row.
		Intent intent = new Intent(mActivity, ActivityFeedInfo.class);
		intent.putExtra("ormtopic", topic);
		intent.putExtra("iscache", true);
		intent.putExtra("position", position);
		intent.putExtra("type", TYPE_FEED_INFO);
		startActivityForResult(intent, REQUEST_FEED_INFO);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any answer other than ActivityFeedInfo's TYPE_FEED_INFO with data is ignored.
		if (requestCode != REQUEST_FEED_INFO || resultCode != TYPE_FEED_INFO || data == null) {
			return;
		}
		int position = data.getIntExtra("position", -1);
		// A missing or stale position (-1, or past a list shortened by a refresh) is skipped; a
		// missing commentnum keeps the current count.
		if (position >= 0 && position < mOrmTopics.size()) {
			mOrmTopics.get(position).setTotalComments(data.getIntExtra("commentnum", mOrmTopics.get(position).getTotalComments()));
			adapter.notifyDataSetChanged();
		}
	}

	private void refresh() {
		RequestParams head = new RequestParams();
		head.put("token", MRadar.Login.TOKEN);
		// Without a max_id the request returns the newest page.
		head.put("count", String.valueOf(PAGE));

		RequestParams body = new RequestParams();
		body.put("uid", MRadar.Login.UID);

		MRadarRestClient.post(MRadarUrl.PLAZA_FEEDS, head, body, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// An object in place of an array changes nothing; the list stays as it was.
				Logger.e(TAG, "onSuccess = " + response.toString());
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				List<OrmTopic> list = TopicUtil.parseAndSaveTopicJSON(response, OrmTopic.class);
				// A refresh replaces the whole list, dropping any pages loaded before.
				mOrmTopics.clear();
				mOrmTopics.addAll(list);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				MRadarUtil.show(mActivity, R.string.dofail);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				MRadarUtil.show(mActivity, R.string.dofail);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
				MRadarUtil.show(mActivity, R.string.dofail);
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// onFinish follows both success and failure, so the pull header closes in either
				// case.
				mRefreshableView.finishRefreshing(true);
			}
		});
	}

	private void loadMore() {
		RequestParams head = new RequestParams();
		head.put("token", MRadar.Login.TOKEN);
		// Paging goes by the id of the last post shown, so the list must hold at least one post
		// when this runs.
		head.put("max_id", String.valueOf(mOrmTopics.get(mOrmTopics.size() - 1).getTopicID()));
		head.put("count", String.valueOf(PAGE));

		RequestParams body = new RequestParams();
		body.put("uid", MRadar.Login.UID);

		MRadarRestClient.post(MRadarUrl.PLAZA_FEEDS, head, body, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Logger.e(TAG, "onSuccess = " + response.toString());
				mRefreshableView.finishLoadMore();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				List<OrmTopic> list = TopicUtil.parseAndSaveTopicJSON(response, OrmTopic.class);
				if (list.size() > 0) {
					mOrmTopics.addAll(list);
					adapter.notifyDataSetChanged();
				}
				// A short page ends paging: 10 posts leave loading on, while 7 mark the end.
				mRefreshableView.finishLoadMore(list.size() < PAGE);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				mRefreshableView.finishLoadMore();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				mRefreshableView.finishLoadMore();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
				mRefreshableView.finishLoadMore();
			}
		});
	}

	/** Collects the post, or uncollects it when it is loved already. */
	private void clickTotalLoved(final OrmTopic topic) {
		progress.show();

		RequestParams head = new RequestParams();
		head.put("token", MRadar.Login.TOKEN);
		head.put("type", "feed");
		head.put("obj_id", String.valueOf(topic.getTopicID()));

		RequestParams body = new RequestParams();
		body.put("uid", MRadar.Login.UID);

		// The loved state at tap time picks uncollect or collect and, on success, the direction of
		// the count change.
		final boolean loved = topic.isLoved();
		String url = loved ? "https://api.feeds.example/apptest/v2.php/sns/user/uncollect"
				: "https://api.feeds.example/apptest/v2.php/sns/user/collect";
		MRadarRestClient.post(url, head, body, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				int status = response.optInt("status");
				// Status 0 goes to the login check and 1 is success: a loved post with 5 loves
				// becomes unloved with 4, and an unloved one with 5 becomes loved with 6. Any
				// other status shows a failure.
				if (status == 0) {
					MRadarUtil.LoginUtil.checkLogin(mActivity, response);
				} else if (status == 1) {
					topic.setTotalLoved(topic.getTotalLoved() + (loved ? -1 : 1));
					topic.setLoved(!loved);
					adapter.notifyDataSetChanged();
					MRadarUtil.show(mActivity, R.string.dosuccess);
				} else {
					MRadarUtil.show(mActivity, R.string.dofail);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				MRadarUtil.show(mActivity, R.string.dofail);
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// Dismissed once the answer arrives, whatever it was, unless the user has
				// cancelled it already.
				if (progress.isShowing()) {
					progress.dismiss();
				}
			}
		});
	}

	private void clickArtwork(final OrmTopic topic) {
		// The floating button is not shown when isCH holds.
		if (!MRadarUtil.isCH(mActivity)) {
			mIvFloatingController.setVisibility(View.VISIBLE);
		}
		try {
			// A tap on the cover of the post whose song is playing pauses it and leaves
			// mCurPlayingTopicID unchanged; any other tap records the post's id and plays its
			// song.
			if (AppMRadar.getInstance().getIPlayerService().isPlaying()) {
				MusicTrack curTrack = AppMRadar.getInstance().getIPlayerService().getPlaylist().getSelectedTrack();
				if (curTrack.getTopicID().equals(topic.getTopicID())) {
					AppMRadar.getInstance().getIPlayerService().pause();
					return;
				}
			}
			mCurPlayingTopicID = topic.getTopicID();
			MRadarUtil.addPlayListAndPlay(mActivity, topic, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.return_top:
				// Switching stackFromBottom on and back off makes the list lay out again from its
				// first row, which brings it back to the top.
				if (!mRefreshableView.getListView().isStackFromBottom()) {
					mRefreshableView.getListView().setStackFromBottom(true);
				}
				mRefreshableView.getListView().setStackFromBottom(false);
				mHeadScrollListener.flush();
				break;
			case R.id.floating_controller:
				try {
					if (AppMRadar.getInstance().getIPlayerService().isPlaying()) {
						MusicTrack curTrack = AppMRadar.getInstance().getIPlayerService().getPlaylist().getSelectedTrack();
						// Pauses only when the playing track belongs to the post last started from
						// this list.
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

	// ---------------------------------------------------------------- ActivityMain.OnMainListener

	@Override
	public boolean isRecord() {
		// The plaza has no recording, so the recording hooks do nothing.
		return false;
	}

	@Override
	public void widgetRecord() {
	}

	@Override
	public boolean onBackListener() {
		// BACK is left to ActivityMain.
		return false;
	}

	/** A tap on the PLAZA tab while it shows: back to the top and refresh. */
	@Override
	public void refreshAgain() {
		// Jumps to row 0 before refreshing, and flushes the header listener as return-to-top does.
		mRefreshableView.getListView().setSelection(0);
		mHeadScrollListener.flush();
		mRefreshableView.Refresh();
	}

	@Override
	public void guide(String type) {
		((ActivityMain) mActivity).removeGuideView(type);
	}

	// ---------------------------------------------------------------- PullToRefreshListener

	@Override
	public void onRefresh(RefreshableView whichView) {
		// Pull-down loads are routed to refresh and footer loads to loadMore.
		refresh();
	}

	@Override
	public void onLoadMore(RefreshableView whichView) {
		loadMore();
	}

	@Override
	public long getLastUpdateTime(RefreshableView whichView) {
		return 0;
	}

	@Override
	public void setLastUpdateTime(RefreshableView whichView, long lastUpdate) {
	}

	// ---------------------------------------------------------------- PlayerEngineListener

	@Override
	public void onTrackStart(MusicTrack track) {
		// The floating button comes back only for the post started from this list, and not when
		// isCH holds; every event redraws the rows.
		if (track.getTopicID().equals(mCurPlayingTopicID) && !MRadarUtil.isCH(mActivity)) {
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
		onTrackStart(track);
	}

	@Override
	public void onTrackBuffering(int percentage) {
	}

	@Override
	public void onTrackProgress(long progress) {
	}

	@Override
	public boolean onTrackError(int which, MusicTrack track) {
		adapter.notifyDataSetChanged();
		return false;
	}

	@Override
	public void onTrackPreparing(MusicTrack track) {
	}

	@Override
	public void onTrackPrepared(MusicTrack track) {
		// Each prepared track is counted as a listen for its topic, and each loaded post whose id
		// matches mCurPlayingTopicID shows one more listen.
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
}

/*
 * Shows the user's profile header, counts of local songs and song lists, and follow, fan and claim
 * counters, and sends taps on each entry to another screen. onCreate gets the playlist helper and
 * the resting header height. onCreateView binds the views, stretches the header frame while the
 * user drags down, shrinks it back with HideHeaderTask on release, and registers a refresh
 * receiver. Each onShow redraws from the static MRadar.Login fields through refreshView, then asks
 * the server for user info, whose reply fills the three counters. onDestroy closes the helper and
 * sets it to null, which the network callback checks before touching views.
 */
package com.brirebex.musicclient.googleplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;
import com.brirebex.musicclient.download.DownloadManager;
import com.brirebex.musicclient.orm.history.HistoryHelper;
import com.brirebex.musicclient.orm.playlist.PlaylistHelper;
import com.brirebex.musicclient.util.InfoUtils;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.widget.CircleView;
import com.brirebex.musicclient.widget.RoundImageView;
import com.brirebex.musicclient.widget.StretchScrollView;

import java.sql.SQLException;

import org.json.JSONObject;

/**
 * 
 * 个人信息主界面
 * 
 */
public class FragmentPersonal extends FragmentBase implements View.OnClickListener, ActivityMain.OnMainListener {

	public static final String TAG = "FragmentPersonal";

	private LinearLayout.LayoutParams mParams;
	private FrameLayout mFrame;
	private TextView mNumLocal;
	private TextView mNumSongList;
	private TextView mName;
	private RoundImageView mIcon;
	private TextView mIdesc;
	private ImageView mSex;
	private TextView mTvFollowCount;
	private TextView mTvFanCount;

	private int mMinHeight;

	private int mLastMove;
	private PlaylistHelper mPlayListHelper;
	private RefreshReceiver mRefreshReceiver;
	private CircleView mNewClaimNotify;
	private TextView mTVClaimCount;

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the fragment, so
	 * refreshView runs there when the receiver posts. Message contents are ignored.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			refreshView();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPlayListHelper = PlaylistHelper.getHelper(mActivity);
		InfoUtils.savePersonalTips(mActivity);
		// Resting header height in pixels; the drag stretch is added on top of it and
		// HideHeaderTask shrinks back to it.
		mMinHeight = getResources().getDimensionPixelSize(R.dimen.personal_viewpager_height);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_personal, container, false);

		mNewClaimNotify = (CircleView) root.findViewById(R.id.circle_red);

		mFrame = (FrameLayout) root.findViewById(R.id.frame);
		// This is the frame's own LayoutParams object; it is changed in place and reapplied with
		// setLayoutParams so the new height takes effect.
		mParams = (LinearLayout.LayoutParams) mFrame.getLayoutParams();
		StretchScrollView scrollView = (StretchScrollView) root.findViewById(R.id.scrollview);
		scrollView.setTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mLastMove = (int) event.getRawY();
					break;
				case MotionEvent.ACTION_MOVE:

					// A MOVE with no recorded DOWN (mLastMove still 0) takes the current position
					// as its origin, so its first offset is 0.
					if (mLastMove == 0)
						mLastMove = (int) event.getRawY();
					int offset = (int) (event.getRawY() - mLastMove);
					// The header grows by a third of the finger distance. With mMinHeight 300 and
					// a 450 px drag, offset/3 is 150 and the height becomes 450. Once offset/3
					// reaches 300 the height stops changing, and upward drags (negative offset)
					// leave it alone.
					if (offset > 0 && (offset / 3 < mMinHeight)) {
						mParams.height = mMinHeight + offset / 3;
						mFrame.setLayoutParams(mParams);
					}
					break;

				case MotionEvent.ACTION_UP:
					// 执行图片渐变至mMinHeight高度的动画
					new HideHeaderTask().execute();
					break;
				}

				// Returning false lets the scroll view still handle the event, so content scrolls
				// as usual.
				return false;
			}
		});

		root.findViewById(R.id.linear_me).setOnClickListener(this);
		mSex = (ImageView) root.findViewById(R.id.iv_sex);
		mName = (TextView) root.findViewById(R.id.tv_user);
		mIcon = (RoundImageView) root.findViewById(R.id.iv_user);
		mIdesc = (TextView) root.findViewById(R.id.tv_sign);
		// An empty description falls back to the default signature string.
		if (TextUtils.isEmpty(MRadar.Login.IDESC)) {
			mIdesc.setText(MRadarUtil.getString(mActivity, R.string.app_sign));
		} else {
			mIdesc.setText(MRadar.Login.IDESC);
		}
		initMyMusicViews(root);

		mTvFollowCount = (TextView) root.findViewById(R.id.tv_follow);
		mTvFanCount = (TextView) root.findViewById(R.id.tv_fans);
		mTVClaimCount = (TextView) root.findViewById(R.id.tv_claim);

		mTvFollowCount.setOnClickListener(this);
		mTvFanCount.setOnClickListener(this);
		mTVClaimCount.setOnClickListener(this);

		// Counters read "0" plus a label until getInfo's reply arrives; the format is count,
		// newline, label.
		mTvFollowCount.setText("0\n" + MRadarUtil.getString(getActivity(), R.string.personal_btn_follow));
		mTvFanCount.setText("0\n" + MRadarUtil.getString(getActivity(), R.string.personal_btn_followed));
		mTVClaimCount.setText("0\n" + MRadarUtil.getString(getActivity(), R.string.claim_num));

		// 注册本地歌曲刷新广播
		if (mRefreshReceiver == null) {
			mRefreshReceiver = new RefreshReceiver();
			IntentFilter refreshFilter = new IntentFilter("com.brirebex.musicclient.refresh");
			// Registered with the first created view and released in onDestroy.
			mActivity.registerReceiver(mRefreshReceiver, refreshFilter);
		}

		return root;
	}

	@Override
	protected void onLeftMenuClicked() {
		super.onLeftMenuClicked();
		ActivityAddUser.toActivity(getActivity());
	}

	@Override
	protected void onShow() {
		// Cached login state is drawn at once; getInfo then updates it from the server
		// asynchronously.
		refreshView();
		getInfo();
		((ActivityMain) mActivity).setListener(this);
		((ActivityMain) mActivity).fragmentResume();
		// Sets the left menu icon; a tap there opens ActivityAddUser through onLeftMenuClicked.
		setLeftMenuBackground(R.drawable.sel_personal_add);
		try {
			HistoryHelper historyHelper = HistoryHelper.getHelper(mActivity);
			// The red dot shows when history holds any new claims. An exception from the lookup is
			// logged and the dot keeps its previous visibility.
			if (historyHelper.getNewClaimCount() > 0) {
				mNewClaimNotify.setVisibility(View.VISIBLE);
			} else {
				mNewClaimNotify.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void initMyMusicViews(View view) {
		View linear_music_local = view.findViewById(R.id.personal_music_local);
		View linear_music_songMenu = view.findViewById(R.id.personal_music_songlist);
		View linear_help = view.findViewById(R.id.linear_help);
		View linear_shareList = view.findViewById(R.id.linear_sharelist);
		View linear_music_favourite = view.findViewById(R.id.personal_music_favourite);
		View linear_favShare = view.findViewById(R.id.linear_favshare);
		View linear_setting = view.findViewById(R.id.personal_setting);
		// The song list entry is hidden unless MRadarUtil.isCH returns true.
		if (!MRadarUtil.isCH(mActivity)) {
			linear_music_songMenu.setVisibility(View.GONE);
		}

		linear_music_local.setOnClickListener(this);
		linear_music_songMenu.setOnClickListener(this);
		linear_help.setOnClickListener(this);
		linear_shareList.setOnClickListener(this);
		linear_music_favourite.setOnClickListener(this);
		linear_favShare.setOnClickListener(this);
		linear_setting.setOnClickListener(this);

		mNumLocal = (TextView) view.findViewById(R.id.tv_num_local);
		mNumSongList = (TextView) view.findViewById(R.id.tv_num_songlist);
	}

	/**
	 * Description:滑动图片至指定高度动画效果
	 * 
	 */
	class HideHeaderTask extends AsyncTask<Void, Integer, Integer> {

		/**
		 * Steps the height down 20 px every 10 ms and publishes each step. From 450 with a minimum
		 * of 300 it publishes 430, 410, ..., 310; the next value, 290, is at or below 300, so the
		 * loop stops and returns 300. A header already at or below the minimum publishes nothing.
		 */
		@Override
		protected Integer doInBackground(Void... params) {
			int margin = mParams.height;

			while (true) {
				margin = margin - 20;
				if (margin <= mMinHeight) {
					margin = mMinHeight;
					break;
				}
				publishProgress(margin);
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			return mMinHeight;
		}

		/**
		 * Runs on the UI thread and applies each intermediate height.
		 */
		protected void onProgressUpdate(Integer... margins) {
			mParams.height = margins[0].intValue();
			mFrame.setLayoutParams(mParams);
		};

		@Override
		protected void onPostExecute(Integer margin) {
			// Snaps to exactly mMinHeight, because 20 px steps may not land on it.
			mParams.height = margin.intValue();
			mFrame.setLayoutParams(mParams);
		}
	}

	class RefreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reloads download data first; the empty message then makes mHandler call refreshView.
			DownloadManager.getInstance(mActivity.getApplicationContext()).reloadData();
			mHandler.obtainMessage().sendToTarget();
		}
	}

	/**
	 * With no UID, it resets the header and counters to the not-logged-in state. With both UID and
	 * NAME, it shows the avatar, name, description and gender icon. A UID without a NAME leaves
	 * the header as it is. The local song and song list counts are updated in every case.
	 */
	private void refreshView() {
		if (TextUtils.isEmpty(MRadar.Login.UID)) {
			mName.setText(MRadarUtil.getString(mActivity, R.string.personal_notlogin));
			mIdesc.setText(MRadarUtil.getString(mActivity, R.string.app_sign));

			mIcon.setImageResource(0);
			mSex.setBackgroundResource(0);
			mTvFollowCount.setText("0\n" + MRadarUtil.getString(getActivity(), R.string.personal_btn_follow));
			mTvFanCount.setText("0\n" + MRadarUtil.getString(getActivity(), R.string.personal_btn_followed));
			mTVClaimCount.setText("0\n" + MRadarUtil.getString(getActivity(), R.string.claim_num));
		} else if (!TextUtils.isEmpty(MRadar.Login.UID) && !TextUtils.isEmpty(MRadar.Login.NAME)) {
			Logger.e(TAG, new StringBuilder(String.valueOf(MRadarUtil.LoginUtil.getIconUrl())).append("\n").append(MRadar.Login.IDESC).toString());
			AppMRadar.getInstance().getFinalBitmap().display(mIcon, MRadarUtil.LoginUtil.getIconUrl(), false);
			mName.setText(MRadar.Login.NAME);
			mIdesc.setText(MRadar.Login.IDESC);
			// GENDER 0 shows the male icon; any other value shows the female one.
			if (MRadar.Login.GENDER == 0) {
				mSex.setBackgroundResource(R.drawable.personal_male);
			} else {
				mSex.setBackgroundResource(R.drawable.personal_female);
			}
		}

		try {
			// Counts rows in the local table; an SQLException is logged and the previous text
			// stays.
			long num_local = mPlayListHelper.getDao_local().countOf();
			mNumLocal.setText("" + num_local + MRadarUtil.getString(mActivity, R.string.songmenu_shou));
		} catch (SQLException e) {
			e.printStackTrace();
		}
		long num_songList = mPlayListHelper.getSonglistCount();
		mNumSongList.setText("" + num_songList + MRadarUtil.getString(mActivity, R.string.songmenu_ge));
	}

	private void getInfo() {
		// Without a UID no request is made and the counters keep their current values.
		if (TextUtils.isEmpty(MRadar.Login.UID)) {
			return;
		}
		MRadarRestClient.get("https://app.musicservice.example/v4/user/info?uid=" + MRadar.Login.UID, null,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, org.apache.http.Header[] headers, JSONObject json) {
						super.onSuccess(statusCode, headers, json);
						JSONObject data = json.optJSONObject("data");
						// Login state is saved from the reply before the check, so refreshView
						// reads the updated fields.
						MRadarUtil.LoginUtil.saveLoginInfo(mActivity, data);

						// Counts are updated only when a name is known and the fragment is not
						// destroyed (onDestroy clears the helper). Keys missing from the reply show 0.
						if (!TextUtils.isEmpty(MRadar.Login.NAME) && mPlayListHelper != null) {
							refreshView();
							try {
								mTvFollowCount.setText(data.optInt("following", 0) + "\n"
										+ MRadarUtil.getString(getActivity(), R.string.personal_btn_follow));
								mTvFanCount.setText(data.optInt("followed_by", 0) + "\n"
										+ MRadarUtil.getString(getActivity(), R.string.personal_btn_followed));
								mTVClaimCount.setText(data.optInt("discover", 0) + "\n"
										+ MRadarUtil.getString(getActivity(), R.string.claim_num));

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onFailure(int statusCode, org.apache.http.Header[] headers, String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString, throwable);
					}
				});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Nulling the helper is how the pending getInfo callback knows not to update views.
		if (mPlayListHelper != null) {
			mPlayListHelper.close();
			mPlayListHelper = null;
		}
		try {
			// An exception from unregistering, such as for a receiver that was never registered,
			// is logged.
			mActivity.unregisterReceiver(mRefreshReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// Entries that need a session send a user with no UID to login instead. Most targets open
		// through their toActivity helpers; the rest set intent, which is started once at the end.
		Intent intent = null;
		switch (v.getId()) {
		case R.id.linear_me:
			if (TextUtils.isEmpty(MRadar.Login.UID)) {
				ActivityLogin.toActivity(mActivity);
			} else {
				ActivityOthers.toActivity(getActivity(), MRadar.Login.UID, MRadar.Login.NAME, MRadarUtil.LoginUtil.getIconUrl(), false);
			}
			MobclickAgent.onEvent(mActivity, "personal_icon");
			break;
		// The follow, fan and claim lists open even without a UID, passing the current login
		// values.
		case R.id.tv_follow:
			ActivityFollowList.toActivity(getActivity(), MRadar.Login.UID, MRadar.Login.NAME);
			break;
		case R.id.tv_fans:
			ActivityFanList.toActivity(getActivity(), MRadar.Login.UID, MRadar.Login.NAME);
			break;
		case R.id.tv_claim:
			ActivityComList.toActivity(getActivity(), MRadar.Login.UID, MRadar.Login.NAME, 2);
			break;
		case R.id.personal_music_local:
			intent = new Intent(mActivity, ActivityLocalList.class);
			break;
		case R.id.personal_music_songlist:
			if (TextUtils.isEmpty(MRadar.Login.UID)) {
				ActivityLogin.toActivity(mActivity);
			} else {
				intent = new Intent(mActivity, ActivitySongMenu.class);
			}
			break;
		case R.id.linear_help:
			if (TextUtils.isEmpty(MRadar.Login.UID)) {
				ActivityLogin.toActivity(mActivity);
			} else {
				ActivityOtherHelp.toActivity(mActivity, MRadar.Login.UID, MRadar.Login.NAME);
			}
			break;
		case R.id.linear_sharelist:
			if (TextUtils.isEmpty(MRadar.Login.UID)) {
				ActivityLogin.toActivity(mActivity);
			} else {
				ActivityOthersShare.toActivity(mActivity, MRadar.Login.UID, MRadar.Login.NAME, 2);
			}
			break;
		case R.id.personal_music_favourite:
			if (TextUtils.isEmpty(MRadar.Login.UID)) {
				ActivityLogin.toActivity(mActivity);
			} else {
				ActivityFavourite.toActivity(mActivity);
			}
			break;
		case R.id.linear_favshare:
			if (TextUtils.isEmpty(MRadar.Login.UID)) {
				ActivityLogin.toActivity(mActivity);
			} else {
				intent = new Intent(mActivity, ActivityFavShare.class);
				// The user's own UID is passed as obj_uid, so the screen shows this user's
				// entries.
				intent.putExtra("obj_uid", MRadar.Login.UID);
			}
			break;
		case R.id.personal_setting:
			intent = new Intent(mActivity, ActivitySetting.class);
			break;
		}
		if (intent != null)
			startActivity(intent);
	}

	@Override
	public boolean onBackListener() {
		// Returns false, so this fragment does not consume the back press.
		return false;
	}

	@Override
	public void initFragment() {
		super.initFragment();
		setTitle(R.string.personal_title);
	}

	@Override
	public boolean isRecord() {
		return false;
	}

	@Override
	public void widgetRecord() {

	}

	@Override
	public void refreshAgain() {

	}

	@Override
	public void guide(String value) {

	}

	@Override
	public void onOperateMenuClicked() {
	}
}

/*
 * Shows the recognition history in two swipeable pages: page 0 lists unidentified recordings first
 * and then search history rows, and page 1 lists auto history. Both pages have a delete mode,
 * where taps toggle a selection, and a bottom bar that deletes the selected rows or adds their
 * first tracks to a playlist. Tapping an unidentified recording starts a RecognizeThread. Its
 * callbacks come back through runOnUiThread, are gated by isSending, save a new history row,
 * delete the recording and open a result screen. A database observer reloads page 1 whenever auto
 * history is saved or deleted.
 */
package com.brirebex.musicclient.googleplay;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirebex.musicclient.adapter.AdapterHistory;
import com.brirebex.musicclient.adapter.AdapterPager;
import com.brirebex.musicclient.image.display.ThreadListener;
import com.brirebex.musicclient.orm.history.HistoryHelper;
import com.brirebex.musicclient.orm.history.OrmHistory;
import com.brirebex.musicclient.orm.history.OrmUnidentify;
import com.brirebex.musicclient.orm.main.DBObserver;
import com.brirebex.musicclient.orm.main.DbObserverManager;
import com.brirebex.musicclient.orm.playlist.PlaylistHelper;
import com.brirebex.musicclient.record.DoresoJSON;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.services.RecognizerService;
import com.brirebex.musicclient.thread.RecognizeThread;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.util.NetUtil;
import com.brirebex.musicclient.util.Pcm2Amr;
import com.brirebex.musicclient.widget.PopupWindowSongMenu;
import com.brirebex.musicclient.widget.UITabSwitcherPager;

import java.util.ArrayList;
import java.util.List;

public class ActivityHistory extends ActivityBase implements View.OnClickListener,
		ThreadListener, ViewPager.OnPageChangeListener, DBObserver<OrmHistory> {

	/**
	 * Shown by threadStart and dismissed when a result, an error or onDestroy arrives.
	 */
	private ProgressDialog progress;
	private Handler mHandler = new Handler();
	/**
	 * The bind methods clear and refill these same list objects and never replace them, then
	 * notify the adapters that were given them in initView.
	 */
	private List<OrmHistory> cursor_search, cursor_new;
	/**
	 * These rows come before cursor_search in adapter_search, so every page-0 position past them
	 * is offset by this list's size.
	 */
	private List<OrmUnidentify> cursor_unidentify;
	private Button btn_del, btn_sure;
	private UITabSwitcherPager mTabSwitcher;
	private ViewPager viewPager;
	private RecognizeThread recognizeThread;
	private HistoryHelper historyHelper;
	private ListView mListViewSearch, mListViewAuto;
	private AdapterHistory adapter_search, adapter_new;

	private CheckBox checkBox;

	private RelativeLayout rela_all;
	/**
	 * A negative pixel margin that is the hidden top position of rela_all; RelativeAllAnimation
	 * slides topMargin between this value and 0.
	 */
	private int MAX;
	/**
	 * Only one recognition may run at a time. The thread callbacks act only while this is true,
	 * and invalidateUnidentityList and onDestroy clear it.
	 */
	private boolean isSending;
	/**
	 * Created on the first favorite action together with the popup, and closed in onDestroy.
	 */
	private PlaylistHelper mPlaylistHelper;
	protected View mBottomView;
	protected android.view.animation.Animation mAnimOut;
	protected android.view.animation.Animation mAnimIn;
	protected PopupWindowSongMenu mPopupWindowSongMenu;

	public static void toHistory(Context context, boolean isAuto,
			boolean isNewTask) {
		context.startActivity(getIntent(context, isAuto, isNewTask));
	}

	/**
	 * The isAuto extra makes onCreate and onNewIntent open page 1. FLAG_ACTIVITY_NEW_TASK lets a
	 * non-activity context, such as a service, start this screen.
	 */
	public static Intent getIntent(Context context, boolean isAuto,
			boolean isNewTask) {
		Intent intent = new Intent(context, ActivityHistory.class);
		intent.putExtra("isAuto", isAuto);
		if (isNewTask)
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		// Must be opened before bindSearchData, which reads from it; onDestroy closes it.
		historyHelper = HistoryHelper.getHelper(mContext);
		// Creates the lists and adapters that bindSearchData fills, so it has to run first.
		initView();

		if (getIntent().getBooleanExtra("isAuto", false)) {
			// The page listener is already set, so moving to page 1 fires onPageSelected, which
			// loads the auto history list.
			viewPager.setCurrentItem(1);
		} else {
			viewPager.setCurrentItem(0);
		}
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
				.cancel(RecognizerService.RECOGNIZER_NOTIFY_ID);
		// Keeps page 1 current while the screen is open; onDestroy unregisters it.
		DbObserverManager dbObserverManager = DbObserverManager.getInstance();
		dbObserverManager.regeditObserver(DbObserverManager.TYPE_AUTO_HISTORY, this);

		bindSearchData();
	}

	@Override
	protected void onNewIntent(android.content.Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that the isAuto check below reads the new extras rather
		// than the old ones.
		setIntent(intent);
		// The activity is reused here, so page 0 is reloaded to show recordings or searches added
		// since.
		bindSearchData();
		if (getIntent().getBooleanExtra("isAuto", false)) {
			viewPager.setCurrentItem(1);
		} else {
			viewPager.setCurrentItem(0);
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (historyHelper != null) {
			historyHelper.close();
			historyHelper = null;
		}
		if (mPlaylistHelper != null) {
			mPlaylistHelper.close();
			mPlaylistHelper = null;
		}
		DbObserverManager.getInstance().unRegeditObserver(
				DbObserverManager.TYPE_AUTO_HISTORY, this);
		// A recognition still running reports to nothing: its recording stays for another try.
		isSending = false;
		// Closes the dialog so it does not outlive the activity window.
		if (progress != null)
			progress.dismiss();
	}

	private void initView() {
		cursor_search = new ArrayList<OrmHistory>();
		cursor_new = new ArrayList<OrmHistory>();
		cursor_unidentify = new ArrayList<OrmUnidentify>();
		// Negated so that it can serve directly as the hidden topMargin.
		MAX = -getResources()
				.getDimensionPixelSize(R.dimen.common_list_del_height);
		findViewById(R.id.btn_bottom_del).setOnClickListener(this);
		findViewById(R.id.btn_bottom_fav).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(mBaseClickListener);

		btn_del = (Button) findViewById(R.id.btn_del);
		btn_del.setOnClickListener(this);
		btn_sure = (Button) findViewById(R.id.btn_sure);
		btn_sure.setOnClickListener(this);

		mBottomView = findViewById(R.id.view_bottom_del);
		rela_all = (RelativeLayout) findViewById(R.id.relative_all);

		// This is the select-all box; tapping anywhere on rela_all toggles it.
		checkBox = (CheckBox) findViewById(R.id.history_item_checkbox);
		rela_all.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkBox.setChecked(!checkBox.isChecked());
			}
		});

		// checkbox全选与反选接口实现
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Select-all only affects the adapter of the page now shown.
				switch (viewPager.getCurrentItem()) {
				case 0:
					if (adapter_search != null)
						adapter_search.delAll(isChecked);
					break;
				case 1:
					if (adapter_new != null)
						adapter_new.delAll(isChecked);
					break;
				}
			}
		});

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		List<View> list = new ArrayList<View>();

		LayoutInflater layoutInflater;
		View view;
		// Both pages use the same layout; index 0 becomes the search list and index 1 the auto
		// list.
		for (int i = 0; i < 2; i++) {
			layoutInflater = LayoutInflater.from(getApplicationContext());
			view = layoutInflater.inflate(R.layout.item_history_viewpager, null);
			list.add(view);
		}
		AdapterPager adapter_pager = new AdapterPager(list);
		viewPager.setAdapter(adapter_pager);
		mTabSwitcher = (UITabSwitcherPager) findViewById(R.id.uitabswitcher);
		mTabSwitcher.setViewPager(viewPager);
		viewPager.setOnPageChangeListener(this);

		mListViewSearch = (ListView) list.get(0).findViewById(R.id.listview);
		mListViewAuto = (ListView) list.get(1).findViewById(R.id.listview);

		// Each empty view starts hidden and is added next to its list, and ListView shows it only
		// while the adapter has no rows.
		View view_empty1 = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.history_emptyview, null);
		View view_empty2 = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.history_emptyview, null);
		view_empty1.setVisibility(View.GONE);
		view_empty2.setVisibility(View.GONE);

		((ViewGroup) mListViewSearch.getParent()).addView(view_empty1);
		((ViewGroup) mListViewAuto.getParent()).addView(view_empty2);
		mListViewSearch.setEmptyView(view_empty1);
		mListViewAuto.setEmptyView(view_empty2);

		// Only the search page is given unidentified recordings; the auto page gets null.
		adapter_search = new AdapterHistory(this, cursor_search,
				cursor_unidentify);
		mListViewSearch.setAdapter(adapter_search);
		adapter_new = new AdapterHistory(this, cursor_new, null);
		mListViewAuto.setAdapter(adapter_new);

		mListViewAuto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// In delete mode a tap toggles the row's selection instead of opening it.
				if (adapter_new.getDelete()) {
					adapter_new.setCheck(position);
					return;
				}
				// A row holds one or more tracks: exactly one opens the single screen, and more
				// open the fuzzy screen with the row id.
				DoresoMusicTrack[] list = AdapterHistory
						.getHistoryData(cursor_new.get(position));
				if (list.length == 1)
					ActivitySingle.toActivitySingle(ActivityHistory.this,
							list[0], false,
							4, 0);
				else
					ActivityFuzzy.toActivityFuzzy(ActivityHistory.this, list,
							true, cursor_new.get(position).get_id());
			}
		});

		mListViewSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				if (adapter_search.getDelete()) {
					adapter_search.setCheck(position);
					return;
				}

				// Positions below this count are recordings. For example, with 2 recordings,
				// position 3 maps to cursor_search.get(1).
				int unidentify = cursor_unidentify == null ? 0
						: cursor_unidentify.size();
				if (position < unidentify) {
					if (NetUtil.isNetworkEnable(getApplicationContext())) {
						// Taps are ignored while a recognition is running; the flag is set before
						// the thread starts so that its callbacks are accepted.
						if (!isSending) {
							isSending = true;
							// Only the tapped row's view is relabelled; the adapter data stays the
							// same until the next bind.
							TextView textview = (TextView) view
									.findViewById(R.id.tv_unidentfy_status);
							textview.setText(MRadarUtil
									.getString(
											getApplicationContext(),
											R.string.history_unidentify_sending));
							recognizeThread = new RecognizeThread(
									getApplicationContext(),
									ActivityHistory.this,
									cursor_unidentify.get(position),
									ActivityHistory.this.mHandler);
							recognizeThread.start();
						}
					} else {
						MRadarUtil.show(getApplicationContext(),
								R.string.connect_error);
					}
				} else if ((position - unidentify) < cursor_search.size()) {

					// The index check skips positions past the end of both lists.
					DoresoMusicTrack[] list = AdapterHistory
							.getHistoryData(cursor_search.get(position
									- unidentify));

					if (list.length == 1) {
						ActivitySingle.toActivitySingle(ActivityHistory.this,
								list[0], false, 3, 0);
						MRadarUtil.Action.saveAction(ActivityHistory.this,
								4, list[0].getMd5());
					} else
						ActivityFuzzy.toActivityFuzzy(ActivityHistory.this,
								list, true, cursor_search.get(position - unidentify)
										.get_id());
				}
			}
		});
	}

	/**
	 * Reloads page 0 from the database: search history and unidentified recordings.
	 */
	private void bindSearchData() {
		cursor_search.clear();
		cursor_unidentify.clear();
		cursor_search.addAll(historyHelper.getHistory());
		cursor_unidentify.addAll(historyHelper.getOutlineHistory());
		adapter_search.notifyDataSetChanged();
	}

	/**
	 * Reloads page 1, the auto history, from the database.
	 */
	private void refreshCursor_new() {
		cursor_new.clear();
		cursor_new.addAll(historyHelper.getAutoHistory());
		adapter_new.notifyDataSetChanged();
	}

	/**
	 * Shows the confirm button in delete mode and the delete button otherwise.
	 */
	private void setVisibility(boolean deleteMode) {
		if (deleteMode) {
			btn_sure.setVisibility(View.VISIBLE);
			btn_del.setVisibility(View.GONE);
		} else {
			btn_sure.setVisibility(View.GONE);
			btn_del.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 删除数据
	 */
	private void delData(AdapterHistory adapter, int page) {

		// Entry type 0 is a history row and type 1 is an unidentified recording. page is the page
		// index and picks which lists to reload.
		SparseArray<AdapterHistory.Status> list = adapter.getList();
		// Goes over every selected entry: type 0 rows are deleted as history and type 1 rows as
		// unidentified recordings.
		for (int j = 0; j < list.size(); j++) {
			AdapterHistory.Status list_status = list.valueAt(j);
			if (list_status.type == 0) {
				historyHelper.delete(list_status._id);
			} else if (list_status.type == 1) {
				historyHelper.deleteOutlineHistory(list_status._id);
			}
		}
		// Only the page that was edited is reloaded.
		switch (page) {
		case 0:
			bindSearchData();
			break;
		case 1:
			refreshCursor_new();
			break;
		}
		// Leaves delete mode once the deletion is done.
		setBottomViewStatus(View.GONE, adapter);
	}

	/**
	 * 收藏数据
	 */
	private void favData(AdapterHistory adapter, int page) {
		// The popup and its playlist helper are built only once, on the first use.
		if (mPopupWindowSongMenu == null) {
			mPlaylistHelper = PlaylistHelper.getHelper(this);
			mPopupWindowSongMenu = new PopupWindowSongMenu(this,
					mPlaylistHelper);
		}

		SparseArray<AdapterHistory.Status> list = adapter.getList();
		AdapterHistory.Status list_status;
		List<DoresoMusicTrack> datalist = new ArrayList<DoresoMusicTrack>();
		for (int j = 0; j < list.size(); j++) {
			list_status = list.valueAt(j);
			// Recordings (type 1) are skipped. On page 0 the position is shifted past the
			// recordings; for example, 1 recording and position 2 give cursor_search.get(1). Only
			// the first track of each row is taken.
			if (list_status.type == 0) {
				OrmHistory data = page == 0 ? cursor_search.get(list_status.position
						- cursor_unidentify.size()) : cursor_new
						.get(list_status.position);
				DoresoMusicTrack[] tracks = AdapterHistory.getHistoryData(data);
				if (tracks != null && tracks.length > 0) {
					datalist.add(tracks[0]);
				}
			}
		}
		// Called even when nothing usable was selected, in which case the list is empty.
		mPopupWindowSongMenu.show(datalist);
		setBottomViewStatus(View.GONE, adapter);
	}

	@Override
	public void onClick(View v) {
		AdapterHistory adapter;
		// Any page other than 0 uses the auto adapter.
		switch (viewPager.getCurrentItem()) {
		case 0:
			adapter = adapter_search;
			break;
		default:
			adapter = adapter_new;
			break;
		}
		switch (v.getId()) {
		case R.id.btn_sure:
			setBottomViewStatus(View.GONE, adapter);
			break;
		case R.id.btn_del:
			setBottomViewStatus(View.VISIBLE, adapter);
			break;
		case R.id.btn_bottom_fav:
			favData(adapter, viewPager.getCurrentItem());
			break;
		case R.id.btn_bottom_del:
			delData(adapter, viewPager.getCurrentItem());
			break;
		}
	}

	/**
	 * Runs after a success and after an error alike: it deletes the recording that was sent,
	 * reloads page 0 and clears isSending.
	 */
	private void doResult() {
		historyHelper.deleteOutlineHistory(recognizeThread.getOrmUnidentify()
				.get_id());
		invalidateUnidentityList();
	}

	private void invalidateUnidentityList() {
		bindSearchData();
		isSending = false;
	}

	@Override
	public void threadStart() {
		// Called from the recognition thread, so the dialog is created on the UI thread, and only
		// while the attempt is still current.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isSending)
					progress = ProgressDialog
							.show(ActivityHistory.this,
									"",
									MRadarUtil
											.getString(
													getApplicationContext(),
													R.string.history_unidentify_sending));
			}
		});
	}

	@Override
	public void onComplete(final String result) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isSending && !TextUtils.isEmpty(result)) {
					// A null parse opens nothing, but doResult still runs. A count of 0 shows a
					// toast, 1 opens the single screen, and more open the fuzzy screen.
					DoresoMusicTrack[] track = DoresoJSON.GetJSONString(result);
					if (track != null)
						switch (track.length) {
						case 0:
							MRadarUtil.show(getApplicationContext(),
									R.string.noresult_title_nosong1);
							break;
						case 1:
							toSingle(track[0], result);
							break;

						default:
							toFuzzy(track, result);
							break;
						}
					// Must come after toFuzzy, which looks the recording up in cursor_unidentify;
					// doResult deletes that recording and rebinds the list.
					doResult();
					if (progress.isShowing())
						progress.dismiss();
				}
			}
		});
	}

	@Override
	public void onError(final String error) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A failed attempt also deletes the recording after showing the no-result message.
				if (isSending) {
					MRadarUtil.show(getApplicationContext(),
							R.string.noresult_title_nosong1);
					doResult();
					if (progress.isShowing())
						progress.dismiss();
				}
			}
		});

	}

	/**
	 * Only View.VISIBLE and View.GONE change the delete mode; any other value just sets the bar's
	 * visibility.
	 */
	protected void setBottomViewStatus(int visible, AdapterHistory adapter) {

		switch (visible) {
		case View.VISIBLE:
			adapter.setDelete(true);
			setVisibility(true);
			new RelativeAllAnimation(rela_all, true).execute();
			break;
		case View.GONE:

			setVisibility(false);
			adapter.setDelete(false);
			// Unchecking fires the select-all listener, which clears the selection of the page now
			// shown.
			checkBox.setChecked(false);
			new RelativeAllAnimation(rela_all, false).execute();
			break;
		default:
			break;
		}

		// The bar slides only when the list has rows; otherwise it just appears or disappears.
		if (adapter.getCount() > 0) {
			if (adapter.getDelete()) {
				if (mAnimIn == null) {
					mAnimIn = AnimationUtils.loadAnimation(
							getApplicationContext(), R.anim.move_up_in);
				}
				mBottomView.startAnimation(mAnimIn);
			} else {
				if (mAnimOut == null) {
					mAnimOut = AnimationUtils.loadAnimation(
							getApplicationContext(), R.anim.move_down_out);
				}
				mBottomView.startAnimation(mAnimOut);
			}
		}
		// Set after the animation starts, so GONE takes effect immediately even while the
		// slide-out runs.
		mBottomView.setVisibility(visible);
	}

	/**
	 * Saves a successful history row of type 1 that carries the raw JSON and the track's md5, with
	 * the current time in milliseconds as its id, then opens the single screen.
	 */
	private void toSingle(DoresoMusicTrack track, String jsonstring) {
		OrmHistory history_data = new OrmHistory();
		long current_time = System.currentTimeMillis();
		history_data.set_id(current_time);
		history_data.setData(jsonstring.getBytes());
		String currentTime = MRadarUtil.Time.getCurrentTime();
		history_data.setDate(currentTime);
		history_data.setDesc(track.getName());
		history_data.setDuration(10);
		history_data.setMark(0);
		history_data.setMd5(track.getMd5());
		history_data.setSuccess(1);
		// 1,代表style_single
		history_data.setType(1);
		historyHelper.save(history_data);
		ActivitySingle.toActivitySingle(this, track, true,
				5,
				System.currentTimeMillis());
	}

	/**
	 * Saves a type 0 row whose description is every track name followed by a newline (two tracks A
	 * and B give "A\nB\n"). It also writes the recording's audio to a file keyed by the same
	 * timestamp that is passed to the fuzzy screen as the row id.
	 */
	private void toFuzzy(DoresoMusicTrack[] track, String jsonstring) {
		StringBuilder desc = new StringBuilder();
		for (DoresoMusicTrack doresoMusicTrack : track) {
			desc.append(doresoMusicTrack.getName()).append("\n");
		}
		long current_time = System.currentTimeMillis();
		OrmHistory history_data = new OrmHistory();
		history_data.set_id(current_time);
		history_data.setData(jsonstring.getBytes());
		String currentTime = MRadarUtil.Time.getCurrentTime();
		history_data.setDate(currentTime);
		history_data.setDesc(desc.toString());
		history_data.setDuration(10);
		history_data.setMark(0);
		history_data.setMd5(null);
		history_data.setSuccess(1);
		history_data.setType(0);
		historyHelper.save(history_data);

		byte[] buff = null;
		// Finds the recording that was sent by its id; buff stays null if it is no longer in the
		// list.
		for (int i = 0; i < cursor_unidentify.size(); i++) {
			if (cursor_unidentify.get(i).get_id() == this.recognizeThread
					.getOrmUnidentify().get_id()) {
				buff = cursor_unidentify.get(i).getData();
				break;
			}
		}
		MRadarUtil.saveFile(Pcm2Amr.getHumPath(current_time), buff);
		ActivityFuzzy.toActivityFuzzy(this, track, true, current_time);
	}

	/**
	 * Slides rela_all by changing its topMargin in steps on a background thread; each step is
	 * applied on the UI thread.
	 */
	class RelativeAllAnimation extends AsyncTask<Void, Integer, Integer> {
		private RelativeLayout rela_all;
		private int SCROLL;
		private boolean isShow = false;
		private android.widget.LinearLayout.LayoutParams mLayoutParams;

		/**
		 * A positive step moves toward 0 (shown) and a negative step moves toward MAX (hidden).
		 */
		protected RelativeAllAnimation(RelativeLayout rela_all, boolean show) {
			isShow = show;
			if (isShow) {
				SCROLL = getResources().getDimensionPixelSize(
						R.dimen.common_history_item_down);
			} else {
				SCROLL = -getResources().getDimensionPixelSize(
						R.dimen.common_history_item_down);
			}

			this.rela_all = rela_all;
			mLayoutParams = (android.widget.LinearLayout.LayoutParams) rela_all
					.getLayoutParams();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Starts from the current margin. For example, with MAX -100 and a step of 30, showing
			// publishes -70, -40 and -10; then 20 reaches the limit, so the loop stops and 0 is
			// published.
			int i = mLayoutParams.topMargin;
			while (true) {
				i += SCROLL;
				// stop once the target margin is reached
				if (isShow ? i >= 0 : i <= MAX)
					break;
				publishProgress(i);
				try {
					// Spaces the steps about 5 ms apart so the movement is visible.
					Thread.sleep(5);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Always finishes exactly on the target margin, which the loop never publishes itself.
			if (isShow) {
				publishProgress(0);
			} else {
				publishProgress(MAX);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Runs on the UI thread and changes the same LayoutParams object before applying it
			// again.
			mLayoutParams.topMargin = values[0];
			rela_all.setLayoutParams(mLayoutParams);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
		}

	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	/**
	 * Switching pages ends delete mode on the page that was left. Selecting page 1 also reloads
	 * the auto history each time.
	 */
	@Override
	public void onPageSelected(int position) {
		mTabSwitcher.select(position);
		switch (position) {
		case 0:
			if (adapter_new.getDelete()) {
				setBottomViewStatus(View.GONE, adapter_new);
			}
			break;
		case 1:
			if (adapter_search.getDelete()) {
				setBottomViewStatus(View.GONE, adapter_search);
			}
			refreshCursor_new();
			break;
		}
	}

	/**
	 * Save and delete events for auto history reload page 1; the list variants below do nothing.
	 */
	@Override
	public void onSave(OrmHistory data) {
		refreshUi();
	}

	@Override
	public void onSaveList(List<OrmHistory> data) {
	}

	@Override
	public void onDelete(OrmHistory data, boolean isRel) {
		refreshUi();
	}

	@Override
	public void onDeleteList(List<OrmHistory> data, boolean isRel) {
	}

	/**
	 * Posts to the UI thread, so the list and adapter are changed there whichever thread sent the
	 * database event.
	 */
	private void refreshUi() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refreshCursor_new();
			}
		});
	}
}

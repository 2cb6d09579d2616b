/*
 * Shows two pages of DownloadManager entries. Page 0 lists finished downloads, newest first; page
 * 1 lists downloads in progress with each row's state and progress. Each page has its own adapter
 * with a selection mode, in which rows are ticked into a SparseArray that maps list index to track
 * id. The manager button toggles that mode, and the bottom bar then deletes the ticked entries or
 * offers them to the playlist menu. The activity registers as the manager's DownloadObserver and
 * redraws lists and tab counts on the UI thread; progress events update only the row found through
 * mHoldersByMd5, which getView keeps current.
 */
package com.brirebex.musicclient.googleplay;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirebex.musicclient.download.DownloadManager;
import com.brirebex.musicclient.download.DownloadObserver;
import com.brirebex.musicclient.orm.download.DownloadEntryHelper;
import com.brirebex.musicclient.orm.download.OrmDownloadEntry;
import com.brirebex.musicclient.orm.playlist.PlaylistHelper;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.widget.MyDialog;
import com.brirebex.musicclient.widget.PopupWindowSongMenu;
import com.brirebex.musicclient.widget.UITabSwitcherPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ActivityDownload extends ActivityBase implements OnClickListener, OnPageChangeListener, DownloadObserver {

	public static final String TAG = "ActivityDownload";

	private Button btn_manager;

	private ViewPager mViewPager;

	private UITabSwitcherPager mTabSwitcher;

	private Button btn_bottom_del_downloading;
	private Button btn_bottom_fav_downloading;

	private Button btn_bottom_del_downloaded;
	private Button btn_bottom_fav_downloaded;

	/**
	 * Bottom bars of the two pages, shown only while that page is in selection mode.
	 */
	private View mBottomView_downloading;
	private View mBottomView_downloaded;

	/**
	 * Loaded on first use and shared by both pages' bottom bars.
	 */
	protected Animation mAnimIn;
	protected Animation mAnimOut;

	private DownloadManager mDownloadManager;

	/**
	 * Maps an entry's md5 to the row holder now showing it, so onDownloadProgress can write
	 * progress straight into that row. DownloadingListAdapter.getView adds and moves these
	 * mappings, and entries never drawn have none.
	 */
	private Map<String, DownloadingListAdapter.ViewHolder> mHoldersByMd5 = new ConcurrentHashMap<String, DownloadingListAdapter.ViewHolder>();
	private DownloadingListAdapter mDownloadingAdapter;
	private DownloadedListAdapter mDownloadedAdapter;

	private DownloadEntryHelper mHelper;

	private CheckBox checkBox;
	private RelativeLayout rela_all;
	/**
	 * Negative height of the delete bar in pixels: the top margin at which RelativeAllAnimation
	 * stops when hiding the select-all row. For example, a 48 px dimension gives -48.
	 */
	private int MAX;
	/**
	 * Created on the first delete from the downloaded page and reused afterwards, so its listener
	 * is set once.
	 */
	private MyDialog mydialog;

	/**
	 * Built lazily in addToGedan, together with mPlaylistHelper.
	 */
	private PopupWindowSongMenu mPopupWindowSongMenu;
	private PlaylistHelper mPlaylistHelper;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// An intent without the extra defaults to false here and opens page 1, whereas onCreate
		// defaults to true and opens page 0.
		boolean downloaded = intent.getBooleanExtra("downloaded", false);
		if (downloaded) {
			mViewPager.setCurrentItem(0, false);
		} else {
			mViewPager.setCurrentItem(1, false);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDownloadManager = DownloadManager.getInstance(mContext);
		// Reloaded before the adapters are built below, since both read the manager's lists when
		// they are constructed.
		mDownloadManager.reloadData();

		MAX = -getResources().getDimensionPixelSize(R.dimen.common_list_del_height);
		setContentView(R.layout.activity_download);
		mHelper = DownloadEntryHelper.getHelper(this);

		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		btn_manager = (Button) findViewById(R.id.btn_common_list_manager);
		btn_manager.setOnClickListener(this);

		mTabSwitcher = (UITabSwitcherPager) findViewById(R.id.uitabswitcher);
		mTabSwitcher.setViewPager(mViewPager);

		LayoutInflater mInflater = LayoutInflater.from(this);
		View downloadingPage = mInflater.inflate(R.layout.tabview_personal_downloading, mViewPager, false);
		View downloadedPage = mInflater.inflate(R.layout.tabview_personal_downloaded, mViewPager, false);

		// The pages are wired before the adapters exist; their listeners reach the adapters only
		// when fired, by which time onCreate has set them.
		initView_downloaded(downloadedPage);
		initView_downloading(downloadingPage);

		// This order fixes the page indexes used throughout: 0 is the downloaded page and 1 the
		// downloading page.
		List<View> listViews = new ArrayList<View>(2);
		listViews.add(downloadedPage);
		listViews.add(downloadingPage);

		mViewPager.setAdapter(new DownloadViewPagerAdapter(listViews));
		mViewPager.setOnPageChangeListener(this);
		mViewPager.setCurrentItem(0);

		ListView downloadingListView = (ListView) downloadingPage.findViewById(R.id.listview);
		mDownloadingAdapter = new DownloadingListAdapter(mDownloadManager.getDownloadingEntrys());
		downloadingListView.setAdapter(mDownloadingAdapter);
		downloadingListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// In selection mode a tap toggles the row. Otherwise it drives the entry by its
				// state: state 0 resumes, states 2 and 3 pause, and any other state does nothing.
				if (mDownloadingAdapter.isDel()) {
					mDownloadingAdapter.setCheck(position);
				} else {
					OrmDownloadEntry mOrmDownloadEntry = mDownloadManager.getDownloadingEntrys().get(position);
					if (mOrmDownloadEntry.getDownloadState() == 0) {
						mDownloadManager.resume(mContext, mOrmDownloadEntry);
					} else if (mOrmDownloadEntry.getDownloadState() == 3) {
						mDownloadManager.pause(mContext, mOrmDownloadEntry);
					} else if (mOrmDownloadEntry.getDownloadState() == 2) {
						mDownloadManager.pause(mContext, mOrmDownloadEntry);
					}
				}
			}
		});

		ListView downloadedListView = (ListView) downloadedPage.findViewById(R.id.listview);
		mDownloadedAdapter = new DownloadedListAdapter();
		downloadedListView.setAdapter(mDownloadedAdapter);
		downloadedListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// the downloaded list is shown in reverse order
				int size = mDownloadManager.getDownloadedEntrys().size();
				// Example: with 5 entries, row 0 maps to index 4, the last entry in the manager's
				// list.
				int current = size - position - 1;
				if (mDownloadedAdapter.isDel()) {
					mDownloadedAdapter.setCheck(current);
				} else {
					ActivitySingle.toActivitySingle(ActivityDownload.this,MRadarUtil.getDoresoMusicTrack(mDownloadManager.getDownloadedEntrys().get(size - position - 1)), false, 12, 0L);
				}

			}
		});
		// Must follow adapter creation, since updateTabs reads each adapter's selection mode.
		updateTabs();
		// Registered last so callbacks only arrive once the adapters and mHoldersByMd5 are ready.
		mDownloadManager.registerObserver(this);
		boolean downloaded = getIntent().getBooleanExtra("downloaded", true);
		if (downloaded) {
			mViewPager.setCurrentItem(0, false);
		} else {
			mViewPager.setCurrentItem(1, false);
		}
	}

	/**
	 * Removes every ticked entry from the current page's manager list, looking each one up by its
	 * index key; isDelLocal is passed to remove unchanged. Leaving selection mode comes last
	 * because setDel(false) clears the very array being iterated.
	 */
	private void delData(boolean isDelLocal) {
		SparseArray<Long> mDelsArray;
		if (mViewPager.getCurrentItem() == 0) {
			mDelsArray = mDownloadedAdapter.getDelArray();
		} else {
			mDelsArray = mDownloadingAdapter.getDelArray();
		}
		for (int i = 0; i < mDelsArray.size(); i++) {
			OrmDownloadEntry mTempEntry;
			if (mViewPager.getCurrentItem() == 0) {
				mTempEntry = mDownloadManager.getDownloadedEntrys().get(mDelsArray.keyAt(i));
			} else {
				mTempEntry = mDownloadManager.getDownloadingEntrys().get(mDelsArray.keyAt(i));
			}

			mDownloadManager.remove(mContext, mTempEntry, isDelLocal);
		}
		if (mViewPager.getCurrentItem() == 0) {
			setBottomViewStatus_downloaded(false);
		} else {
			setBottomViewStatus_downloading(false);
		}
	}

	/**
	 * Deletes when anything is ticked. With nothing ticked it only leaves selection mode, so no
	 * dialog appears.
	 */
	private void del() {

		SparseArray<Long> mDelsArray;
		if (mViewPager.getCurrentItem() == 0) {
			mDelsArray = mDownloadedAdapter.getDelArray();
		} else {
			mDelsArray = mDownloadingAdapter.getDelArray();
		}
		if (mDelsArray.size() > 0) {
			delDownload();
		} else {
			if (mViewPager.getCurrentItem() == 0) {
				setBottomViewStatus_downloaded(false);
			} else {
				setBottomViewStatus_downloading(false);
			}
		}

	}

	/**
	 * Turns the ticked entries of the current page into tracks and shows them in the playlist
	 * menu. The list is collected first because leaving selection mode at the end clears the
	 * ticks; the menu gets its own new list, so that clearing does not empty what it was given.
	 */
	private void addToGedan() {
		SparseArray<Long> mDelsArray;
		if (mViewPager.getCurrentItem() == 0) {
			mDelsArray = mDownloadedAdapter.getDelArray();
		} else {
			mDelsArray = mDownloadingAdapter.getDelArray();
		}
		List<DoresoMusicTrack> mList = new ArrayList<DoresoMusicTrack>();
		for (int i = 0; i < mDelsArray.size(); i++) {
			OrmDownloadEntry mTempEntry;
			if (mViewPager.getCurrentItem() == 0) {
				mTempEntry = mDownloadManager.getDownloadedEntrys().get(mDelsArray.keyAt(i));
			} else {
				mTempEntry = mDownloadManager.getDownloadingEntrys().get(mDelsArray.keyAt(i));
			}
			mList.add(MRadarUtil.getDoresoMusicTrack(mTempEntry));

		}
		if (mPopupWindowSongMenu == null) {
			mPlaylistHelper = PlaylistHelper.getHelper(this);
			mPopupWindowSongMenu = new PopupWindowSongMenu(this, mPlaylistHelper);
		}

		mPopupWindowSongMenu.show(mList);
		if (mViewPager.getCurrentItem() == 0) {
			setBottomViewStatus_downloaded(false);
		} else {
			setBottomViewStatus_downloading(false);
		}
	}

	/**
	 * Adapter for page 0. It keeps its own copy of the manager's downloaded entries and draws them
	 * in reverse, yet its selection keys and click handlers use the index in that copy, not the
	 * row position.
	 */
	class DownloadedListAdapter extends BaseAdapter {

		private boolean isDel;

		private ArrayList<OrmDownloadEntry> mList;
		private SparseArray<Long> mDelsArray;

		/**
		 * -1 ticks every index and -2 clears all ticks; any other value toggles that index between
		 * ticked (track id stored) and unticked. Calls outside selection mode are ignored. A
		 * failing lookup, such as an index past the end, is caught and printed, and then no redraw
		 * happens.
		 */
		public void setCheck(int position) {
			Logger.e(TAG, "setCheck:" + position);
			if (isDel) {
				try {
					if (position == -1) {
						for (int i = 0; i < mList.size(); i++) {
							mDelsArray.put(i, mList.get(i).getTrackID());
						}
					} else if (position == -2) {
						mDelsArray.clear();
					} else {
						if (mDelsArray.get(position) == null) {
							mDelsArray.put(position, mList.get(position).getTrackID());
						} else {
							mDelsArray.delete(position);
						}
					}
					notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		public SparseArray<Long> getDelArray() {
			return mDelsArray;
		}

		public boolean isDel() {
			return isDel;
		}

		/**
		 * Leaving selection mode drops all ticks, so the next entry into it starts empty.
		 */
		public void setDel(boolean isDel) {
			this.isDel = isDel;
			if (!isDel) {
				mDelsArray.clear();
			}
		}

		class ViewHolder {
			int position;
			public TextView tv_title;
			public TextView tv_artist;
			public ImageView iv_check;
			public ImageView iv_more;
		}

		public DownloadedListAdapter() {
			mList = new ArrayList<OrmDownloadEntry>();
			mList.addAll(mDownloadManager.getDownloadedEntrys());
			mDelsArray = new SparseArray<Long>();
		}

		/**
		 * Every redraw reloads the manager's data and refills the copy, so a selection toggle also
		 * picks up changes in the stored entries.
		 */
		@Override
		public void notifyDataSetChanged() {
			mList.clear();
			mDownloadManager.reloadData();
			mList.addAll(mDownloadManager.getDownloadedEntrys());
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int i) {
			return mList.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			// newest entries are shown first
			final int current = mList.size() - position - 1;
			if (v == null) {
				v = LayoutInflater.from(mContext).inflate(R.layout.item_downloaded, parent, false);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.iv_check = (ImageView) v.findViewById(R.id.iv_check);
				viewHolder.tv_title = (TextView) v.findViewById(R.id.tv_title);
				viewHolder.tv_artist = (TextView) v.findViewById(R.id.tv_artist);
				viewHolder.iv_more = (ImageView) v.findViewById(R.id.iv_more);
				v.setTag(viewHolder);
			}

			ViewHolder holder = (ViewHolder) v.getTag();
			holder.position = position;

			OrmDownloadEntry mEntry = mList.get(current);
			holder.tv_title.setText(mEntry.getTrackName());
			holder.tv_artist.setText(mEntry.getArtistName());

			OnClickListener listener = new OnClickListener() {
				@Override
				public void onClick(View v) {

					switch (v.getId()) {
					case R.id.iv_check:
						setCheck(current);
						break;
					case R.id.iv_more:
						ActivityMore.toActivity(mContext, MRadarUtil.getDoresoMusicTrack(mList.get(current)));
						break;
					default:
						break;
					}
				}
			};
			Logger.e("ActivityDownload", "path:" + mList.get(position).getMusic_path());

			// Selection mode swaps the more button for the check box.
			holder.iv_check.setVisibility(isDel ? View.VISIBLE : View.GONE);
			holder.iv_more.setVisibility(isDel ? View.GONE : View.VISIBLE);

			holder.iv_more.setOnClickListener(listener);
			// The check listener and its drawable are set only in selection mode; outside it the
			// box is hidden, so a state left from an earlier bind is not seen.
			if (isDel) {
				holder.iv_check.setOnClickListener(listener);
				if (mDelsArray.get(current) == null) {
					holder.iv_check.setBackgroundResource(R.drawable.common_list_check_nor);
				} else {
					holder.iv_check.setBackgroundResource(R.drawable.common_list_check_pre);
				}
			}

			return v;
		}
	}

	/**
	 * Adapter for page 1, which draws entries in list order. It stores the list it is given
	 * without copying and does not reload on redraw, so what it shows depends on that list object.
	 */
	class DownloadingListAdapter extends BaseAdapter {

		private List<OrmDownloadEntry> mList;

		private boolean isDel;

		private SparseArray<Long> mDelsArray;

		public boolean isDel() {
			return isDel;
		}

		public void setDel(boolean isDel) {
			this.isDel = isDel;
			if (!isDel) {
				mDelsArray.clear();
			}
		}

		public SparseArray<Long> getDelArray() {
			return mDelsArray;
		}

		/**
		 * Same rules as the downloaded adapter: -1 ticks all, -2 clears all and any other value
		 * toggles one index. Calls are ignored outside selection mode, and a failing lookup is
		 * caught and printed.
		 */
		public void setCheck(int position) {
			if (isDel) {
				try {
					if (position == -1) {
						for (int i = 0; i < mList.size(); i++) {
							mDelsArray.put(i, mList.get(i).getTrackID());
						}
					} else if (position == -2) {
						mDelsArray.clear();
					} else {
						if (mDelsArray.get(position) == null) {
							mDelsArray.put(position, mList.get(position).getTrackID());
						} else {
							mDelsArray.delete(position);
						}
					}
					notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		class ViewHolder {
			int position;
			public TextView tv_title;
			public TextView tv_progress;
			public TextView tv_wait;
			public ImageView iv_check;
			public ProgressBar progressBar;
		}

		public DownloadingListAdapter(List<OrmDownloadEntry> list) {
			mList = list;
			mDelsArray = new SparseArray<Long>();
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int i) {
			return mList.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(final int position, View v, ViewGroup parent) {
			if (v == null) {
				v = LayoutInflater.from(mContext).inflate(R.layout.item_downloading, parent, false);
				ViewHolder viewHolder = new ViewHolder();
				// -1 marks a holder not yet bound to any entry, so the cleanup below skips it.
				viewHolder.position = -1;
				viewHolder.iv_check = (ImageView) v.findViewById(R.id.iv_check);
				viewHolder.tv_progress = (TextView) v.findViewById(R.id.tv_progress);
				viewHolder.tv_title = (TextView) v.findViewById(R.id.tv_title);
				viewHolder.tv_wait = (TextView) v.findViewById(R.id.tv_wait);
				viewHolder.progressBar = (ProgressBar) v.findViewById(R.id.progress);
				v.setTag(viewHolder);
			}

			ViewHolder holder = (ViewHolder) v.getTag();

			// drop the mapping of the entry this recycled view showed before, found by the holder:
			// the list may have changed since, so its old position can name another entry
			if (holder.position != -1) {
				mHoldersByMd5.values().remove(holder);
			}

			holder.position = position;
			OrmDownloadEntry mEntry = mList.get(position);
			// Registers this holder as the row for the entry's md5, replacing any holder mapped to
			// it before.
			mHoldersByMd5.put(mEntry.getMd5(), holder);
			// State 2 shows the progress text and bar; states 0 and 3 hide them and show one of
			// two wait strings. For any other state, the visibility from the holder's last bind
			// stays as it was.
			if (mEntry.getDownloadState() == 2) {
				holder.tv_wait.setVisibility(View.GONE);
				holder.tv_progress.setVisibility(View.VISIBLE);
				holder.tv_progress.setText(mEntry.getProgressString());
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.progressBar.setProgress(mEntry.getProgress());
			} else if (mEntry.getDownloadState() == 0) {
				holder.tv_wait.setVisibility(View.VISIBLE);
				holder.tv_progress.setVisibility(View.GONE);
				holder.progressBar.setVisibility(View.GONE);
				holder.tv_wait.setText(MRadarUtil.getString(mContext, R.string.common_list_wait_download));
			} else if (mEntry.getDownloadState() == 3) {
				holder.tv_wait.setVisibility(View.VISIBLE);
				holder.tv_progress.setVisibility(View.GONE);
				holder.progressBar.setVisibility(View.GONE);
				holder.tv_wait.setText(MRadarUtil.getString(mContext, R.string.common_list_waiting_download));
			}

			holder.tv_title.setText(mEntry.getTrackName());

			OnClickListener listener = new OnClickListener() {

				@Override
				public void onClick(View v) {

					switch (v.getId()) {
					case R.id.iv_check:
						setCheck(position);
						break;
					default:
						break;
					}
				}
			};
			holder.iv_check.setVisibility(isDel ? View.VISIBLE : View.GONE);
			if (isDel) {
				holder.iv_check.setOnClickListener(listener);
				if (mDelsArray.get(position) == null) {
					holder.iv_check.setBackgroundResource(R.drawable.common_list_check_nor);
				} else {
					holder.iv_check.setBackgroundResource(R.drawable.common_list_check_pre);
				}
			}

			return v;
		}

		/**
		 * Looks the entry up by the holder's last bound position: state 0 resumes and state 3
		 * pauses, while other states are left alone.
		 */
		public void onIconClicked(ViewHolder tag) {
			OrmDownloadEntry mEntry = mList.get(tag.position);
			if (mEntry.getDownloadState() == 0) {
				mDownloadManager.resume(mContext, mEntry);
			} else if (mEntry.getDownloadState() == 3) {
				mDownloadManager.pause(mContext, mEntry);
			}
		}

		/**
		 * Pauses whatever entry the holder was last bound to, whatever its state.
		 */
		public void onProgressClicked(ViewHolder tag) {
			OrmDownloadEntry mEntry = mList.get(tag.position);
			mDownloadManager.pause(mContext, mEntry);
		}
	}

	/**
	 * Slides the select-all row by changing its top margin in steps. The loop runs off the UI
	 * thread, and each step is applied in onProgressUpdate, which AsyncTask runs on the UI thread.
	 * Showing steps up to 0 and hiding steps down to MAX, and the end value is always published
	 * exactly.
	 */
	class RelativeAllAnimation extends AsyncTask<Void, Integer, Integer> {

		private int SCROLL;
		private LinearLayout.LayoutParams mLayoutParams;
		private boolean isShow;
		private RelativeLayout rela_all;

		protected RelativeAllAnimation(RelativeLayout rela_all, boolean isShow) {
			this.isShow = isShow;
			// SCROLL is the change per step, with its sign chosen by the direction.
			if (isShow) {
				this.SCROLL = getResources().getDimensionPixelSize(R.dimen.common_history_item_down);
			} else {
				this.SCROLL = -getResources().getDimensionPixelSize(R.dimen.common_history_item_down);
			}
			this.rela_all = rela_all;
			mLayoutParams = (LinearLayout.LayoutParams) rela_all.getLayoutParams();
		}

		@Override
		protected Integer doInBackground(Void... params) {

			int tMargin = mLayoutParams.topMargin;
			// Example with a 4 px step and MAX of -48: hiding from 0 publishes -4, -8 ... -44,
			// breaks on reaching -48 and then publishes -48. Showing from -48 publishes -44 ... -4
			// and ends with 0. Showing from 0 publishes nothing in the loop and only sets the end
			// value. Each step waits 5 ms.
			while (true) {
				tMargin += SCROLL;
				if (isShow) {
					if (tMargin >= 0) {
						break;
					}
				} else {
					if (tMargin <= MAX) {
						break;
					}
				}
				publishProgress(tMargin);
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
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
			mLayoutParams.topMargin = values[0];
			rela_all.setLayoutParams(mLayoutParams);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Page 1 removes the ticked entries with true at once. Page 0 asks first: confirming removes
	 * with true and cancelling removes with false, so both buttons delete the entries and the
	 * answer only sets the flag.
	 */
	public void delDownload() {
		if (mViewPager.getCurrentItem() == 1) {
			delData(true);
		} else {
			if (mydialog == null) {
				mydialog = new MyDialog(this, R.style.TransparentDialog);
				mydialog.setMsg(MRadarUtil.getString(getApplicationContext(), R.string.download_isdellocal));
				mydialog.setListener(new MyDialog.TVOnClickListener() {

					@Override
					public void onSureListener() {
						delData(true);
						mydialog.dismiss();
					}

					@Override
					public void onCancelListener() {
						delData(false);
						mydialog.dismiss();
					}
				});

			}
			mydialog.show();
		}
	}

	/**
	 * Sets the downloading page's selection mode. It animates the bottom bar and relabels the
	 * manager button only when the list has rows, but the bar's visibility follows the mode either
	 * way.
	 */
	protected void setBottomViewStatus_downloading(boolean isDel) {
		mDownloadingAdapter.setDel(isDel);
		if (mDownloadingAdapter.getCount() > 0) {
			if (mDownloadingAdapter.isDel()) {
				if (mAnimIn == null) {
					mAnimIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_up_in);
				}
				btn_manager.setText(MRadarUtil.getString(mContext, R.string.local_cancel));
				mBottomView_downloading.startAnimation(mAnimIn);
			} else {
				if (mAnimOut == null) {
					mAnimOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_down_out);
				}
				btn_manager.setText(MRadarUtil.getString(mContext, R.string.common_list_manager));
				mBottomView_downloading.startAnimation(mAnimOut);
			}
		}
		mBottomView_downloading.setVisibility(isDel ? View.VISIBLE : View.GONE);
	}

	/**
	 * Like the downloading version, but it also slides the select-all row in or out. Unchecking
	 * the box on exit fires its listener with -2, which setCheck ignores because selection mode is
	 * already off.
	 */
	protected void setBottomViewStatus_downloaded(boolean isDel) {
		mDownloadedAdapter.setDel(isDel);
		new RelativeAllAnimation(rela_all, isDel).execute();
		if (!isDel) {
			checkBox.setChecked(false);
		}
		if (mDownloadedAdapter.getCount() > 0) {
			if (mDownloadedAdapter.isDel()) {
				if (mAnimIn == null) {
					mAnimIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_up_in);
				}
				btn_manager.setText(MRadarUtil.getString(mContext, R.string.local_cancel));
				mBottomView_downloaded.startAnimation(mAnimIn);
			} else {
				if (mAnimOut == null) {
					mAnimOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_down_out);
				}
				btn_manager.setText(MRadarUtil.getString(mContext, R.string.common_list_manager));
				mBottomView_downloaded.startAnimation(mAnimOut);
			}
		}
		mBottomView_downloaded.setVisibility(isDel ? View.VISIBLE : View.GONE);
	}

	/**
	 * Serves the two prebuilt page views. Each page's view is its own key, so isViewFromObject
	 * compares identity, and destroyItem only detaches the view, which stays in the list for
	 * reuse.
	 */
	class DownloadViewPagerAdapter extends PagerAdapter {

		private List<View> mPages;

		public DownloadViewPagerAdapter(List<View> pages) {
			this.mPages = pages;
		}

		@Override
		public int getCount() {
			return mPages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(mPages.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(mPages.get(position));
			return mPages.get(position);
		}
	}

	/**
	 * Wires page 0: the select-all checkbox, the row around it and the bottom bar's delete and
	 * playlist buttons. A tap on the row flips the box, whose listener then ticks or clears all.
	 */
	private void initView_downloaded(View view) {

		btn_bottom_fav_downloaded = (Button) view.findViewById(R.id.btn_bottom_fav);
		btn_bottom_del_downloaded = (Button) view.findViewById(R.id.btn_bottom_del);
		checkBox = (CheckBox) view.findViewById(R.id.common_check_del_all);
		checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// -1 selects all, -2 clears the selection
				mDownloadedAdapter.setCheck(isChecked ? -1 : -2);
			}
		});
		rela_all = (RelativeLayout) view.findViewById(R.id.rela_common_list_delall);
		rela_all.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				checkBox.setChecked(!checkBox.isChecked());
			}
		});

		mBottomView_downloaded = view.findViewById(R.id.view_bottom_del);

		btn_bottom_del_downloaded.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				del();
			}
		});
		btn_bottom_fav_downloaded.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				addToGedan();
			}
		});
	}

	/**
	 * Wires page 1. Start-all and pause-all go straight to the manager; the bottom bar buttons
	 * share del and addToGedan with page 0, and those act on whichever page is current.
	 */
	private void initView_downloading(View view) {

		View btn_all_start = view.findViewById(R.id.btn_start_all);
		View btn_all_pause = view.findViewById(R.id.btn_pause_all);

		btn_all_start.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDownloadManager.startDownloadAll(mContext);
			}
		});

		btn_all_pause.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDownloadManager.pauseDownloadAll(mContext);
			}
		});
		mBottomView_downloading = view.findViewById(R.id.view_bottom_del);

		btn_bottom_fav_downloading = (Button) view.findViewById(R.id.btn_bottom_fav);
		btn_bottom_del_downloading = (Button) view.findViewById(R.id.btn_bottom_del);
		btn_bottom_fav_downloading.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				addToGedan();
			}
		});

		btn_bottom_del_downloading.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				del();
			}
		});
	}

	/**
	 * Writes the entry counts into the tab labels through format strings and syncs the switcher to
	 * the current page. It then sets the manager button label from that page's selection mode;
	 * each page keeps its own mode when the user swipes.
	 */
	private void updateTabs() {

		int downloadingCount = mDownloadManager.getDownloadingEntrys().size();
		String downloadingStr = getResources().getString(R.string.personal_download_tab_downloading);
		mTabSwitcher.setRightText(String.format(downloadingStr, downloadingCount));

		int downloadedCount = mDownloadManager.getDownloadedEntrys().size();
		String downloadedStr = getResources().getString(R.string.personal_download_tab_downloaded);
		mTabSwitcher.setLeftText(String.format(downloadedStr, downloadedCount));

		mTabSwitcher.select(mViewPager.getCurrentItem());

		switch (mViewPager.getCurrentItem()) {
		case 0:
			btn_manager.setText(mDownloadedAdapter.isDel() ? MRadarUtil.getString(this, R.string.local_cancel) : MRadarUtil.getString(this, R.string.common_list_manager));
			break;
		default:
			btn_manager.setText(mDownloadingAdapter.isDel() ? MRadarUtil.getString(this, R.string.local_cancel) : MRadarUtil.getString(this, R.string.common_list_manager));
		}
	}

	/**
	 * Unregistering stops further callbacks from reaching this destroyed activity's adapters.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHelper.close();
		mDownloadManager.unRegisterObserver(this);
	}

	@Override
	public void onClick(View v) {
		// The manager button toggles selection mode only on the page now showing.
		switch (v.getId()) {
		case R.id.btn_common_list_manager:

			switch (mViewPager.getCurrentItem()) {
			case 0:
				setBottomViewStatus_downloaded(!mDownloadedAdapter.isDel());
				break;
			default:
				setBottomViewStatus_downloading(!mDownloadingAdapter.isDel());
			}

			break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int index, float offset, int offsetPixels) {
	}

	/**
	 * Relabels the manager button for the newly shown page, since the two pages keep separate
	 * selection modes.
	 */
	@Override
	public void onPageSelected(int position) {
		updateTabs();
	}

	/**
	 * Each observer callback posts its work with runOnUiThread, because adapters and views must be
	 * touched on the UI thread, whatever thread the manager calls from.
	 */
	@Override
	public void onDownloadStart(final OrmDownloadEntry entry) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mDownloadingAdapter.notifyDataSetChanged();
				updateTabs();
			}
		});
	}

	/**
	 * A finished download leaves one list and enters the other, so both adapters and both tab
	 * counts are refreshed.
	 */
	@Override
	public void onDownloadEnd(final OrmDownloadEntry entry) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mDownloadingAdapter.notifyDataSetChanged();
				mDownloadedAdapter.notifyDataSetChanged();
				updateTabs();
			}
		});
	}

	/**
	 * A pause changes only a row's state, so the tab counts are not refreshed.
	 */
	@Override
	public void onDownloadPause(final OrmDownloadEntry entry) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mDownloadingAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onDownloadRemove(final OrmDownloadEntry entry) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mDownloadingAdapter.notifyDataSetChanged();
				mDownloadedAdapter.notifyDataSetChanged();
				updateTabs();
			}
		});
	}

	/**
	 * Updates only the row mapped to the entry's md5 instead of redrawing the list; an entry with
	 * no drawn row has no mapping and is skipped.
	 */
	@Override
	public void onDownloadProgress(final OrmDownloadEntry entry) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mHoldersByMd5 != null) {
					DownloadingListAdapter.ViewHolder holder = mHoldersByMd5.get(entry.getMd5());
					if (holder != null) {
						holder.tv_progress.setText(entry.getProgressString());
						holder.progressBar.setProgress(entry.getProgress());
					}
				}
			}
		});
	}

	/**
	 * Redraws the downloading list and the tab counts.
	 */
	@Override
	public void onDownloadException(final OrmDownloadEntry entry) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mDownloadingAdapter.notifyDataSetChanged();
				updateTabs();
			}
		});
	}

	/**
	 * Redraws the downloading list and the tab counts.
	 */
	@Override
	public void onDownloadWaiting(final OrmDownloadEntry entry) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mDownloadingAdapter.notifyDataSetChanged();
				updateTabs();
			}
		});
	}
}

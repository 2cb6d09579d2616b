/*
 * Shows a list of notices from the local notice table, filtered by the type passed in the
 * launching intent; type 8 also takes in types 9, 10, 4 and 5. Rows load in pages of up to ten,
 * and each row's payload is stored by its position in mShowData. Types 7 to 9 fetch a feed and
 * types 4 and 5 fetch a help request, both over HTTP, while type 10 reuses the notice itself.
 * shownLoaded waits until mShowData holds as many entries as the page end index, then refreshes
 * the adapter, sets the matching notices read and moves mCurrentIndex on. Tapping a row opens a
 * detail screen chosen by the notice's type.
 */
package com.brirebex.musicclient.googleplay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brirebex.musicclient.image.FinalBitmap;
import com.brirebex.musicclient.orm.social.OrmNotice;
import com.brirebex.musicclient.orm.social.OrmTopic;
import com.brirebex.musicclient.orm.social.OrmUserHelp;
import com.brirebex.musicclient.orm.social.SocialHelper;
import com.brirebex.musicclient.orm.social.SocialHelperAware;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.widget.PullUpRefreshListView;
import com.brirebex.musicclient.widget.TopicUtil;

import java.sql.SQLException;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class ActivitySupportOrComment extends ActivityBase implements
		AdapterView.OnItemClickListener {

	/**
	 * Page size: getNextLoadEndIndex puts the end index this many rows past mCurrentIndex, capped
	 * at the list size.
	 */
	private static final int LOAD_COUNT = 10;

	private PullUpRefreshListView mNoticeInfoList;
	private FinalBitmap mFinalBitmap;
	private boolean mIsFirstLoad = true;
	private SupportAdapter mSupportAdapter;
	/**
	 * Row payloads keyed by position in mData: an OrmTopic, an OrmUserHelp or the OrmNotice
	 * itself, depending on the notice type. Its size is compared with mNextEndIndex to tell when a
	 * page is complete, so each index should be put once.
	 */
	private SparseArray<Object> mShowData;
	/**
	 * Every matching notice, newest first, queried once in loadData. Positions index this list and
	 * mShowData alike.
	 */
	private List<OrmNotice> mData;

	/**
	 * First row of the page being loaded. It moves to mNextEndIndex only when that page completes.
	 */
	private int mCurrentIndex;
	/**
	 * Exclusive end of the page being loaded.
	 */
	private int mNextEndIndex;

	private static final String FLAG_TYPE = "TYPE";
	private int mType;

	public static void toActivity(Context context, int type) {
		Intent intent = new Intent(context, ActivitySupportOrComment.class);
		intent.putExtra(FLAG_TYPE, type);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_support);
		showBackBtn();

		mFinalBitmap = AppMRadar.getInstance().getFinalBitmap();
		// With no extra the type defaults to 7. Type 7 gets the support title and every other
		// value gets the comment title.
		mType = getIntent().getIntExtra(FLAG_TYPE, 7);
		if (mType == 7) {
			setTitle(R.string.support);
		} else {
			setTitle(R.string.comment_title);
		}

		mNoticeInfoList = (PullUpRefreshListView) findViewById(R.id.support_list);
		mNoticeInfoList.setOnLoadMoreListener(new PullUpRefreshListView.PullToLoadMoreListener() {

			@Override
			public void onLoadMore(PullUpRefreshListView view) {
				loadMoreData();
			}
		});

		mSupportAdapter = new SupportAdapter();
		mNoticeInfoList.setAdapter(mSupportAdapter);
		mNoticeInfoList.setOnItemClickListener(this);
		loadData();
	}

	private void loadData() {
		SocialHelper socialHelper = new SocialHelperAware(this, MRadar.Login.UID)
				.getHelper(MRadar.Login.UID);

		try {
			// For type 8 the query ORs together types 8, 9, 10, 4 and 5. Every other type matches
			// itself only. orderBy("time", false) sorts descending.
			if (mType == 8) {
				mData = socialHelper
						.getDaoNotice()
						.queryBuilder()
						.orderBy("time", false)
						.where()
						.eq("type", 8)
						.or()
						.eq("type", 9)
						.or()
						.eq("type", 10)
						.or()
						.eq("type", 4)
						.or()
						.eq("type", 5)
						.query();
			} else {
				mData = socialHelper.getDaoNotice().queryBuilder()
						.orderBy("time", false).where()
						.eq("type", mType).query();
			}
			// A fresh map is created before the first page, so the adapter's count starts at zero
			// and grows as payloads arrive.
			mShowData = new SparseArray<Object>();
			loadMoreData();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private void loadMoreData() {
		getNextLoadEndIndex();
		// The loop only starts the loads. Feed and help results arrive later through callbacks,
		// while type 10 rows finish at once inside this loop.
		for (int i = mCurrentIndex; i < mNextEndIndex; i++) {
			switch (mData.get(i).getType()) {
			case 7:
			case 8:
			case 9:
				getEntityTopic(i, mData.get(i).getFid());
				break;

			case 4:
			case 5:// 求助
				getHelpInfo(i, mData.get(i));
				break;

			case 10:// 歌曲反馈
				getSongInfo(i, mData.get(i));
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Example: with 23 notices and mCurrentIndex 20, the end would be 30 and is capped to 23, so
	 * the last page holds 3 rows.
	 */
	private void getNextLoadEndIndex() {
		mNextEndIndex = mCurrentIndex + LOAD_COUNT;

		if (mNextEndIndex >= mData.size()) {
			mNextEndIndex = mData.size();
		}
	}

	/**
	 * Sets read to true on every stored notice of the screen's types, using the same type filter
	 * as loadData. It is not limited to the loaded page.
	 */
	private void setDataState() {
		SocialHelper socialHelper = new SocialHelperAware(this, MRadar.Login.UID)
		.getHelper(MRadar.Login.UID);
		try {
			UpdateBuilder<OrmNotice, String> update = socialHelper.getDaoNotice().updateBuilder();

			    Where<OrmNotice, String> where = update.where().eq(
					"type", mType);
			    if (mType == 8) {
			    	where.or().eq("type", 9).or().eq("type", 10).or().eq("type", 4).or().eq("type", 5);
				}				
			    update.updateColumnValue("read", true); 
			    update.update();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * position indexes both mData and mShowData. For types 7 to 9 the payload is cast to OrmTopic;
	 * after a failed fetch it is an empty OrmTopic.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		OrmNotice info = mData.get(position);
		Object topic = mShowData.get(position);

		switch (info.getType()) {
		case 7:
		case 8:
		case 9:
			ActivityFeedInfo.toActivity(this, (OrmTopic) topic);
			break;
		case 5:
		case 4:
			ActivityHelpInfo.toActivity(this, mData.get(position).getAid());
			break;

		case 10:
			String title = info.getTitle();
			DoresoMusicTrack mt = new DoresoMusicTrack();
			if (title != null) {
				// split takes a regex, so the asterisk is escaped. Example: "Song*Singer" gives
				// name "Song" and artist "Singer". A title with no '*' leaves both unset.
				String[] split = title.split("\\*");
				if (split.length > 1) {
					mt.setName(split[0]);
					mt.setArtist(split[1]);
				}
			}
			mt.setAlbum("");
			mt.setMd5(info.getMd5sum());
			ActivitySingle.toActivitySingle(this, mt, false, 6, 0L);
			break;

		default:
			break;
		}
	}

	/**
	 * Fetches one feed by fid. Success, a string failure and a JSON failure each put an entry at
	 * index and call shownLoaded, so the page count still grows when a request fails.
	 */
	private void getEntityTopic(final int index, String fid) {
		RequestParams params = new RequestParams();
		params.add("fid", fid);
		params.add("obj_uid", MRadar.Login.UID);

		MRadarRestClient.get("https://api.example/apptest/v2.php/sns/feed/get_one_feed", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);

						OrmTopic topic = ActivityFeedInfo.getTopic(
								ActivitySupportOrComment.this,
								response.optJSONObject("data"));
						mShowData.put(index, topic);
						shownLoaded();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						mNoticeInfoList.finishLoadMore();
						MRadarUtil.show(getApplicationContext(), R.string.dofail);
						// An empty OrmTopic fills the slot, so the page can still reach its end
						// count.
						mShowData.put(index, new OrmTopic());
						shownLoaded();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						mNoticeInfoList.finishLoadMore();
						MRadarUtil.show(getApplicationContext(), R.string.dofail);
						mShowData.put(index, new OrmTopic());
						shownLoaded();
					}

				});

	}

	/**
	 * No request is made: the notice itself is the payload. shownLoaded runs synchronously, so a
	 * page made only of type 10 rows completes before loadMoreData returns.
	 */
	private void getSongInfo(final int index, OrmNotice songInfo) {
		mShowData.put(index, songInfo);
		shownLoaded();
	}

	/**
	 * Once every row of the page is loaded (or failed), the list is redrawn, the rows count as
	 * read and the page's load ends, the last one for good. Called for each row as it is filled:
	 * from onSuccess and onFailure (JsonHttpResponseHandler delivers the parsed answer after
	 * onFinish), and from getSongInfo.
	 */
	private void shownLoaded() {
		// 第一次加载，刷新
		if (mIsFirstLoad) {
			if (mShowData.size() == mNextEndIndex) {
				mIsFirstLoad = false;
			}
		}

		// A page is complete when the map's size equals the end index. Example: the first page of
		// 10 completes when the tenth payload lands, whatever order the payloads arrive in.
		if (mShowData.size() == mNextEndIndex) {
			mSupportAdapter.notifyDataSetChanged();
			setDataState();
			if (mNextEndIndex == mData.size()) {
				// The true flag is passed only when the end index has reached the last notice.
				mNoticeInfoList.finishLoadMore(true);
			} else {
				mNoticeInfoList.finishLoadMore();
			}

			// The next loadMoreData call starts right after this page.
			mCurrentIndex = mNextEndIndex;
		}
	}

	/**
	 * The aid and token go in the URL parameters and the uid in the POST body.
	 */
	private void getHelpInfo(final int index, OrmNotice notice) {
		RequestParams urlParams = new RequestParams();
		urlParams.add("aid", notice.getAid());
		urlParams.add("token", MRadar.Login.TOKEN);

		RequestParams postParams = new RequestParams();
		postParams.add("uid", MRadar.Login.UID);
		MRadarRestClient.post("https://api.example/apptest/v2.php/sns/ask/get_one_ask", urlParams, postParams,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);

						List<OrmUserHelp> help = TopicUtil
								.parseAndSaveUserHelpJson(response);
						// Takes the first parsed help request, or an empty one when the response
						// yields none.
						mShowData.put(index, help.size() > 0 ? help.get(0) : new OrmUserHelp());
						shownLoaded();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						mNoticeInfoList.finishLoadMore();
						MRadarUtil.show(getApplicationContext(), R.string.dofail);
						mShowData.put(index, new OrmUserHelp());
						shownLoaded();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// Hands JSON failures to the string overload with the error object as
						// text, so both paths show the toast and fill the slot.
						onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
					}

				});
	}

	/**
	 * The row count follows mShowData, while each view reads the notice from mData and the payload
	 * from mShowData at the same position.
	 */
	class SupportAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mShowData != null ? mShowData.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SupportTag tag;

			// Inflates the row once and caches its child views in a SupportTag. Recycled rows
			// reuse that tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(ActivitySupportOrComment.this)
						.inflate(R.layout.support_item, mNoticeInfoList, false);
				tag = new SupportTag();

				tag.shareShowView = convertView.findViewById(R.id.share_info_show);
				tag.user = (ImageView) convertView.findViewById(R.id.user);
				tag.name = (TextView) convertView.findViewById(R.id.name);
				tag.time = (TextView) convertView.findViewById(R.id.time);
				tag.tip = (TextView) convertView.findViewById(R.id.tip);
				tag.title = (TextView) convertView.findViewById(R.id.title);
				tag.artist = (TextView) convertView.findViewById(R.id.artist);
				tag.image = (ImageView) convertView.findViewById(R.id.image);

				tag.helpShowView = convertView.findViewById(R.id.help_info_show);
				tag.rela = convertView.findViewById(R.id.rela);
				tag.iv_play_anim = (ImageView) convertView
						.findViewById(R.id.iv_play_anim);
				tag.tv_duration = (TextView) convertView
						.findViewById(R.id.tv_duration);
				tag.content = (TextView) convertView.findViewById(R.id.content);

				convertView.setTag(tag);
			} else {
				tag = (SupportTag) convertView.getTag();
			}

			final OrmNotice notice = mData.get(position);
			Object topic = mShowData.get(position);

			// title name time tip content
			switch (notice.getType()) {
			case 5:
			case 4:
				tag.shareShowView.setVisibility(View.GONE);
				tag.helpShowView.setVisibility(View.VISIBLE);

				tag.name.setText(notice.getNicekname());
				tag.time.setText(TopicUtil.Unix2LocalStamp(ActivitySupportOrComment.this,
						notice.getTime()));
				tag.tip.setText(R.string.comment_help_tip);

				// The cast is null when no payload is stored yet at this position. In that case
				// the content and duration keep whatever the view last showed.
				OrmUserHelp help = (OrmUserHelp) topic;
				if (help != null) {
					tag.content.setText(help.getText());

					tag.tv_duration.setText(help.getDuration() + "");
					// The audio block (rela) is hidden when the duration is 0 and shown otherwise.
					if (help.getDuration() == 0) {
						tag.rela.setVisibility(View.GONE);
					} else {
						tag.rela.setVisibility(View.VISIBLE);
					}
				}
				mFinalBitmap.display(tag.user, notice.getPhotourl(), false);
				break;

			case 7:
			case 8:
			case 9:
				tag.shareShowView.setVisibility(View.VISIBLE);
				tag.helpShowView.setVisibility(View.GONE);
				// The placeholder art is set before the album image loads, because a recycled view
				// may still show another row's image.
				tag.image.setImageResource(R.drawable.history_item_img_ablum);

				OrmTopic oTopic = (OrmTopic) topic;

				tag.name.setText(mData.get(position).getNicekname());
				tag.time.setText(TopicUtil.Unix2LocalStamp(ActivitySupportOrComment.this,
						notice.getTime()));
				if (oTopic != null) {
					tag.title.setText(oTopic.getTitle());
					tag.artist.setText(oTopic.getArtist());
				}

				// The tip depends on the screen's type, not the row's type.
				if (mType == 7) {
					tag.tip.setText(R.string.support_tip);
				} else {
					tag.tip.setText(getString(R.string.comment_tip));
				}

				mFinalBitmap.display(tag.user, notice.getPhotourl(), false);

				if (oTopic != null) {
					// The album art URL is built from the topic's music id.
					String url = "http://api.example/apptest/v2.php/image/get_album?size=mid&md5="
							+ oTopic.getMusicID();
					mFinalBitmap.display(tag.image, url, true);
				}
				break;

			case 10:
				tag.shareShowView.setVisibility(View.VISIBLE);
				tag.helpShowView.setVisibility(View.GONE);
				tag.image.setImageResource(R.drawable.history_item_img_ablum);

				tag.name.setText(notice.getNicekname());
				tag.time.setText(TopicUtil.Unix2LocalStamp(ActivitySupportOrComment.this,
						notice.getTime()));

				String title = notice.getTitle();
				if (title != null) {
					// Splits the title on '*' into title and artist, the same way onItemClick
					// does.
					String[] split = title.split("\\*");
					if (split.length > 1) {
						tag.title.setText(split[0]);
						tag.artist.setText(split[1]);
					}
				} else {
					tag.title.setText("");
					tag.artist.setText("");
				}

				tag.tip.setText(R.string.comment_song_tip);
				mFinalBitmap.display(tag.user, notice.getPhotourl(), false);

				// For song feedback, the album art URL is built from the notice's md5sum.
				String song = "http://api.example/apptest/v2.php/image/get_album?size=mid&md5="
						+ notice.getMd5sum();
				mFinalBitmap.display(tag.image, song, true);
				break;
			default:
				break;
			}

			// user is clickabled
			tag.user.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityOthers.toActivity(mContext, notice.getUid(),
							notice.getNicekname(), notice.getPhotourl(), false);
				}
			});
			return convertView;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}

/*
 * Shows the signed-in user's messages: four fixed notification rows (new songs, comments, likes,
 * system) with unread badges, then one row per conversation partner read from the local message
 * table. onShow registers the fragment as a message observer, builds the adapter once and reloads
 * from the databases; every message update repeats that reload until onHidden unregisters it. The
 * operate button switches the adapter into a delete mode where checkboxes collect conversations;
 * the next press marks them deleted and reloads. Row positions 0–3 map to views cached in
 * mNotifyViews, and any position n of 4 or more maps to mMsgList[n - 4].
 */
package com.brirebex.musicclient.googleplay;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.brirebex.musicclient.msg.MsgManager;
import com.brirebex.musicclient.msg.MsgObserver;
import com.brirebex.musicclient.orm.history.HistoryHelper;
import com.brirebex.musicclient.orm.social.OrmMsg;
import com.brirebex.musicclient.orm.social.SocialHelper;
import com.brirebex.musicclient.orm.social.SocialHelperAware;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.widget.TopicUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 我的消息
 */
public class FragmentMessage extends FragmentBase
		implements
			AdapterView.OnItemClickListener,
			MsgObserver,
			ActivityMain.OnMainListener {

	private ListView mListView;
	private MsgAdapter mMsgAdapter;
	private SocialHelperAware mSocialHelperAware;
	private List<MsgInfo> mMsgList;
	/**
	 * Four notification row views keyed 0–3, inflated once and handed out directly by getView
	 * instead of going through ListView recycling.
	 */
	private SparseArray<View> mNotifyViews;
	/**
	 * Unread counters for the four fixed rows, filled by loadNoticeFromDB before refreshView so
	 * getView shows the values from the latest reload.
	 */
	private int mSystemNotifyCount;
	private int mCommentNotifyCount;
	private int mNewNotifyCount;
	private int mSupportNotifyCount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The helper is bound to the login UID at creation and released in onDestroy.
		mSocialHelperAware=new SocialHelperAware(mActivity,MRadar.Login.UID);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.activity_msg_list, container,
				false);
		mListView = (ListView) root.findViewById(R.id.list_view);
		mListView.setOnItemClickListener(this);
		// The null check keeps the same four rows if onCreateView runs again for the same fragment
		// instance.
		if (mNotifyViews == null) {
			mNotifyViews = new SparseArray<View>();
			for (int i = 0; i < 4; i++) {
				View view = LayoutInflater.from(mActivity).inflate(
						R.layout.item_msg_notify, mListView, false);
				NotifyViewHolder holder = new NotifyViewHolder();
				holder.mIcon = (ImageView) view.findViewById(R.id.icon);
				holder.mTitle = (TextView) view.findViewById(R.id.title);
				holder.mUnreadCount = (TextView) view
						.findViewById(R.id.unread_count);
				view.setTag(holder);
				mNotifyViews.put(i, view);
			}
		}
		return root;
	}

	@Override
	protected void onShow() {
		MsgManager.registerObserver(this);
		ActivityMain.getInstance().setListener(this);
		// The list and adapter are created on the first show only; later shows reuse them and just
		// reload.
		if (mMsgAdapter == null) {
			mMsgList=new ArrayList<MsgInfo>();
			mMsgAdapter = new MsgAdapter();
			mListView.setAdapter(mMsgAdapter);
		}
		loadData();

		MsgManager.entryChatActivity(mActivity);
	}

	@Override
	protected void onHidden() {
		MsgManager.unregisterObserver(this);
		MsgManager.exitChatActivity();
		if (mMsgAdapter != null) {
			// Leaving the screen drops delete mode and its selection without deleting anything.
			mMsgAdapter.setDel(false);
			if (mMsgAdapter.getDeleteMsg() != null) {
				mMsgAdapter.getDeleteMsg().clear();
			}
		}
	}

	/**
	 * Order matters: the list is cleared, refilled and sorted by MsgInfo's own ordering, and the
	 * counters are updated, all before the adapter is notified.
	 */
	private void loadData() {
		mMsgList.clear();
		loadMsgFromDB(mMsgList);
		loadNoticeFromDB();
		Collections.sort(mMsgList);
		refreshView();
	}

	private void refreshView() {
		mMsgAdapter.notifyDataSetChanged();
		if(mMsgList.size()>0){
            // A reload in delete mode keeps the delete label: the next press deletes.
            setOperateBtnText(mMsgAdapter.isDel ? R.string.otherhelp_del : R.string.common_list_manager);
        }else{
            setOperateBtnVisibility(View.GONE);
        }
	}

	/**
	 * One query returns a row per obj_uid among messages with is_del = 0; for each partner it then
	 * fetches the newest message by post_time and counts that partner's unread messages, so three
	 * partners cost seven queries. On an SQLException the partners added so far stay in the list.
	 */
	private void loadMsgFromDB(List<MsgInfo> result) {
		try {
			Dao<OrmMsg, String> dao = mSocialHelperAware.getHelper(MRadar.Login.UID).getDaoMsg();
			List<OrmMsg> tempUserMsg = dao.queryBuilder().groupBy("obj_uid")
					.distinct().where().eq("is_del", 0).query();
			if (tempUserMsg != null) {
				for (OrmMsg m : tempUserMsg) {
					OrmMsg userMsg = dao.queryBuilder().orderBy("post_time", false)
							.where().eq("obj_uid", m.getObjUserID())
							.queryForFirst();
					MsgInfo info = new MsgInfo();
					info.mMsg = userMsg;
					info.mUnreadCount = (int) dao.queryBuilder().where()
							.eq("obj_uid", m.getObjUserID()).and()
							.eq("read", false).countOf();
					result.add(info);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each count runs in its own try block, so one failing query does not stop the others.
	 */
	private void loadNoticeFromDB(){
		HistoryHelper ormHelper=HistoryHelper.getHelper(getActivity());		  
		try {
			// The system badge adds the unread, undeleted rows of the news table to the notice
			// rows of types 3 and 11 counted next.
			mSystemNotifyCount =(int)ormHelper.getDaoNews().queryBuilder().where().eq("deltype", 0).and().eq("readtype", 0).countOf();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		 SocialHelper socialHelper=mSocialHelperAware.getHelper(MRadar.Login.UID);
		try {
			mSystemNotifyCount += (int) socialHelper.getDaoNotice().queryBuilder().where().eq("type", 3).or().eq("type", 11).and().eq("read", false).countOf();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		try {
			// The chained or() and and() calls combine left to right, so this counts unread
			// notices whose type is 8, 9, 10, 4 or 5.
			mCommentNotifyCount = (int) socialHelper.getDaoNotice().queryBuilder().where().eq("type", 8).or().eq("type", 9).or().eq("type", 10).or().eq("type", 4).or().eq("type", 5).and().eq("read", false).countOf();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		try {
			mSupportNotifyCount = (int) socialHelper.getDaoNotice().queryBuilder().where().eq("type", 7).and().eq("read", false).countOf();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		try {
			mNewNotifyCount = (int) socialHelper.getDaoNotice().queryBuilder().where().eq("type", 1).or().eq("type", 2).and().eq("read", false).countOf();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void guide(String type) {

	}

	@Override
	public boolean isRecord() {
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The fixed rows open their own screens; 8 and 7 match the notice types counted for the
		// comment and like badges.
		if (position < 4) {
			switch (position) {
			case 0:// 新歌速递
				ActivityFollowNews.toActivity(mActivity);
				break;
			case 1:// 评论
				ActivitySupportOrComment.toActivity(mActivity, 8);
				break;
			case 2:// 点赞
				ActivitySupportOrComment.toActivity(mActivity, 7);
				break;
			case 3:// 系统消息
				ActivityNews.toActivity(mActivity);
				break;
			}
		} else {
			// In delete mode a tap flips the row's checkbox, and its listener adds or removes the
			// message in the adapter's delete list.
			if (mMsgAdapter.isDel) {
				MsgViewHolder holder = (MsgViewHolder) view.getTag();
				holder.checkbox.setChecked(!holder.checkbox.isChecked());
			} else {
				// Subtracting 4 skips the fixed rows, so position 4 is the first conversation.
				MsgInfo info = mMsgList.get(position - 4);
				OrmMsg msg = info.mMsg;
				ActivityConversation.toActivity(mActivity, msg.getObjUserID(),
						msg.getUserName());
			}
		}
	}

	class MsgAdapter extends BaseAdapter {

        public boolean isDel=false;
		/**
		 * Created on the first checked box and null until then, so every caller checks it for
		 * null.
		 */
		private List<MsgInfo> mDeleteMsg;

		public List<MsgInfo> getDeleteMsg() {
			return mDeleteMsg;
		}

		public void setDel(boolean del) {
			this.isDel = del;
			notifyDataSetChanged();
		}
		
		public MsgAdapter() {
		}

		// the first four rows are the fixed notification entries
		@Override
		public int getCount() {
			return mMsgList.size() + 4;
		}

		@Override
		public Object getItem(int position) {
			return mMsgList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * The conversation badge uses INVISIBLE, keeping its space, while the fixed rows use GONE;
		 * a count of 0 hides it.
		 */
		private void setUserMsgData(MsgViewHolder holder, MsgInfo info) {
			OrmMsg msg = info.mMsg;
			holder.mName.setText(msg.getUserName());
			holder.mTime.setText(TopicUtil.Unix2LocalStamp2(mActivity,
					msg.getPostTime()));
			holder.mContent.setText(msg.getContent());
			if (TextUtils.isEmpty(msg.getUserIcon())) {
				holder.mIcon.setImageResource(R.drawable.user_icon);
			} else {
				AppMRadar.getInstance().getFinalBitmap()
						.display(holder.mIcon, msg.getUserIcon(), false);
			}
			holder.mUnreadCount.setText(new StringBuilder()
					.append(info.mUnreadCount).toString());
			holder.mUnreadCount.setVisibility(info.mUnreadCount <= 0 ? View.INVISIBLE
					: View.VISIBLE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			if (position < 4) {
				// Fixed rows ignore convertView and always reuse the cached view for that index.
				view = getUnusedNotifyView(position);
				NotifyViewHolder holder = (NotifyViewHolder) view.getTag();
				switch (position) {
				case 0:
					holder.mIcon.setBackgroundResource(R.drawable.msg_new);
					holder.mTitle.setText(R.string.follow_new);
					holder.mUnreadCount.setText(""+mNewNotifyCount);
					if(mNewNotifyCount>0){
						holder.mUnreadCount.setVisibility(View.VISIBLE);
					}else{
						holder.mUnreadCount.setVisibility(View.GONE);
					}
					break;
				case 1:
					holder.mIcon.setBackgroundResource(R.drawable.msg_comment);
					holder.mTitle.setText(R.string.comment_title);
					holder.mUnreadCount.setText(""+mCommentNotifyCount);
					if(mCommentNotifyCount>0){
						holder.mUnreadCount.setVisibility(View.VISIBLE);
					}else{
						holder.mUnreadCount.setVisibility(View.GONE);
					}
					break;
				case 2:
					holder.mIcon.setBackgroundResource(R.drawable.msg_support);
					holder.mTitle.setText(R.string.support);
					holder.mUnreadCount.setText(""+mSupportNotifyCount);
					if(mSupportNotifyCount>0){
						holder.mUnreadCount.setVisibility(View.VISIBLE);
					}else{
						holder.mUnreadCount.setVisibility(View.GONE);
					}
					break;
				case 3:
					holder.mIcon.setBackgroundResource(R.drawable.msg_notify);
					holder.mTitle.setText(R.string.msg_notice);
					holder.mUnreadCount.setText(""+mSystemNotifyCount);
					if(mSystemNotifyCount>0){
						holder.mUnreadCount.setVisibility(View.VISIBLE);
					}else{
						holder.mUnreadCount.setVisibility(View.GONE);
					}
					break;
				}
			} else {
				view = getUnusedMsgView(position, convertView);
				MsgViewHolder holder = (MsgViewHolder) view.getTag();
				holder.position = position;
				final MsgInfo msg = mMsgList.get(position - 4);

				// The listener is replaced on each bind so it refers to this row's message, and it
				// is installed before the setChecked calls below, so restoring a recycled checkbox
				// updates this message's selection rather than the previous one's.
				holder.checkbox
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								if (isChecked) {
									if (mDeleteMsg == null) {
										mDeleteMsg = new ArrayList<MsgInfo>();
									}
									if (!mDeleteMsg.contains(msg)) {
										mDeleteMsg.add(msg);
									}
								} else {
									if (mDeleteMsg.contains(msg)) {
										mDeleteMsg.remove(msg);
									}
								}
							}
						});

				if (isDel) {
					holder.checkbox.setVisibility(View.VISIBLE);
					if (mDeleteMsg != null) {
						if (mDeleteMsg.contains(msg)) {
							holder.checkbox.setChecked(true);
						} else {
							holder.checkbox.setChecked(false);
						}
					}
				} else {
					holder.checkbox.setVisibility(View.GONE);
				}

				setUserMsgData(holder, msg);
			}
			return view;
		}
	}



	/**
	 * Serves as the avatar's click listener and opens the partner's profile; position is refreshed
	 * on every bind so it indexes mMsgList after the 4-row offset.
	 */
	class MsgViewHolder implements View.OnClickListener {
		ImageView mIcon;
		TextView mUnreadCount;
		TextView mName;
		TextView mTime;
		TextView mContent;
		CheckBox checkbox;

		int position;

		@Override
		public void onClick(View v) {
			MsgInfo info = mMsgList.get(position - 4);

			OrmMsg msg = info.mMsg;
			ActivityOthers.toActivity(mActivity, msg.getObjUserID(),
					msg.getUserName(), msg.getUserIcon(), true);
		}
	}

	@Override
	public void refreshAgain() {
	
		
	}

	@Override
	public boolean onBackListener() {
		return false;
	}
	
	@Override
	public void initFragment() {
		super.initFragment();
		setTitle(R.string.personal_message_title);
		// Initial label; refreshView switches it to the delete label while delete mode is on.
		setOperateBtnText(R.string.common_list_manager);
	}

	@Override
	public void widgetRecord() {
		
	}
	
	@Override
    public void onOperateMenuClicked() {
        // The first press enters delete mode; the second leaves it and deletes the checked
        // conversations, with the mode turned off before the reload in delete so the rows are
        // redrawn without checkboxes.
        if (mMsgAdapter != null) {
            if (mMsgAdapter.isDel) {
                mMsgAdapter.setDel(false);
                setOperateBtnText(R.string.common_list_manager);
                delete();
            } else {
                mMsgAdapter.setDel(true);
                setOperateBtnText(R.string.otherhelp_del);
            }
        }
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the helper created in onCreate.
		mSocialHelperAware.release();
	}

	@Override
	public void onMsgUpdate() {
		// Called while registered between onShow and onHidden, so every message change reloads
		// both the conversation list and the badges.
		loadData();
	}

	/**
	 * Deletion is a flag: every message with the partner gets is_del = 1, and since the partner
	 * query keeps only is_del = 0 rows, the conversation drops out on the reload. A failure shows
	 * a toast for that partner and moves on to the next; the selection is cleared afterwards
	 * either way.
	 */
	private void delete() {
		List<MsgInfo> allDeleteMsg = mMsgAdapter.getDeleteMsg();
		if (allDeleteMsg != null) {
			for (MsgInfo msg : allDeleteMsg) {
				try {
					OrmMsg deleteUserMsg = msg.mMsg;
					UpdateBuilder<OrmMsg, String> up = mSocialHelperAware.getHelper(MRadar.Login.UID).getDaoMsg()
							.updateBuilder();
					up.updateColumnValue("is_del", 1).where()
							.eq("obj_uid", deleteUserMsg.getObjUserID());
					up.update();
				} catch (Exception e) {
					e.printStackTrace();
					MRadarUtil.show(mActivity, R.string.dofail);
				}
			}
			allDeleteMsg.clear();
		}
		loadData();
	}

	private View getUnusedNotifyView(int position) {
		// Keys 0–3 were put in ascending order, so the index passed to valueAt equals the key.
		return mNotifyViews.valueAt(position);
	}

	private View getUnusedMsgView(int position, View convertView) {
		View view = convertView;
		// The adapter declares no view types, so convertView can be a fixed notification row; such
		// a view has no time field and is replaced with a fresh message row.
		if (view == null || view.findViewById(R.id.time) == null) {
			view = LayoutInflater.from(mActivity).inflate(R.layout.item_msg,
					mListView, false);
			MsgViewHolder holder = new MsgViewHolder();
			holder.mIcon = (ImageView) view.findViewById(R.id.icon);
			holder.mUnreadCount = (TextView) view
					.findViewById(R.id.unread_count);
			holder.mName = (TextView) view.findViewById(R.id.name);
			holder.mTime = (TextView) view.findViewById(R.id.time);
			holder.mContent = (TextView) view.findViewById(R.id.content);
			holder.checkbox = (CheckBox) view.findViewById(R.id.checkbox);
			view.setTag(holder);

			// Only the avatar gets this listener; taps elsewhere on the row go to onItemClick.
			holder.mIcon.setOnClickListener(holder);
		}
		return view;
	}
}

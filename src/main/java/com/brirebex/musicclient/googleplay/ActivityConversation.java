/*
 * One-to-one chat screen with the user whose id and name arrive in the intent. Messages for that
 * user are read from the local message table, oldest first, into a list shared with the adapter.
 * The list is reloaded on resume and whenever the message manager signals an update while the
 * screen is resumed. Unread messages are marked read once at creation. A sent message is added to
 * the list at once with message id "-1" for pending and posted to the server; on failure it
 * becomes "-2", and a tap on its bubble resends it.
 */
package com.brirebex.musicclient.googleplay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brirebex.musicclient.msg.MsgManager;
import com.brirebex.musicclient.msg.MsgObserver;
import com.brirebex.musicclient.orm.social.OrmMsg;
import com.brirebex.musicclient.orm.social.SocialHelperAware;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.util.NetUtil;
import com.brirebex.musicclient.widget.FloatImageView;
import com.brirebex.musicclient.widget.TopicUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class ActivityConversation extends ActivityBase implements
		View.OnClickListener, MsgObserver {
	public static final String TAG = "ActivityConversation";
	private EditText mEtContent;
	private ConversationAdapter mConversationAdapter;
	private SocialHelperAware mSocialHelperAware;
	/**
	 * Backing list of the adapter; refresh empties and refills this same object, so the adapter
	 * never needs a new reference.
	 */
	private ArrayList<OrmMsg> mMsgList = new ArrayList<OrmMsg>();
	/**
	 * The other party's id. It filters the local query by obj_uid and is sent as obj_uid when
	 * posting.
	 */
	private String mUserID = "";

	/**
	 * The extra keys written here are the ones onCreate reads back.
	 */
	public static void toActivity(Context context, String userID,String name) {
		Intent intent = new Intent(context, ActivityConversation.class);
		intent.putExtra("user_id", userID);
		intent.putExtra("user_name", name);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conversation);
	
		mUserID = this.getIntent().getStringExtra("user_id");
		String userName = this.getIntent().getStringExtra("user_name");

		setTitle(userName);
		showBackBtn();


		mConversationAdapter = new ConversationAdapter();
		ListView conversationView = (ListView) findViewById(R.id.list_view);
		conversationView.setAdapter(mConversationAdapter);

		mEtContent = (EditText) findViewById(R.id.content);
		findViewById(R.id.post).setOnClickListener(this);
		
		// Database access bound to the logged-in uid; released in onDestroy.
		mSocialHelperAware = new SocialHelperAware(mContext,MRadar.Login.UID);
		
		// Runs once per creation, before the first refresh in onResume, so rows already saved as
		// read load that way.
		markAllAsRead();
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Entry and exit are paired with onStart and onStop, so the manager knows when the chat is
		// on screen.
		MsgManager.entryChatActivity(mContext);
	}

	@Override
	protected void onStop() {
		super.onStop();
		MsgManager.exitChatActivity();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list is reloaded before the observer is registered. The observer is removed in
		// onPause, so updates are handled only while the screen is resumed.
		refresh();
		MsgManager.registerObserver(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MsgManager.unregisterObserver(this);
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		mSocialHelperAware.release();
	}

	/**
	 * Rebuilds the list from the database. Messages that exist only in memory, such as a pending
	 * or failed send, are dropped by each reload. On an SQLException the list keeps its old
	 * contents.
	 */
	private void refresh(){
		try {
			List<OrmMsg> ormMsgList = mSocialHelperAware.getHelper(MRadar.Login.UID).getDaoMsg().queryBuilder().orderBy("post_time", true)
					.where().eq("obj_uid", mUserID).query();
			mMsgList.clear();
			mMsgList.addAll(ormMsgList);
			mConversationAdapter.notifyDataSetChanged();
		} catch (SQLException e) {
			e.printStackTrace();
		}	
	}
	/**
	 * Finds rows for this user with read false, sets each to true and saves them in one batch. Any
	 * exception is logged and nothing is retried.
	 */
	private void markAllAsRead() {
		
		try {
			HashMap<String, Object> fieldValues = new HashMap<String, Object>();
			fieldValues.put("read", false);
			fieldValues.put("obj_uid", mUserID);
			List<OrmMsg> unreadMsgs = mSocialHelperAware.getHelper(MRadar.Login.UID).getDaoMsg().queryForFieldValues(fieldValues);
			for (OrmMsg msg : unreadMsgs) {
				msg.setRead(true);
			}
			mSocialHelperAware.getHelper(MRadar.Login.UID).saveMsgsInBatchTasks(unreadMsgs);
		} catch (SQLException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.post:
			
			// Offline, the typed text stays in the field and only an error notice is shown.
			if(NetUtil.isNetworkEnable(getApplicationContext())){
				String content = mEtContent.getEditableText().toString();
				if (!TextUtils.isEmpty(content)) {
					mEtContent.setText("");
					// The post time also lets onFailure find this row again in the list.
					long postTime = System.currentTimeMillis();
					final OrmMsg ormMsg = new OrmMsg();
					ormMsg.setContent(content);
					ormMsg.setDel(0);
					ormMsg.setObjUserID(mUserID);
					ormMsg.setPostTime(postTime);
					// A message sent from this device counts as already read.
					ormMsg.setRead(true);
					ormMsg.setSendByMe(true);
					ormMsg.setUserIcon(MRadarUtil.LoginUtil.getIconUrl());
					ormMsg.setUserName(MRadar.Login.NAME);
					// "-1" marks a send in progress and shows the spinner; "-2" marks a failed
					// send; any other id shows a normal bubble.
					ormMsg.setMsgID("-1");
					mMsgList.add(ormMsg);
					mConversationAdapter.notifyDataSetChanged();
					
					postMsg(ormMsg);
				}else{
					MRadarUtil.show(getApplicationContext(), R.string.text_search_invalid_keyword);
					}
			}else{
				MRadarUtil.show(getApplicationContext(), R.string.connect_error);
				}
			
			break;
		default:
			break;
		}
	}
	
	/**
	 * Sends the token as URL parameters and the sender, receiver and text in the body. msg is the
	 * same object held in the list, so changing its id updates the shown row.
	 */
	private void postMsg(final OrmMsg msg){
		RequestParams paramsUrl = new RequestParams();
		paramsUrl.put("token", MRadar.Login.TOKEN);
		
		RequestParams paramsPost = new RequestParams();
		paramsPost.put("uid", MRadar.Login.UID);
		paramsPost.put("obj_uid", String.valueOf(mUserID));
		paramsPost.put("contents", msg.getContent());
		
		MRadarRestClient.post("https://music.app.example/apptest/v2.php/sns/message/send", paramsUrl , paramsPost , new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Logger.e(TAG, "onSuccess = "+response.toString());
				// optInt gives 0 when status is absent, so a reply without a status goes to the
				// login check and the row is marked failed.
				int status = response.optInt("status");
				// Status 0 is passed to the login check, and 1 triggers a pull of new messages; on
				// 1 the local row keeps "-1" until refresh() reloads the list, otherwise it fails ("-2").
				if(status==0){
					MRadarUtil.LoginUtil.checkLogin(mContext, response.toString());
				}else if(status == 1){
					MsgManager.reqPullMsg(mContext, 0);
				}else{
					MRadarUtil.show(getApplicationContext(), R.string.dofail);
				}
				if(status != 1){
					msg.setMsgID("-2");
					mConversationAdapter.notifyDataSetChanged();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
					Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				// Matches on post time, not the object, and marks only the first row with that
				// time.
				for (int i = 0; i < mMsgList.size(); i++) {
					if (msg.getPostTime() == mMsgList.get(i).getPostTime()) {
						mMsgList.get(i).setMsgID("-2");
						mConversationAdapter.notifyDataSetChanged();
						break;
					}
				}
				MRadarUtil.show(getApplicationContext(), R.string.msg_send_fail);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				// A failure with no body or a JSON body comes here: the same work as above.
				onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
			}
			
			@Override
			public void onFinish() {
			}
		});
	}

	class ConversationAdapter extends BaseAdapter {
		/**
		 * View types must run from 0 to getViewTypeCount() minus one, so ListView hands back a
		 * recycled view of the same type.
		 */
		private static final int TYPE_SENT = 0;
		private static final int TYPE_RECEIVED = 1;

		@Override
		public int getCount() {
			return mMsgList.size();
		}

		@Override
		public Object getItem(int position) {
			return mMsgList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			int result = TYPE_SENT;
			OrmMsg msg = mMsgList.get(position);
			if (!msg.isSendByMe()) {
				result = TYPE_RECEIVED;
			}
			return result;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Layouts are inflated and the holder built only for a new view; a recycled view
			// brings its holder in its tag.
			if (convertView == null) {
				if (getItemViewType(position) == TYPE_SENT) {
					convertView = LayoutInflater.from(mContext).inflate(
							R.layout.item_personal_msg_sent, parent, false);
				} else if (getItemViewType(position) == TYPE_RECEIVED) {
					convertView = LayoutInflater.from(mContext).inflate(
							R.layout.item_personal_msg_received, parent, false);
				}
				ConversationViewHolder holder = new ConversationViewHolder();
				if (convertView != null) {
					holder.mIcon = (FloatImageView) convertView.findViewById(R.id.icon);
					holder.mTime = (TextView) convertView.findViewById(R.id.time);
					holder.mContent = (TextView) convertView.findViewById(R.id.content);
					if (getItemViewType(position) == TYPE_SENT) {
						holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressbar);
					}	
					convertView.setTag(holder);
				}
				holder.mIcon.setOnClickListener(holder);
			}

			if (convertView != null) {
				ConversationViewHolder holder = (ConversationViewHolder) convertView.getTag();
				// Rows are recycled, so the position and every field below are set again on each
				// bind.
				holder.position = position;
				final OrmMsg msg = mMsgList.get(position);
				holder.mContent.setText(msg.getContent());
				holder.mTime .setText(TopicUtil.Unix2LocalStamp2(mContext, msg.getPostTime()));
				
				// Only sent rows carry a spinner, so the send state is shown only on them.
				if (getItemViewType(position) == TYPE_SENT) {
					if(msg.getMsgID().equals("-1")){
						holder.progressBar.setVisibility(View.VISIBLE);
						holder.mContent.setBackgroundResource(R.drawable.personal_conversation_sent_bg);
					}else if(msg.getMsgID().equals("-2")){
						holder.progressBar.setVisibility(View.GONE);
						holder.mContent.setBackgroundResource(R.drawable.personal_conversation_sent_fail_bg);
					}else{
						holder.progressBar.setVisibility(View.GONE);
						holder.mContent.setBackgroundResource(R.drawable.personal_conversation_sent_bg);
					}
					
					holder.mContent.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Only a failed message resends: it is set back to pending, redrawn
							// with the spinner, and posted again as the same object.
							if(msg.getMsgID().equals("-2")){
								mMsgList.get(position).setMsgID("-1");
								notifyDataSetChanged();
								postMsg(mMsgList.get(position));
							}
						}
					});
					
					// Sent rows show the user's own icon, and a tap opens the user's own profile.
					AppMRadar.getInstance().getFinalBitmap().display(holder.mIcon, MRadarUtil.LoginUtil.getIconUrl(), false);
					holder.mIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ActivityOthers.toActivity(mContext, MRadar.Login.UID, MRadar.Login.NAME,MRadarUtil.LoginUtil.getIconUrl(), false);	
						}
					});
				} else if (getItemViewType(position) == TYPE_RECEIVED) {
					// Received rows take the icon and name stored on the message, and a tap opens
					// that sender's profile.
					AppMRadar.getInstance().getFinalBitmap().display(holder.mIcon, msg.getUserIcon(), false);
					holder.mIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ActivityOthers.toActivity(mContext, msg.getObjUserID(), msg.getUserName(), msg.getUserIcon(),false);
						}
					});
				}
			}
			return convertView;
		}
	}

	/**
	 * Holds a row's views so they are looked up only once per inflated view.
	 */
	class ConversationViewHolder implements View.OnClickListener {
		int position;
		FloatImageView mIcon;
		TextView mContent;
		TextView mTime;
		ProgressBar progressBar;

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.icon:
				onIconClick(this);
				break;
			}
		}

		
	}

	private void onIconClick(ConversationViewHolder holder) {
	}

	@Override
	public void onMsgUpdate() {
		refresh();
	}
}

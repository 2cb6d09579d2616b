/*
 * Shows one feed post with its comment thread: the post is drawn into a reused header view, and
 * its comments fill a pull-up list below a comment-count header. The post either arrives parcelled
 * in the intent or is fetched by ID in getEntityTopic. getEntityTopic parses it with getTopic,
 * rebinds the header and then loads comments with refresh. Posting a comment or reply, deleting a
 * comment, collecting the post and following its author all post to the service and, on success,
 * reload the comments or rebind the header. The activity also listens to the shared player, so the
 * header's play icon and listen count follow playback.
 */
package com.brirebex.musicclient.googleplay;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brirebex.musicclient.adapter.CommentListAdaptor;
import com.brirebex.musicclient.orm.social.OrmComment;
import com.brirebex.musicclient.orm.social.OrmTopic;
import com.brirebex.musicclient.player.MusicTrack;
import com.brirebex.musicclient.player.PlayerEngineListener;
import com.brirebex.musicclient.player.PlayerManager;
import com.brirebex.musicclient.player.Playlist;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.widget.PopupWindowMore;
import com.brirebex.musicclient.widget.PullUpRefreshListView;
import com.brirebex.musicclient.widget.TopicUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click, item-click and player listener; clicks inside the post header go to
 * ViewHolderTopic instead.
 */
public class ActivityFeedInfo extends ActivityBase implements View.OnClickListener,PlayerEngineListener,AdapterView.OnItemClickListener{
	private EditText edit;
	private ArrayList<OrmComment> mComments;
	private CommentListAdaptor adapter;
	private ProgressDialog progress;
	private View view;
	/**
	 * Raised after a sent comment and lowered after a delete; it is only logged on back press,
	 * where the result reports mComments.size().
	 */
	private int mCommentNum;
	/**
	 * True when the topic came parcelled in the intent, false when only a fid was given and the
	 * topic must be fetched; bindView checks it to skip drawing a topic not yet fetched.
	 */
	private boolean iscache;
	private OrmTopic topic;
	/**
	 * Feed ID to fetch, set only in the non-cached path, so getEntityTopic does nothing when it is
	 * empty or null.
	 */
	private String fid;
	private TextView tv_comments_size;
	private PopupWindowMore mPopupWindowMore;
	private View mFootView;
	private PopupWindow mDeletePopupWindow;
	private String mDeleteCommentId;
	private PullUpRefreshListView mListView;
	/**
	 * Parent comment and its author for a reply; set by the popup's reply action, sent with the
	 * next comment and cleared after a successful send.
	 */
	private String pcid;
	private String puid;
	/**
	 * Caller's list position and result code, read from the intent with -1 as default; both
	 * toActivity helpers leave them out, so they stay -1 there and onBackPressed sets no result.
	 */
	private int position;
	private int type;
	
	/**
	 * Topic ID last started from this screen; onTrackPrepared counts a listen only for a track
	 * with this ID, and the cover click opens the player-backed single page only for it. It starts
	 * empty, so nothing matches before a tap.
	 */
	private String mCurPlayingTopicID = "";
	
	/**
	 * Opens the screen with a topic already in hand, so iscache is true and no fetch of the post
	 * is needed.
	 */
	public static void toActivity(Context c,OrmTopic topic){
		Intent mIntent=new Intent(c,ActivityFeedInfo.class);
		mIntent.putExtra("ormtopic",topic);
		mIntent.putExtra("iscache",true);
		c.startActivity(mIntent);
	}
	/**
	 * Opens the screen with only a feed ID; iscache false makes initView start from a new OrmTopic
	 * and fetch the post.
	 */
	public static void toActivity(Context c,String fid){
		Intent mIntent=new Intent(c,ActivityFeedInfo.class);
		mIntent.putExtra("fid",fid);
		mIntent.putExtra("iscache",false);
		c.startActivity(mIntent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedinfo);
		initView();
	}
	/**
	 * Builds an OrmTopic from one feed JSON object. Null data shows a load-failure toast and still
	 * returns a new, unfilled topic. Missing nested objects leave their fields unset, and the
	 * counters arrive as strings that default to "0" before parsing.
	 */
	public static OrmTopic getTopic(Context context,JSONObject jData){
		OrmTopic topic=new OrmTopic();
		if(jData==null){
			MRadarUtil.show(context, R.string.loadfail);
		}else{
			topic.setTopicID(jData.optString("fid","0"));
			try {
				// A post time that fails to parse is logged and left unset, and parsing goes on.
				topic.setPostTime(TopicUtil.GMTStamp2Unix(jData.optString("post_time")));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			topic.setContent(jData.optString("owner_comment"));
			topic.setTotalListened(Integer.parseInt(jData.optString("total_listened","0")));
			topic.setTotalLoved(Integer.parseInt(jData.optString("total_collected","0")));
			topic.setTotalShared(Integer.parseInt(jData.optString("total_repost","0")));
			topic.setTotalComments(Integer.parseInt(jData.optString("total_comment","0")));
			topic.setLoved(jData.optBoolean("isCollected"));
			
			JSONObject uobj=jData.optJSONObject("user");
			if(uobj!=null){
				topic.setUserID(uobj.optString("user_id"));
				topic.setUserName(uobj.optString("user_name"));
				topic.setIconUrl(uobj.optString("icon_url"));
				topic.setFollowed(uobj.optBoolean("isFollowed"));
			}
			// For a repost, the source post's ID, author ID, icon and nickname; a post without
			// ffeed keeps these unset.
			JSONObject fromObj=jData.optJSONObject("ffeed");
			if(fromObj!=null){
				topic.setOriginalTopicID(fromObj.optString("fid","0"));
				topic.setOriginalUserID(fromObj.optString("uid","0"));
				topic.setOriginalIconUrl(fromObj.optString("icon_url"));
				JSONObject fromInfo=fromObj.optJSONObject("user_info");
				if(fromInfo!=null){
					topic.setOriginalUserName(fromInfo.optString("nickname"));
				}
			}
			JSONObject mobj=jData.optJSONObject("music");
			if(mobj!=null){
				topic.setMusicID(mobj.optString("music_id"));
				topic.setTitle(mobj.optString("title"));
				topic.setArtist(mobj.optString("artist"));
				topic.setArtworkUrl(mobj.optString("cover_url"));
			}
			// Only the first entry of ordinary_area is kept, in the C1 fields, as a preview
			// comment; an empty or absent array leaves them unset.
			JSONObject commentObj=jData.optJSONObject("comment");
			if(commentObj!=null){
				JSONArray commentArray=commentObj.optJSONArray("ordinary_area");
				if(commentArray!=null&&commentArray.length()>0){
					JSONObject cobj=commentArray.optJSONObject(0);
					topic.setC1ID(cobj.optString("cid","0"));
					topic.setC1Content(cobj.optString("contents"));
					topic.setC1UserID(cobj.optString("uid","0"));
					try {
						topic.setC1PostTime(TopicUtil.GMTStamp2Unix(cobj.optString("time")));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					topic.setC1Score(Integer.parseInt(cobj.optString("score","0")));
					JSONObject uobj1=cobj.optJSONObject("user");
					if(uobj1!=null){
						topic.setC1IconUrl(uobj1.optString("icon_url"));
						JSONObject infoObj=uobj1.optJSONObject("private_info");
						if(infoObj!=null){
							topic.setC1UserName(infoObj.optString("nickname"));
						}
					}
				}
			}
		}
		return topic;
	}
	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs after onCreate, so this listener replaces mBaseClickListener set in
		// initView, and the back button goes through onClick to onBackPressed.
		this.findViewById(R.id.btn_back).setOnClickListener(this);
	}
	private void closeInput() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// The header view is attached to this window, so its token hides the keyboard opened for
		// the edit box.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	/**
	 * Redraws the list, writes the loaded comment count into the header and toggles the
	 * empty-state footer; it is called after every change to mComments.
	 */
	private void refreshAdapter(){
		adapter.notifyDataSetChanged();
		String size=MRadarUtil.getString(this, R.string.feedinfo_comment_size);
			// Each % in the string is replaced by the loaded count, so a pattern such as "%
			// comments" with 3 loaded comments shows "3 comments".
			size=size.replace("%", mComments.size()+"");
		tv_comments_size.setText(size);
		// With no comments, the empty-state footer is inflated if needed and attached. Once
		// comments exist, the footer is detached and dropped, so the next empty list inflates a
		// fresh one.
		if(mComments.size()==0){
			if(mFootView==null){
				mFootView=LayoutInflater.from(this).inflate(R.layout.footview_comment_noinfo, null);
			}
			mListView.addFooterView(mFootView);
		}else{
			if(mFootView!=null){
				mListView.removeFooterView(mFootView);
				mFootView=null;
			}
		}
	}
	private void initView() {
		setTitle(R.string.feedinfo_title);
		showBackBtn();
		// A missing iscache extra defaults to true, which treats the intent as carrying a
		// parcelled topic.
		iscache=getIntent().getBooleanExtra("iscache",true);
		position=getIntent().getIntExtra("position",-1);
		type=getIntent().getIntExtra("type",-1);
		if(iscache){
			this.topic=getIntent().getParcelableExtra("ormtopic");
		}else{
			this.topic=new OrmTopic();
			this.fid=getIntent().getStringExtra("fid");
		}
		progress = new ProgressDialog(this);
		progress.setMessage(MRadarUtil.getString(getApplicationContext(), R.string.loading));
		
		// Registers this activity as a player listener under key 12; onDestroy removes the same
		// key.
		PlayerManager.getInstance().setPlayEngineListener(this,12);
		
		findViewById(R.id.btn_back).setOnClickListener(mBaseClickListener);
		
		mListView=((PullUpRefreshListView)findViewById(R.id.listview));
		edit = (EditText) findViewById(R.id.content);
		edit.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId==EditorInfo.IME_ACTION_SEND || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)){
					// Enter comes here on key down and again on key up: send once, on the down.
					if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
						send();
					}
					handled = true;
				}
				return handled;
			}
		});
		findViewById(R.id.send).setOnClickListener(this);
		
		mComments=new ArrayList<OrmComment>();
		// The first header is the post item layout with its function row hidden; the second holds
		// the comment count. This order puts the first comment row at list position 2, which
		// onItemClick relies on.
		view = LayoutInflater.from(this).inflate(R.layout.item_hall_topic, null);
		view.findViewById(R.id.linear_function).setVisibility(View.GONE);
		View view_comment=LayoutInflater.from(this).inflate(R.layout.item_feedinfo_headview, null);
		tv_comments_size=((TextView)view_comment.findViewById(R.id.tv_comments_size));
		
		adapter = new CommentListAdaptor(this, mComments);
		adapter.setListener(new CommentListAdaptor.CommentListener() {
			@Override
			public void onUserIconClicked(OrmComment comment) {
				ActivityOthers.toActivity(ActivityFeedInfo.this, ""+comment.getUserID(), comment.getUserName(), comment.getIconUrl(), false);
			}
		});
		mListView.setOnLoadMoreListener(new PullUpRefreshListView.PullToLoadMoreListener() {
			@Override
			public void onLoadMore(PullUpRefreshListView listView) {
				loadMore();
			}
		});
		// The headers are added before setAdapter, which older ListView versions require.
		mListView.addHeaderView(view);
		mListView.addHeaderView(view_comment);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(this);
		
		// A parcelled topic is drawn right away and its comments loaded. In the fid path bindView
		// returns early and refresh needs a topic ID, so getEntityTopic repeats both calls after
		// its fetch.
		bindView(newView(view), topic);
		refresh();
		getEntityTopic();
	}

	/**
	 * Asks the service to delete one comment of this post, then reloads the whole list rather than
	 * removing the row locally. The progress dialog stays up until onFinish, on success or
	 * failure.
	 */
	private void deleteComment(String commentId) {
		mDeleteCommentId=commentId;
		progress.show();
		RequestParams urlParams=new RequestParams();
		urlParams.put("cid",mDeleteCommentId);
		urlParams.put("type","feed");
		urlParams.put("obj_id",topic.getTopicID());
		urlParams.put("token",MRadar.Login.TOKEN);
		
		RequestParams postParams=new RequestParams();
		postParams.put("uid",MRadar.Login.UID);
		
		MRadarRestClient.post("https://music.service.example/apptest/v2.php/sns/comment/del", urlParams, postParams, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				Logger.e(TAG, "onSuccess = " + response);
				--mCommentNum;
				refresh();
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) {
				Logger.e(TAG, "onFailure statusCode = " + responseString);
				MRadarUtil.show(mContext, R.string.dofail);
			}
			@Override
			public void onFinish() {
				super.onFinish();
				progress.dismiss();
			}
		});
	}

	private void refresh(){
		// Reloads the first page of comments and replaces mComments wholesale, but only once the
		// topic has a non-empty ID. A response that fails the login check leaves the list as it
		// was, and a failure is only logged.
		if(!TextUtils.isEmpty(topic.getTopicID())){
			RequestParams urlParams=new RequestParams();
			urlParams.put("obj_id",topic.getTopicID());
			urlParams.put("type","feed");
			urlParams.put("token",MRadar.Login.TOKEN);
			
			RequestParams postParams=new RequestParams();
			postParams.put("uid",MRadar.Login.UID);
			
			MRadarRestClient.post("https://music.service.example/apptest/v2.php/sns/comment/get", urlParams, postParams, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
					Logger.e(TAG, "onSuccess = " + response);
					if(MRadarUtil.LoginUtil.checkLogin(mContext,response)){
						List<OrmComment> list =TopicUtil.parseAndSaveCommentJSON(response,"feed");
						// Clearing and refilling keeps the same list object the adapter holds, so
						// notifyDataSetChanged sees the new rows.
						mComments.clear();
						mComments.addAll(list);
						refreshAdapter();
					}
				}
				@Override
				public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) {
					Logger.e(TAG, "onFailure statusCode = " + responseString);
				}
				@Override
				public void onFinish() {
					super.onFinish();
				}
			});
		}
	}
	
	/**
	 * 获取指定帖子的信息
	 */
	private void getEntityTopic(){
		// Runs only in the fid path. On success the parsed topic replaces the field, the header is
		// rebound and comments load for the now known ID. Any failure shows a toast and closes the
		// screen, since there is no post to show.
		if(!TextUtils.isEmpty(fid)){
			progress.show();
			RequestParams params = new RequestParams();
			params.add("fid", fid+"");
			params.add("obj_uid", MRadar.Login.UID);
			MRadarRestClient.get("https://music.service.example/apptest/v2.php/sns/feed/get_one_feed", params, new JsonHttpResponseHandler(){
				@Override
				public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					// A response without data goes through getTopic's null branch: a load-failure
					// toast and an empty topic.
					topic=getTopic(ActivityFeedInfo.this, response.optJSONObject("data"));
					bindView(newView(view), topic);
					refresh();
				}
				@Override
				public void onSuccess(int statusCode, Header[] headers,JSONArray response) {
					super.onSuccess(statusCode, headers, response);
				}
				@Override
				public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) {
					super.onFailure(statusCode, headers, responseString, throwable);
					MRadarUtil.show(getApplicationContext(),R.string.dofail);
					finish();
				}
				public void onFinish() {
					super.onFinish();
					progress.dismiss();
				};
			});
		}
	}
	
	@Override
	public void onBackPressed() {
		Logger.e(TAG, "position:"+position+"///commentnum:"+mCommentNum);
		// A result is set only when a caller supplied a position, with type as the result code;
		// position 4 with 12 loaded comments returns position 4 and commentnum 12.
		if(position!=-1){
			Intent mIntent=new Intent();
			mIntent.putExtra("position",position);
			mIntent.putExtra("commentnum",mComments.size());
			setResult(type, mIntent);
		}
		finish();
	}
	@Override
	protected boolean onBackBtnClicked() {
		return false;
	}
	
	private void loadMore(){
		// Fetches the page older than the last loaded comment, using that comment's ID as max_id,
		// and appends it. With no comments there is no anchor, so loading ends at once.
		if(mComments.size()==0){
			mListView.finishLoadMore();
			return;
		}
		if(topic!=null){
			RequestParams urlParams=new RequestParams();
			urlParams.put("obj_id",topic.getTopicID());
			urlParams.put("type","feed");
			urlParams.put("token",MRadar.Login.TOKEN);
			urlParams.put("max_id",String.valueOf(mComments.get(mComments.size()-1).getCommentID()));
			RequestParams postParams=new RequestParams();
			postParams.put("uid",MRadar.Login.UID);
			MRadarRestClient.post("https://music.service.example/apptest/v2.php/sns/comment/get", urlParams, postParams, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
					Logger.e(TAG, "onSuccess = " + response);
					if(MRadarUtil.LoginUtil.checkLogin(mContext,response)){
						List<OrmComment> list = TopicUtil.parseAndSaveCommentJSON(response,"feed");
						mComments.addAll(list);
						refreshAdapter();
						// The flag is true when the page held fewer than 10 comments: 7 gives
						// true, 10 gives false. Every other path calls the no-argument form, so
						// the list always leaves its loading state.
						mListView.finishLoadMore(list.size()<10);
					}else{
						mListView.finishLoadMore();
					}
				}
				@Override
				public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) {
					Logger.e(TAG, "onFailure statusCode = " + responseString);
					mListView.finishLoadMore();
				}
			});
		}
	}

	/**
	 * 点击转发
	 */
	private void clickTotalShared(OrmTopic topic) {
		// Sends a track built from the post's music to the share screen, with the music ID as its
		// md5, plus both the source post's ID and this post's ID.
		DoresoMusicTrack track=new DoresoMusicTrack();
		track.setMd5(topic.getMusicID());
		track.setName(topic.getTitle());
		track.setArtist(topic.getArtist());
		ActivityShare.toActivity(this, track,topic.getOriginalTopicID(),topic.getTopicID());
	}
	/**
	 * 点击喜欢帖子的按钮
	 */
	private void clickTotalLoved(final OrmTopic topic) {
		// Toggles collection: an already loved post is uncollected, any other is collected. Only
		// status 1 changes local state, adjusting the count by one and rebinding, so 12 loved
		// becomes 11 after an uncollect. Status 0 goes to the login check, and other statuses
		// change nothing.
		Logger.e(TAG, "onTotalLovedClicked fid = " + topic.getTopicID());
		RequestParams urlParams=new RequestParams();
		urlParams.put("token",MRadar.Login.TOKEN);
		urlParams.put("type","feed");
		urlParams.put("obj_id",String.valueOf(topic.getTopicID()));
		
		RequestParams postParams=new RequestParams();
		postParams.put("uid",MRadar.Login.UID);
		
		if(topic.isLoved()) {
			MRadarRestClient.post("https://music.service.example/apptest/v2.php/sns/user/uncollect", urlParams, postParams, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
					Logger.e(TAG, "onSuccess = " + response.toString());
					int status=response.optInt("status");
					if(status==0){
						MRadarUtil.LoginUtil.checkLogin(ActivityFeedInfo.this,response);
					}else if(status==1){
						topic.setTotalLoved(topic.getTotalLoved()-1);
						topic.setLoved(false);
						bindView(newView(view), topic);
					}
				}
				@Override
				public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) {
					Logger.e(TAG, "onFailure statusCode = " + statusCode);
				}
				@Override
				public void onFinish() {
					super.onFinish();
				}
			});
		}else {
			MRadarRestClient.post("https://music.service.example/apptest/v2.php/sns/user/collect", urlParams, postParams, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
					Logger.e(TAG, "onSuccess = " + response.toString());
					int status=response.optInt("status");
					if(status==0){
						MRadarUtil.LoginUtil.checkLogin(ActivityFeedInfo.this,response);
					}else if(status==1){
						topic.setTotalLoved(topic.getTotalLoved()+1);
						topic.setLoved(true);
						bindView(newView(view), topic);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) {
					Logger.e(TAG, "onFailure statusCode = " + statusCode);
				}

				@Override
				public void onFinish() {
					super.onFinish();
				}
			});
		}
	}
	
	
	/**
	 * 点击帖子的封面按钮
	 */
	private void clickArtwork(OrmTopic topic) {
		try {
			// Tapping while this post's track is playing pauses it. Any other tap, or any tap
			// while idle, replaces the player's playlist with a one-track list for this post and
			// plays it. Player errors are caught and only logged.
			if(AppMRadar.getInstance().getIPlayerService().isPlaying()){
				MusicTrack curTrack=AppMRadar.getInstance().getIPlayerService().getPlaylist().getSelectedTrack();
				// The match is by topic ID, so the same song playing from another post is
				// restarted as this post.
				if(curTrack.getTopicID().equals(topic.getTopicID())){
					AppMRadar.getInstance().getIPlayerService().pause();
				}else{
					//记录本次点击的ID，用于统计播放量
					mCurPlayingTopicID=topic.getTopicID();
					
					MusicTrack track=new MusicTrack();
					track.setMusicID(topic.getMusicID());
					track.setTopicID(topic.getTopicID());
					track.setTitle(topic.getTitle());
					track.setArtist(topic.getArtist());
					Playlist playlist=new Playlist();
					playlist.addTrack(track);
					PlayerManager.getInstance().setPlaylist(playlist);
					AppMRadar.getInstance().getIPlayerService().play();
				}
			}else{
				//记录本次点击的ID，用于统计播放量
				mCurPlayingTopicID=topic.getTopicID();
				
				MusicTrack track=new MusicTrack();
				track.setMusicID(topic.getMusicID());
				track.setTopicID(topic.getTopicID());
				track.setTitle(topic.getTitle());
				track.setArtist(topic.getArtist());
				Playlist playlist=new Playlist();
				playlist.addTrack(track);
				PlayerManager.getInstance().setPlaylist(playlist);
				AppMRadar.getInstance().getIPlayerService().play();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 把帖子数据绑定到头部view
	 */
	private void bindView(ViewHolderTopic holder, OrmTopic topic) {
		// In the fid path the topic stays unfilled until the fetch sets a user ID, so drawing is
		// skipped until then.
		if(!iscache&&TextUtils.isEmpty(topic.getUserID())){
			return;
		}
		holder.mTvUserName.setText(topic.getUserName());
		holder.mTvPostTime.setText(TopicUtil.Unix2LocalStamp(this,topic.getPostTime()));
		holder.mTvTitle.setText(topic.getTitle());
		holder.mTvArtist.setText(topic.getArtist());
		
		// The listen, loved and shared counters go through num2KString, while the comment total is
		// shown as the raw number.
		holder.mTvTotalListened.setText(TopicUtil.num2KString(topic.getTotalListened()));
		holder.mTvTotalLoved.setText(TopicUtil.num2KString(topic.getTotalLoved()));
		holder.mTvTotalLoved.setCompoundDrawablesWithIntrinsicBounds(topic.isLoved() ? R.drawable.topic_loved_yes : R.drawable.topic_loved_no, 0, 0, 0);
		holder.mTvTotalShared.setText(TopicUtil.num2KString(topic.getTotalShared()));
		holder.mTvTotalCommened.setText(""+topic.getTotalComments());
		
		try {
			MusicTrack track=AppMRadar.getInstance().getIPlayerService().getCurTrack();
			// The pause icon shows only while the player is playing a track from this very post
			// and music; otherwise play shows. An exception from the player is logged and leaves
			// the icon as it was.
			if(AppMRadar.getInstance().getIPlayerService().isPlaying()&&track.getTopicID().equals(topic.getTopicID())&&track.getMusicID().equals(topic.getMusicID())){
				holder.mIvCoverPlay.setImageResource(R.drawable.topic_pause);
			}else{
				holder.mIvCoverPlay.setImageResource(R.drawable.topic_play);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// linear_tosingle gets its listener here, not in newView.
		holder.linear_tosingle.setOnClickListener(holder);

		// The default album background stays behind until the album image, requested by music ID,
		// is displayed.
		holder.mIvArtwork.setBackgroundResource(R.drawable.single_album_default);
		String url="http://music.service.example/apptest/v2.php/image/get_album?size=mid&md5="+topic.getMusicID();
		AppMRadar.getInstance().getFinalBitmap().display(holder.mIvArtwork, url, true);
		
		AppMRadar.getInstance().getFinalBitmap().display(holder.mIvUserIcon, topic.getIconUrl(), false);

		// Empty post text hides the content view entirely.
		if(TextUtils.isEmpty(topic.getContent())){
			holder.mTvContent.setVisibility(View.GONE);
		}else{
			holder.mTvContent.setVisibility(View.VISIBLE);
			holder.mTvContent.setText(topic.getContent());
		}
	}
	
	
	/**
	 * 获取头部view的holder，已创建过则直接复用
	 */
	private ViewHolderTopic holder;
	/**
	 * Returns the single cached holder. The view argument is used only on the first call, so every
	 * later call gets the holder built from the original header.
	 */
	private ViewHolderTopic newView(View view) {
		
		if(holder!=null){
			return holder;
		}else{
			holder = new ViewHolderTopic();
			holder.mIvUserIcon 		= (ImageView) 	view.findViewById(R.id.icon);
			holder.mIvUserIcon.setOnClickListener(holder);
			holder.linear_tosingle=(LinearLayout)view.findViewById(R.id.linear_tosingle);
			
			holder.mTvUserName 		= (TextView) 	view.findViewById(R.id.user_name);
			holder.mTvPostTime 		= (TextView) 	view.findViewById(R.id.post_time);
			holder.mIvArtwork 		= (ImageView) 	view.findViewById(R.id.artwork);
			holder.mIvArtwork.setOnClickListener(holder);
			
			holder.mIvCoverPlay		= (ImageView)	view.findViewById(R.id.play);
			holder.mIvCoverPlay.setOnClickListener(holder);
			
			holder.mTvTitle			= (TextView) 	view.findViewById(R.id.title);
			holder.mTvArtist 		= (TextView) 	view.findViewById(R.id.artist);
			holder.mTvTotalListened = (TextView) 	view.findViewById(R.id.total_listened);

			holder.mTvTotalLoved 	= (TextView) view.findViewById(R.id.total_loved);
			holder.mTvTotalLoved.setOnClickListener(holder);
			holder.mTvTotalShared 	= (TextView) view.findViewById(R.id.total_shared);
			holder.mTvTotalShared.setOnClickListener(holder);
			holder.mTvContent = (TextView) 		view.findViewById(R.id.content);
			
			holder.mTvTotalCommened = (TextView) view.findViewById(R.id.total_comment);
			holder.mTvTotalCommened.setOnClickListener(holder);
			return holder;
		}
	}

	/**
	 * Holds the header's child views and routes their clicks. It always acts on the activity's
	 * current topic field, so a refetched topic is used without rebuilding the holder.
	 */
	public class ViewHolderTopic implements View.OnClickListener{
		ImageView mIvUserIcon;
		LinearLayout linear_tosingle;
		TextView mTvUserName;
		TextView mTvPostTime;
		
		ImageView mIvArtwork;
		ImageView mIvCoverPlay;
		TextView mTvTitle;
		TextView mTvArtist;
		
		TextView mTvTotalListened;
		public TextView mTvTotalLoved;
		TextView mTvTotalShared;
		TextView mTvTotalCommened;
		
		TextView mTvContent;
		
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.play:
				clickArtwork(topic);
				break;
			case R.id.icon:
				// Tapping your own avatar does nothing; appending "" turns a null user ID into the
				// string "null" before the comparison.
				if(!(topic.getUserID()+"").equals(MRadar.Login.UID)){
					ActivityOthers.toActivity(ActivityFeedInfo.this,topic.getUserID(), topic.getUserName(), topic.getIconUrl(),topic.isFollowed());
				}
				break;
			case R.id.follow:
				clickFollow(topic);
				break;
			case R.id.artwork:
			case R.id.linear_tosingle:
				// If this post was started from here, the single page opens against the player's
				// current track; otherwise it opens from a track built from the post.
				if(mCurPlayingTopicID.equals(topic.getTopicID())){
					ActivitySingle.toActivitySingleFromService(ActivityFeedInfo.this, MRadarUtil.getDoresoMusicTrack(topic), 1);
				}else{
					ActivitySingle.toActivitySingle(ActivityFeedInfo.this,MRadarUtil.getDoresoMusicTrack(topic), false, 1,0);
				}
				break;
			case R.id.total_loved:
				clickTotalLoved(topic);
				break;
			case R.id.total_shared:
				clickTotalShared(topic);
				break;
			case R.id.total_comment:
				//弹出软键盘
				edit.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				break;
			}
		}
	}
	private void love(OrmComment comment) {
		progress.show();
		RequestParams urlParams=new RequestParams();
			urlParams.put("cid",String.valueOf(comment.getCommentID()));
			urlParams.put("type","feed");
			urlParams.put("token",MRadar.Login.TOKEN);

		RequestParams postParams=new RequestParams();
			postParams.put("uid",MRadar.Login.UID);

		MRadarRestClient.post("https://music.service.example/apptest/v2.php/sns/comment/love", urlParams, postParams, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				Logger.e(TAG, "onSuccess = " + response.toString());
				progress.dismiss();
				if(MRadarUtil.LoginUtil.checkLogin(mContext,response)){
					MRadarUtil.show(getApplicationContext(), R.string.dosuccess);
					comment.setScore(comment.getScore()+1);
					refreshAdapter();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
									  String responseString, Throwable throwable) {
				Logger.e(TAG, "onFailure statusCode = " + responseString);
				progress.dismiss();
				MRadarUtil.show(getApplicationContext(), R.string.dofail);
			}
		});
	}
	private void send() {
		// Posts the edit box text as a comment, or as a reply when pcid is set, and does nothing
		// for empty text or a null topic. Status 1 reloads comments and clears the box, and status
		// 0 runs the login check and shows a failure toast. Both callbacks dismiss the progress
		// dialog.
		if(topic==null||TextUtils.isEmpty(edit.getEditableText().toString())){
			return;
		}
		closeInput();
		progress.show();
		RequestParams urlParams=new RequestParams();
		urlParams.put("obj_id",topic.getTopicID());
		urlParams.put("type","feed");
		urlParams.put("token",MRadar.Login.TOKEN);
		// pcid and puid travel together: a reply sends both, a plain comment sends neither.
		if(!TextUtils.isEmpty(pcid)){
			urlParams.put("pcid",pcid);
			urlParams.put("puid",puid);
		}
		
		RequestParams postParams=new RequestParams();
		postParams.put("uid",MRadar.Login.UID);
	 	postParams.put("contents",edit.getEditableText().toString());
	 	Logger.e(TAG, "TEXT:"+edit.getEditableText().toString());
		MRadarRestClient.post("https://music.service.example/apptest/v2.php/sns/comment/add", urlParams, postParams, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				Logger.e(TAG, "onSuccess = " + response);
				progress.dismiss();
				int status=response.optInt("status",0);
				if(status==0){
					MRadarUtil.LoginUtil.checkLogin(mContext, response);
					MRadarUtil.show(getApplicationContext(), R.string.dofail);
				}else if(status==1){
					++mCommentNum;
					refresh();
					MRadarUtil.show(getApplicationContext(), R.string.dosuccess);
					edit.setText("");
					// A reply has been sent: the next comment is a plain one again.
					pcid=null;
					puid=null;
					edit.setHint(R.string.comment);
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) {
				Logger.e(TAG, "onFailure statusCode = " + statusCode);
				throwable.printStackTrace();
				MRadarUtil.show(getApplicationContext(), R.string.dofail);
				progress.dismiss();
			}
		});
	}
	private void clickFollow(final OrmTopic entity) {
		// Follows or unfollows the post's author based on the current flag. Status 1 updates the
		// flag and rebinds the header, and status 0 goes to the login check.
		progress.show();
		
		RequestParams urlParams=new RequestParams();
			urlParams.put("token",MRadar.Login.TOKEN);
		
		RequestParams postParams=new RequestParams();
			postParams.put("uid",MRadar.Login.UID);
			postParams.put("obj_uid",String.valueOf(entity.getUserID()));
			
		if(entity.isFollowed()) {
			MRadarRestClient.post("https://music.service.example/apptest/v2.php/sns/user/unfollow", urlParams, postParams, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
					Logger.e(TAG, "onSuccess = " + response.toString());
					progress.dismiss();
					int status=response.optInt("status");
					if(status==0){
						MRadarUtil.LoginUtil.checkLogin(ActivityFeedInfo.this,response);
					}else if(status==1){
						updateFollowed(false);
					}
				}
				@Override
				public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) {
					Logger.e(TAG, "onFailure statusCode = " + statusCode);
					MRadarUtil.show(ActivityFeedInfo.this,R.string.dofail);
					progress.dismiss();
				}
				@Override
				public void onFinish() {
					super.onFinish();
					progress.dismiss();
				}
			});
		}else {
			MRadarRestClient.post("https://music.service.example/apptest/v2.php/sns/user/follow", urlParams, postParams, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
					Logger.e(TAG, "onSuccess = " + response.toString());
					progress.dismiss();
					int status=response.optInt("status");
					if(status==0){
						MRadarUtil.LoginUtil.checkLogin(ActivityFeedInfo.this,response);
					}else if(status==1){
						updateFollowed(true);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) {
					Logger.e(TAG, "onFailure statusCode = " + statusCode);
					MRadarUtil.show(ActivityFeedInfo.this,R.string.dofail);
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
	private void updateFollowed(boolean isFollowed) {
		if (topic != null) {
			topic.setFollowed(isFollowed);
		}
		bindView(newView(view),topic);
	}
	
	/**
	 * 点击comment列表时发生弹出popmore
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View itemView, int position, long id){ 
		// Positions count the two headers, so position 2 is the first comment. With 5 comments,
		// positions 2 to 6 map to mComments 0 to 4 and 7 is the footer; taps outside that range
		// are ignored.
		Logger.e(TAG, "position:"+position);
		if(position<2||position>mComments.size()+1){
			//点击头部或footview
		}else{
			final OrmComment comment=mComments.get(position-2);
			if(mPopupWindowMore==null){
				mPopupWindowMore = new PopupWindowMore(this, findViewById(R.id.tip_bg));
			}
			// The listener is set on every tap, so that reply, delete and copy act on the comment
			// tapped now.
			mPopupWindowMore.setListener(new PopupWindowMore.PopMoreListener(){
					@Override
					public void onReplyClicked() {
						edit.requestFocus();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
						edit.setHint(getString(R.string.comment)+comment.getUserName());
						pcid=comment.getCommentID();
						puid=comment.getUserID();
					}

					@Override
					public void onDelClicked() {
						deleteComment(comment.getCommentID());
					}

					@Override
					public void onCopyClicked() {
						MRadarUtil.stringToCopy(ActivityFeedInfo.this, comment.getContent(),
								R.string.single_text_copy_login);
					}

					@Override
					public void onUsedClicked() {

					}
				});
			// Your own comments open the popup with true as its first flag, other comments with
			// false.
			if(comment.getUserID().equals(MRadar.Login.UID)){
				mPopupWindowMore.show(true,false);
			}else{
				mPopupWindowMore.show(false,false);
			}
		}
	}
	@Override
	public void onClick(View v) {
		// Handles the back button, once onStart has set this as its listener, and the send button.
		switch(v.getId()){
		case R.id.btn_back:
			onBackPressed();
			break;
		case R.id.send:
			send();
			break;
		}
	}
	
	@Override
	public void onTrackStart(MusicTrack track) {
		// Each playback state change rebinds the header so the play icon follows the player.
		bindView(newView(view), topic);
	}
	@Override
	public void onTrackPause(MusicTrack track) {
		bindView(newView(view), topic);
	}
	@Override
	public void onTrackStop(MusicTrack track) {
		bindView(newView(view), topic);
	}
	@Override
	public void onTrackResume(MusicTrack track) {
		bindView(newView(view), topic);
	}
	@Override
	public void onTrackBuffering(int percent) {
	}
	@Override
	public void onTrackProgress(long miliSeconds) {
	}
	@Override
	public boolean onTrackError(int errorCode,MusicTrack track) {
		bindView(newView(view), topic);
		return false;
	}
	
	@Override
	public void onTrackPreparing(MusicTrack track) {
		
	}
	@Override
	public void onTrackPrepared(MusicTrack track) {
		// Counts a listen only for a track started from this screen: it reports the listen to the
		// service, adds one to the local total and redraws the header.
		if(track.getTopicID().equals(mCurPlayingTopicID)){
			MRadarUtil.CountUtil.sendCountUpdata("listen",String.valueOf(track.getTopicID()));
			if(topic!=null){
				topic.setTotalListened(topic.getTotalListened()+1);
			}
			bindView(newView(view), topic);
		}
	}
	@Override
	public void onTrackCached(MusicTrack track) {
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the listener registered under key 12 in initView.
		PlayerManager.getInstance().removePlayListener(12);
	}
}

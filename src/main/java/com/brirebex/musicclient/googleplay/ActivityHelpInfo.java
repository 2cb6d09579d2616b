/*
 * Shows one question post with its voice clip and a paged list of answers, and lets the user post,
 * reply to, delete, copy and adopt answers. The post either arrives as a parcelable in the intent
 * or, when only an aid is passed, is fetched in onResume, after which the header is rebound and
 * the answers are reloaded. Answers live in mComments, which the adapter, the popup callbacks and
 * the paging request all share; every server call rebuilds or extends that list, and
 * refreshAdapter then redraws the count and the empty footer. pid and puid carry the reply target
 * from replyOthers to sendComment. Voice playback goes through the shared SpeexPlayerManager,
 * whose listener is added in onResume and removed in onPause and onDestroy.
 */
package com.brirebex.musicclient.googleplay;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brirebex.musicclient.adapter.AdapterHelpComment;
import com.brirebex.musicclient.adapter.AdapterUserHelp;
import com.brirebex.musicclient.audiotrack.SpeexPlayerManager;
import com.brirebex.musicclient.orm.social.OrmHelpComment;
import com.brirebex.musicclient.orm.social.OrmUserHelp;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.widget.PopupWindowMore;
import com.brirebex.musicclient.widget.PullUpRefreshListView;
import com.brirebex.musicclient.widget.RoundImageView;
import com.brirebex.musicclient.widget.TopicUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 疑问详情页面
 */
public class ActivityHelpInfo extends ActivityBase implements View.OnClickListener,
		AdapterHelpComment.OnHelpCommentClickListener,
		SpeexPlayerManager.SpeexPlayerListener, AdapterView.OnItemClickListener {
	/**
	 * Carries two header views (the post and the count bar), so comment i sits at list position i
	 * + 2.
	 */
	private PullUpRefreshListView mListView;
	/**
	 * The same list instance is handed to the adapter, so it is only ever mutated in place and
	 * then followed by notifyDataSetChanged.
	 */
	private List<OrmHelpComment> mComments;

	private AdapterHelpComment adapter;
	/**
	 * Views of the post header, filled once in initView; bindView and the player callbacks write
	 * into them.
	 */
	private AdapterUserHelp.ViewHolder holder;
	private View mFootView;

	/**
	 * The question being shown: it comes from the intent, or starts as a blank object holding only
	 * aid and is replaced by getEntityHelp.
	 */
	private OrmUserHelp help;
	private String pid = "0"; // 回复的id，回复主贴传0
	private String puid = "0";// 回复别人，接收消息者的uid
	/**
	 * True when the intent carried the full post; false makes every onResume fetch it again by
	 * aid.
	 */
	private boolean iscache;
	/**
	 * Only set on the non-cached path; getEntityHelp returns early when it is empty.
	 */
	private String aid;
	private ProgressDialog progress;
	private EditText edittext;
	private TextView tv_comments_size;

	private TextView tv_reply;
	private View line;

	/**
	 * 点击弹窗
	 */
	private PopupWindowMore mPopupWindowMore;

	/**
	 * 弹窗当前对应的评论位置
	 */
	private int mSelectedPosition;

	/**
	 * 要删除的评论id
	 */
	private String mDeleteCommentId;

	@Override
	protected void onDestroy() {
		// The dialog is dismissed before it is nulled, so later dismiss or showDialog calls from
		// pending requests do nothing.
		super.onDestroy();
		dismiss();
		progress = null;
		// 释放资源
		if (SpeexPlayerManager.getInstance().isPlaying())
			SpeexPlayerManager.getInstance().stop();
		SpeexPlayerManager.getInstance().removeListener(TAG);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_helpinfo);
		initView();
	}

	private void initView() {

		setTitle(R.string.helpinfo_title);
		showBackBtn();

		// The default is true, so an intent without the flag is read as carrying a parcelable
		// post.
		iscache = getIntent().getBooleanExtra("iscache", true);
		if (iscache)
			help = getIntent().getParcelableExtra("userhelp");
		else {
			// A blank post holding just the aid lets getComment request answers before the full
			// post arrives.
			help = new OrmUserHelp();
			aid = getIntent().getStringExtra("aid");
			help.setAid(aid);
		}

		findViewById(R.id.post).setOnClickListener(this);
		edittext = (EditText) findViewById(R.id.content);
		edittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Sends on the IME send action or on any key event with the Enter key code;
				// returning true consumes the event.
				if (actionId == EditorInfo.IME_ACTION_SEND
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					String content = edittext.getText().toString();
					sendComment(content);
					return true;
				}
				return false;
			}
		});
		tv_reply = (TextView) findViewById(R.id.tv_reply);
		line = findViewById(R.id.line);

		mListView = (PullUpRefreshListView) findViewById(R.id.listview);
		mComments = new ArrayList<OrmHelpComment>();
		// The adapter also receives help, so local changes to its status or adopt id show up on
		// the next refresh.
		adapter = new AdapterHelpComment(this, mComments, help);
		adapter.setListener(this);

		View mHeadView = LayoutInflater.from(this).inflate(
				R.layout.item_hall_userhelp, null);
		View view_comment = LayoutInflater.from(mContext).inflate(
				R.layout.item_feedinfo_headview, null);
		tv_comments_size = (TextView) view_comment
				.findViewById(R.id.tv_comments_size);
		mListView.addHeaderView(mHeadView);
		mListView.addHeaderView(view_comment);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(this);

		holder = new AdapterUserHelp.ViewHolder();
		holder.iv_user = (RoundImageView) mHeadView.findViewById(R.id.iv_user);
		holder.iv_play_anim = (ImageView) mHeadView
				.findViewById(R.id.iv_play_anim);
		holder.iv_adoption = (ImageView) mHeadView
				.findViewById(R.id.iv_adoption);
		holder.progress = (ProgressBar) mHeadView.findViewById(R.id.progress);
		holder.tv_name = (TextView) mHeadView.findViewById(R.id.tv_name);
		holder.tv_time = (TextView) mHeadView.findViewById(R.id.tv_posttime);
		holder.tv_duration = (TextView) mHeadView
				.findViewById(R.id.tv_duration);
		holder.tv_content = (TextView) mHeadView.findViewById(R.id.content);
		holder.tv_comments = (TextView) mHeadView.findViewById(R.id.tv_comments);
		holder.rela = (RelativeLayout) mHeadView.findViewById(R.id.rela);
		holder.btn_type = (TextView) mHeadView.findViewById(R.id.btn_type);
		holder.linear_more = (LinearLayout) mHeadView.findViewById(R.id.linear_more);
		// The header reuses the hall item layout, but its more-options area is hidden on this
		// page.
		holder.linear_more.setVisibility(View.GONE);

		bindView();

		mListView
				.setOnLoadMoreListener(new PullUpRefreshListView.PullToLoadMoreListener() {
					@Override
					public void onLoadMore(PullUpRefreshListView listview) {
						getComment(true);
					}
				});

		progress = new ProgressDialog(this);
		progress.setMessage(MRadarUtil.getString(this,
				R.string.loading_feedback));
		progress.setCancelable(true);

		// The first page is loaded with max_id "0"; on the non-cached path onResume loads it again
		// once the post arrives.
		getComment(false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			final int position, long id) {
		Logger.e(TAG, "position:" + position);
		// Skips both headers and the footer: with 3 comments, positions 2 to 4 map to indices 0 to
		// 2.
		if (position >= 2 && position <= mComments.size() + 1) {
			final OrmHelpComment helpComment = mComments.get(position - 2);
			mSelectedPosition = position - 2;
			// The popup is built once. Its callbacks read mSelectedPosition when clicked, so they
			// act on the comment tapped most recently.
			if(mPopupWindowMore == null){
				mPopupWindowMore = new PopupWindowMore(ActivityHelpInfo.this, findViewById(R.id.tip_bg));
				mPopupWindowMore.setListener(new PopupWindowMore.PopMoreListener() {
					
					@Override
					public void onReplyClicked() {
						//回复
						replyOthers(true,mSelectedPosition);
					}
					
					@Override
					public void onDelClicked() {
						deleteComment(mComments.get(mSelectedPosition).getId());
					}
					
					@Override
					public void onCopyClicked() {
						//复制文字
						MRadarUtil.stringToCopy(mContext, mComments.get(mSelectedPosition).getText(),
								R.string.single_text_copy_login);
					}
					
					@Override
					public void onUsedClicked() {
						//采纳回复 
						updateStatus(mSelectedPosition);
					}
				});
			}
			// Adoption is offered only to the logged-in owner of the question, and only while its
			// status is not "2", which updateStatus sets after a successful adoption.
			boolean canAdopt = !TextUtils.isEmpty(MRadar.Login.UID)
					&& MRadar.Login.UID.equals(help.getUid())
					&& !"2".equals(help.getStatus());//做采纳操作请求时候，判断相应的id是否有权限
			// Delete is offered only on comments whose author is the current user.
			boolean isShowDel =  helpComment.getUser_uid().equals(
					MRadar.Login.UID);//做删除时候，评论的人也就是这一条comment的uid获取的判断是否是用户本人
			mPopupWindowMore.show(isShowDel,canAdopt);
		}
	}

	/**
	 * Fetches the full post by aid and keeps the first parsed entry; an empty result leaves the
	 * blank post in place. It then rebinds the header and reloads the first answer page. The
	 * dialog closes in onFinish after both success and failure.
	 */
	private void getEntityHelp() {
		if (TextUtils.isEmpty(aid))
			return;

		showDialog();
		RequestParams requestparams = new RequestParams();
		requestparams.add("aid", aid);
		requestparams.add("token", MRadar.Login.TOKEN);

		RequestParams post = new RequestParams();
		post.add("uid", MRadar.Login.UID);

		MRadarRestClient.post("https://app.example/apptest/v2.php/sns/ask/get_one_ask",
				requestparams, post, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						List<OrmUserHelp> list = TopicUtil
								.parseAndSaveUserHelpJson(response);
						if (list.size() > 0) {
							help = list.get(0);
						}
						bindView();
						getComment(false);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
					}

					@Override
					public void onFinish() {
						super.onFinish();
						dismiss();
					}
				});
	}

	/**
	 * Redraws the list and the count label, where "%" in the string becomes the size: 12 comments
	 * turn "%" into "12".
	 */
	private void refreshAdapter() {
		adapter.notifyDataSetChanged();

		String size = MRadarUtil.getString(this,
				R.string.feedinfo_comment_size).replace("%",
				mComments.size() + "");
		tv_comments_size.setText(size);

		// mFootView being non-null means the no-comments footer is attached, so it is added at
		// most once and removed when answers exist.
		if (mComments.size() == 0) {
			if (mFootView == null) {
				mFootView = LayoutInflater.from(this).inflate(
						R.layout.footview_comment_noinfo, null);

				mListView.addFooterView(mFootView);
			}
		} else {
			if (mFootView != null) {
				mListView.removeFooterView(mFootView);
				mFootView = null;
			}
		}
	}

	private void dismiss() {
		if (progress != null)
			progress.dismiss();
	}

	private void showDialog() {
		if (progress != null)
			progress.show();
	}

	/**
	 * Copies the post into the header views; a null post is only logged.
	 */
	private void bindView() {
		if (help == null) {
			Logger.e(TAG, "help is null");
		} else {
			AppMRadar.getInstance().getFinalBitmap()
					.display(holder.iv_user, help.getIcon_url(), false);
			holder.tv_name.setText(help.getNickname());
			// Time is in seconds; the L suffix makes the milliseconds product a long.
			holder.tv_time.setText(TopicUtil.Unix2LocalStamp(this,
					help.getTime() * 1000L));
			holder.tv_content.setText(help.getText());
			int commentCount = help.getComments_count();
			// A count of zero shows an empty label instead of "0".
			if (commentCount == 0)
				holder.tv_comments.setText("");
			else
				holder.tv_comments.setText(commentCount + "");
			holder.tv_duration.setText(help.getDuration() + "\"");

			holder.btn_type.setVisibility(View.VISIBLE);
			holder.iv_adoption.setVisibility(View.GONE);

			// Type 1 is a text post and hides the voice area rela; types 2 and 3 only restyle the
			// badge, and any other value keeps its previous style.
			switch (help.getType()) {
			case 1:
				holder.btn_type
						.setBackgroundResource(R.drawable.shape_userhelp_text);
				holder.btn_type.setTextColor(getResources().getColor(
						R.color.sendhelp_text));
				holder.btn_type.setText(MRadarUtil.getString(this,
						R.string.sendhelp_text));
				holder.rela.setVisibility(View.GONE);
				break;
			case 2:
				holder.btn_type
						.setBackgroundResource(R.drawable.shape_userhelp_hum);
				holder.btn_type.setTextColor(getResources().getColor(
						R.color.sendhelp_hum));
				holder.btn_type.setText(MRadarUtil.getString(this,
						R.string.sendhelp_hum));
				break;
			case 3:
				holder.btn_type
						.setBackgroundResource(R.drawable.shape_userhelp_single);
				holder.btn_type.setTextColor(getResources().getColor(
						R.color.sendhelp_single));
				holder.btn_type.setText(MRadarUtil.getString(this,
						R.string.sendhelp_single));
				break;
			}

			holder.iv_user.setOnClickListener(this);
			holder.rela.setOnClickListener(this);
		}
	}

	/**
	 * isLoadMore:是否是加载更多
	 */
	private void getComment(final boolean isLoadMore) {

		// Load-more with no answers has no last id to page from, so it ends at once.
		if (mComments.size() == 0 && isLoadMore) {
			mListView.finishLoadMore();
			return;
		}

		RequestParams requestparams = new RequestParams();
		requestparams.add("token", MRadar.Login.TOKEN);
		requestparams.add("aid", help.getAid());

		// Pages by the id of the last loaded comment; "0" asks for the first page.
		if (isLoadMore)
			requestparams.add("max_id", mComments.get(mComments.size() - 1)
					.getId());
		else
			requestparams.add("max_id", "0");

		RequestParams post = new RequestParams();
		post.add("uid", MRadar.Login.UID);

		MRadarRestClient.post("https://app.example/apptest/v2.php/sns/askanswer/get_answer",
				requestparams, post, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						Logger.e(TAG, response.toString());

						// A fresh load replaces the list while load-more appends, so the cleared
						// list and the new items reach the adapter in a single refresh.
						if (!isLoadMore)
							mComments.clear();

						List<OrmHelpComment> list = TopicUtil
								.parseJsonHelpCommentList(response);
						mComments.addAll(list);
						refreshAdapter();

						// Fewer than 10 items marks the end: a page of 7 passes true.
						mListView.finishLoadMore(list.size() < 10);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						MRadarUtil.show(ActivityHelpInfo.this,
								R.string.loadfail);
					}

					@Override
					public void onFinish() {
						super.onFinish();
						// Ends the load-more state even when the request failed.
						if (isLoadMore)
							mListView.finishLoadMore();
					}
				});
	}

	/**
	 * 采纳接口
	 */
	private void updateStatus(final int pos) {
		// 不能采纳自己的回复
		if (MRadar.Login.UID.equals(mComments.get(pos).getUid())) {
			// Compares against getUid of the comment, so users cannot adopt their own answer.
			return;
		}
		showDialog();

		RequestParams requestparams = new RequestParams();
		requestparams.add("token", MRadar.Login.TOKEN);
		requestparams.add("aid", help.getAid());
		requestparams.add("adopt_id", mComments.get(pos).getId());

		RequestParams post = new RequestParams();
		post.add("uid", MRadar.Login.UID);

		MRadarRestClient.post("https://app.example/apptest/v2.php/sns/ask/update_status",
				requestparams, post, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						// When checkLogin fails, nothing else happens here, and onFinish still
						// closes the dialog.
						if (!MRadarUtil.LoginUtil
								.checkLogin(ActivityHelpInfo.this, response)) {
							return;
						}
						int status = response.optInt("status", 0);
						switch (status) {
						case 1:
							MRadarUtil.show(ActivityHelpInfo.this,
									R.string.dosuccess);
							// Marks the post as adopted locally, so the adapter shows it and the
							// popup hides adoption without a reload.
							help.setStatus("2");
							help.setAdopt_id(mComments.get(pos).getId());
							refreshAdapter();
							break;
						default:
							MRadarUtil.show(ActivityHelpInfo.this,
									R.string.dofail);
							break;
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						MRadarUtil.show(ActivityHelpInfo.this, R.string.dofail);
					}

					@Override
					public void onFinish() {
						super.onFinish();
						dismiss();
					}
				});
	}

	/**
	 * 评论回复接口
	 */
	private void sendComment(String content) {
		// Input that is blank after trimming is rejected before any request.
		if (TextUtils.isEmpty(content.trim())) {
			MRadarUtil.show(
					ActivityHelpInfo.this,R.string.text_search_invalid_keyword);
			return;
		}

		showDialog();

		RequestParams requestparams = new RequestParams();
		requestparams.add("token", MRadar.Login.TOKEN);
		requestparams.add("aid", help.getAid());
		// pid and puid are "0" for a reply to the post itself, or a comment id and its author uid
		// as set by replyOthers.
		requestparams.add("pid", pid);
		requestparams.add("puid", puid);

		RequestParams post = new RequestParams();
		post.add("uid", MRadar.Login.UID);
		//对文字进行编码
		post.add("text", MRadarUtil.encode(content));

		MRadarRestClient.post("https://app.example/apptest/v2.php/sns/askanswer/add_answer",
				requestparams, post, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						if (!MRadarUtil.LoginUtil
								.checkLogin(ActivityHelpInfo.this, response)) {
							return;
						}

						// A missing "status" leaves 0, which shows nothing.
						int status = 0;
						try {
							status = response.getInt("status");
						} catch (JSONException e1) {
							e1.printStackTrace();
						}

						switch (status) {
						case 1:
							MRadarUtil.show(ActivityHelpInfo.this,
									R.string.dosuccess);
							// On success the input is cleared, the reply target is reset to the
							// post, and the first page is reloaded to show the new answer.
							edittext.setText("");
							replyOthers(false, 0);
							getComment(false);

							break;
						default:
							break;
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						MRadarUtil.show(ActivityHelpInfo.this, R.string.dofail);
					}

					@Override
					public void onFinish() {
						super.onFinish();
						dismiss();
					}
				});
	}

	/**
	 * Pauses the main player service so the two players never overlap. Tapping while this post's
	 * clip plays stops it; otherwise any other clip is stopped and this one played. Any exception,
	 * such as a failed player service call, shows the load-fail toast.
	 */
	private void helpPlay() {
		try {
			// 先暂停播放器服务的播放
			if (AppMRadar.getInstance().getIPlayerService().isPlaying()) {
				AppMRadar.getInstance().getIPlayerService().pause();
			}
			boolean isPlaying = SpeexPlayerManager.getInstance().isPlaying();
			if (isPlaying) {
				if (SpeexPlayerManager.getInstance().getCurrentUrl()
						.equals(help.getPlay_url())) {
					SpeexPlayerManager.getInstance().stop();
				} else {
					SpeexPlayerManager.getInstance().stop();
					SpeexPlayerManager.getInstance().play(help.getPlay_url());
				}
			} else {
				SpeexPlayerManager.getInstance().play(help.getPlay_url());
			}
		} catch (Exception e) {
			e.printStackTrace();
			MRadarUtil.show(this, R.string.loadfail);
		}
	}

	/**
	 * 回复其他人
	 */
	private void replyOthers(boolean isReply,int position) {
		// 让最底下的输入框得到焦点
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// toggleSoftInput flips the keyboard state rather than always opening it.
			imm.toggleSoftInput(0,
					InputMethodManager.HIDE_NOT_ALWAYS);
			edittext.setFocusable(true);
			edittext.setFocusableInTouchMode(true);
			edittext.requestFocus();

		// 赋值 回复别人
			line.setVisibility(isReply?View.VISIBLE:View.GONE);
			tv_reply.setVisibility(isReply?View.VISIBLE:View.GONE);
		if (isReply) {
			// Targets the chosen comment: its id becomes pid and its author becomes puid, and "%"
			// in the label becomes that author's nickname.
			pid = mComments.get(position).getId();
			puid = mComments.get(position).getUser_uid();
			tv_reply.setText(getResources()
					.getString(R.string.helpinfo_reply)
					.replace("%",mComments.get(position).getUser_nickname()));
		}else{
			// Resets the target so the next send answers the post itself.
			pid = "0";
			puid = "0";
		}
	}

	/**
	 * 删除留言
	 */
	private void deleteComment(String id) {
		// Stores the id, then shows the dialog directly; onFinish dismisses it either way.
		mDeleteCommentId = id;
		progress.show();
		RequestParams requestParams = new RequestParams();
		requestParams.put("id", mDeleteCommentId);
		requestParams.put("aid", help.getAid());
		requestParams.put("token", MRadar.Login.TOKEN);
		RequestParams post = new RequestParams();
		post.put("uid", MRadar.Login.UID);
		MRadarRestClient.post("https://app.example/apptest/v2.php/sns/askanswer/del_answer",
				requestParams, post, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						Logger.e(TAG, "onSuccess = " + response);
						// The first page is reloaded after any HTTP success, whatever the response
						// body holds; failure is only logged.
						getComment(false);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						Logger.e(TAG,
								"onFailure statusCode = " + responseString);
					}

					@Override
					public void onFinish() {
						super.onFinish();
						dismiss();
					}
				});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// 发送评论
		case R.id.post:
			String content = edittext.getText().toString();
			sendComment(content);

			Logger.e(TAG, "postpostpostpost");
			// sendComment only starts the request, so the keyboard is hidden right away.
			edittext.clearFocus();

			// 隐藏键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// After clearFocus, getCurrentFocus may return null; the catch keeps that from
			// crashing the click.
			try {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		// 点击头像，跳转到别人的资讯界面
		case R.id.iv_user:
			// Opens the post author's profile with its follow state.
			ActivityOthers.toActivity(ActivityHelpInfo.this, help.getUid(),
					help.getNickname(), help.getIcon_url(), help.isFollowed());
			break;
		// 喇叭的点击事件
		case R.id.rela:
			helpPlay();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers under TAG, the same key that onPause and onDestroy remove.
		SpeexPlayerManager.getInstance().addListener(TAG, this);

		// A post opened by aid is fetched again on each resume.
		if (!iscache)
			getEntityHelp();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 停止喇叭的播放动画
		if (SpeexPlayerManager.getInstance().isPlaying()) {
			// The listener is removed just below and will not get the completion callback, so the
			// icon is reset by hand here.
			SpeexPlayerManager.getInstance().stop();
			holder.iv_play_anim.clearAnimation();
			holder.iv_play_anim.setImageResource(R.drawable.userhelp_play_nor);
		}
		SpeexPlayerManager.getInstance().removeListener(TAG);
	}

	/**
	 * Opens the page with a full post, so no fetch is needed.
	 */
	public static void toActivity(Context context, OrmUserHelp help) {
		Intent intent = new Intent(context, ActivityHelpInfo.class);
		intent.putExtra("userhelp", help);
		intent.putExtra("iscache", true);
		context.startActivity(intent);
	}

	/**
	 * Opens the page with only an aid; the post is fetched in onResume.
	 */
	public static void toActivity(Context context, String aid) {
		Intent intent = new Intent(context, ActivityHelpInfo.class);
		intent.putExtra("aid", aid);
		intent.putExtra("iscache", false);
		context.startActivity(intent);
	}

	/**
	 * 进入别人的主页
	 */
	@Override
	public void onUserClicked(AdapterHelpComment.ViewHolder holder, int pos) {
		// Opens the commenter's profile with the follow state always passed as false.
		ActivityOthers.toActivity(ActivityHelpInfo.this,
				mComments.get(pos).getUser_uid(), mComments.get(pos)
						.getUser_nickname(), mComments.get(pos)
						.getUser_photourl(), false);
	}

	@Override
	public void onThreadStart() {
		// The progress bar covers the player's loading phase until the thread completes.
		holder.progress.setVisibility(View.VISIBLE);
	}

	@Override
	public void onThreadComplete() {
		holder.progress.setVisibility(View.GONE);
	}

	@Override
	public void onThreadError(String error) {
		MRadarUtil.show(this, R.string.loadfail);
	}

	@Override
	public void onPlayerStart() {
		// Casts the drawable to AnimationDrawable, so sendhelp_play must be an animation drawable.
		holder.iv_play_anim.setImageResource(R.drawable.sendhelp_play);
		AnimationDrawable animationDrawable = (AnimationDrawable) holder.iv_play_anim
				.getDrawable();
		animationDrawable.start();
	}

	@Override
	public void onPlayerComplete() {
		holder.iv_play_anim.clearAnimation();
		// Puts back the still play icon once playback ends.
		holder.iv_play_anim.setImageResource(R.drawable.userhelp_play_nor);
	}

	@Override
	public void onPlayerError(String error) {
		MRadarUtil.show(this, R.string.loadfail);
	}

	@Override
	public void onPlayerProgress(int progress) {
	}
}

/*
 * Lists the comments on one object, named by the obj_id and type extras, and lets the user post,
 * reply to, like and delete comments. Each request is a POST with token, type and ids in the query
 * params and the user id in the body. onRefresh replaces mComments with the first page, and
 * onLoadMore appends older ones using the last comment's ID as max_id. Tapping your own comment
 * opens a delete popup; tapping someone else's sets pcid and puid so the next send becomes a
 * reply. A successful send closes the screen, handing position back to the caller under resultCode
 * when both were given.
 */
package com.brirebex.musicclient.googleplay;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brirebex.musicclient.adapter.CommentListAdaptor;
import com.brirebex.musicclient.orm.social.OrmComment;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.widget.RefreshableView;
import com.brirebex.musicclient.widget.TopicUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class ActivityComment extends ActivityBase implements View.OnClickListener,
		RefreshableView.PullToRefreshListener, AdapterView.OnItemClickListener {
	public static final String TAG = "ActivityComment";
	private ArrayList<OrmComment> mComments = new ArrayList<OrmComment>();
	/**
	 * Read from the "tocommentmd5" extra and sent as obj_id on send, refresh and load-more.
	 */
	private String obj_id;
	/**
	 * Read from the "tocommenttype" extra and sent with every request, including like and delete.
	 */
	private String type;
	/**
	 * resultCode and position are optional extras that default to -1; they are used only after a
	 * successful send, and only when position is not -1.
	 */
	private int resultCode;
	private int position;
	private String pcid;// 被回复的评论，针对某一条评论回复时使用，非必要
	/**
	 * Set together with pcid in onItemClick and sent only when pcid is non-empty.
	 */
	private String puid;

	private EditText mEtContent;
	private CommentListAdaptor mListAdaptor;
	/**
	 * Shared dialog that only deleteComment shows.
	 */
	private ProgressDialog progress;

	private RefreshableView mRefreshableView;
	/**
	 * Starts at 0 and is only stored and returned for RefreshableView through setLastUpdateTime
	 * and getLastUpdateTime.
	 */
	private long mLastRefreshTime;

	/**
	 * Passes no resultCode or position, so a screen opened this way never sets a result.
	 */
	public static void toCommentSong(Context context,String md5,String to_type) {
		Intent intent = new Intent(context,ActivityComment.class);
		intent.putExtra("tocommenttype", to_type);
		intent.putExtra("tocommentmd5", md5);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
		setTitle(R.string.comment_title);
		showBackBtn();
		progress = new ProgressDialog(this);
		progress.setMessage(MRadarUtil.getString(getApplicationContext(), R.string.loading));
		type = getIntent().getStringExtra("tocommenttype");
		obj_id = getIntent().getStringExtra("tocommentmd5");
		resultCode = getIntent().getIntExtra("resultCode", -1);
		position = getIntent().getIntExtra("position", -1);
		mRefreshableView = (RefreshableView) findViewById(R.id.refreshable_view);
		mRefreshableView.setOnRefreshListener(this);
		// The footer starts off; each refresh's finishRefreshing call gets a second argument
		// telling whether fewer than 10 comments came back.
		mRefreshableView.setHasFooter(false);
		ListView listView = mRefreshableView.getListView();
		listView.setOnItemClickListener(this);
		mListAdaptor = new CommentListAdaptor(this, mComments);
		listView.setAdapter(mListAdaptor);
		mListAdaptor.setListener(new CommentListAdaptor.CommentListener() {

			@Override
			public void onUserIconClicked(OrmComment comment) {
				ActivityOthers.toActivity(ActivityComment.this, comment.getUserID()+"", comment.getUserName(), comment.getIconUrl(), false);
			}
		});

		mEtContent = (EditText) findViewById(R.id.content);
		findViewById(R.id.send).setOnClickListener(this);
		mRefreshableView.Refresh();
	}

	/**
	 * Empty text does nothing and gives no message.
	 */
	private void send() {
		String content = mEtContent.getEditableText().toString();
		if (!TextUtils.isEmpty(content)) {
			final ProgressDialog dialog = ProgressDialog.show(this, "", getString(R.string.loading), true,
					false);
			RequestParams paramsGet = new RequestParams();
			paramsGet.put("obj_id", obj_id);
			paramsGet.put("type", type);
			paramsGet.put("token", MRadar.Login.TOKEN);
			// pcid is set only by tapping another user's comment and stays set until a different
			// comment is tapped.
			if (!TextUtils.isEmpty(pcid)) {// 对某用户评论
				paramsGet.put("pcid", pcid);
				paramsGet.put("puid", puid);
			}
			RequestParams paramsPost = new RequestParams();
			paramsPost.put("uid", MRadar.Login.UID);
			paramsPost.put("contents", mEtContent.getEditableText().toString());

			MRadarRestClient.post("https://music.service.example/apptest/v2.php/sns/comment/add", paramsGet, paramsPost,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
							Logger.e(TAG, "onSuccess = " + response);
							dialog.dismiss();
							// A missing status reads as 0 and counts as failure, with checkLogin
							// run first on the response. Any status other than 0 or 1 just closes
							// the dialog, with no message, and leaves the screen open.
							int status = response.optInt("status", 0);
							if (status == 0) {
								// 检查是否需要登录
								MRadarUtil.LoginUtil.checkLogin(mContext, response);
								MRadarUtil.show(getApplicationContext(), R.string.dofail);
							} else if (status == 1) {
								MRadarUtil.show(getApplicationContext(), R.string.dosuccess);
								// The caller gets the result only if it passed a position; finish
								// runs either way.
								if (position != -1) {
									Intent intent = new Intent();
									intent.putExtra("position", position);
									ActivityComment.this.setResult(resultCode, intent);
								}
								finish();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, String responseString,
								Throwable throwable) {
							Logger.e(TAG, "onFailure statusCode = " + statusCode);
							throwable.printStackTrace();
							MRadarUtil.show(getApplicationContext(), R.string.dofail);
							dialog.dismiss();
						}
					});

		}
	}

	/**
	 * Likes one comment and, on success, adds 1 to its local score and redraws, without reloading
	 * from the server.
	 */
	private void love(final OrmComment comment) {
		Logger.e("love", "love");
		final ProgressDialog dialog = ProgressDialog.show(this, "", getString(R.string.loading), true,
				false);
		RequestParams paramsGet = new RequestParams();
		paramsGet.put("cid", String.valueOf(comment.getCommentID()));
		paramsGet.put("type", type);
		paramsGet.put("token", MRadar.Login.TOKEN);
		RequestParams paramsPost = new RequestParams();
		paramsPost.put("uid", MRadar.Login.UID);

		MRadarRestClient.post("https://music.service.example/apptest/v2.php/sns/comment/love", paramsGet, paramsPost,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						Logger.e(TAG, "onSuccess = " + response.toString());
						dialog.dismiss();
						// checkLogin's return value is taken as the success flag for this request.
						boolean success = MRadarUtil.LoginUtil.checkLogin(mContext, response);
						if (success) {
							MRadarUtil.show(getApplicationContext(), R.string.dosuccess);
							comment.setScore(comment.getScore() + 1);
							mListAdaptor.notifyDataSetChanged();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString,
							Throwable throwable) {
						Logger.e(TAG, "onFailure statusCode = " + responseString);
						dialog.dismiss();
						MRadarUtil.show(getApplicationContext(), R.string.dofail);
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.send:
			send();
			break;
		default:
			break;
		}
	}

	@Override
	public void onRefresh(RefreshableView view) {
		RequestParams paramsGet = new RequestParams();
		paramsGet.put("obj_id", obj_id);
		paramsGet.put("type", type);
		paramsGet.put("token", MRadar.Login.TOKEN);
		RequestParams paramsPost = new RequestParams();
		paramsPost.put("uid", MRadar.Login.UID);
		// Every page request sends the same params; the first page differs from later ones only in
		// having no max_id.
		MRadarRestClient.post("https://music.service.example/apptest/v2.php/sns/comment/get", paramsGet, paramsPost,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						Logger.e(TAG, "onSuccess = " + response);
						boolean isSuccess = MRadarUtil.LoginUtil.checkLogin(mContext, response);
						if (isSuccess) {
							// The parsed page replaces the whole list, so refresh drops any pages
							// loaded earlier.
							List<OrmComment> commentList = TopicUtil.parseAndSaveCommentJSON(response, type);
							mComments.clear();
							mComments.addAll(commentList);
							mListAdaptor.notifyDataSetChanged();
							// For example, 7 comments gives true for the second argument and 10
							// gives false.
							mRefreshableView.finishRefreshing(true, commentList.size() < 10);
						} else {
							mRefreshableView.finishRefreshing(false);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString,
							Throwable throwable) {
						Logger.e(TAG, "onFailure statusCode = " + responseString);
						mRefreshableView.finishRefreshing(false);
					}
				});
	}

	/**
	 * Built lazily on first use and reused; mDeleteCommentId is rewritten each time it is shown,
	 * so the shared delete button always acts on the most recent tap.
	 */
	private PopupWindow mDeletePopupWindow;
	private String mDeleteCommentId;

	private void showDeleteTip(Context context, String cid) {
		mDeleteCommentId = cid;
		if (mDeletePopupWindow == null) {
			mDeletePopupWindow = new PopupWindow(context);
			LinearLayout view = (LinearLayout) LayoutInflater.from(context).inflate(
					R.layout.pop_delete_tip, null);
			view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mDeletePopupWindow.dismiss();
					deleteComment();
				}
			});
			view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mDeletePopupWindow.dismiss();
				}
			});
			mDeletePopupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			mDeletePopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			mDeletePopupWindow.setContentView(view);
			// A background drawable, here transparent, lets setOutsideTouchable dismiss the popup
			// on a tap outside it.
			mDeletePopupWindow.setBackgroundDrawable(new ColorDrawable(0));
			mDeletePopupWindow.setOutsideTouchable(true);
			mDeletePopupWindow.setFocusable(true);
			mDeletePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					// Hides the tip_bg overlay shown in showDeleteTip, whatever dismissed the
					// popup: delete, cancel or an outside tap.
					findViewById(R.id.tip_bg).setVisibility(View.GONE);
				}
			});
			mDeletePopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			mDeletePopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

		}
		mDeletePopupWindow.showAtLocation((View) findViewById(R.id.anchor), Gravity.BOTTOM, 0, 0);
		findViewById(R.id.tip_bg).setVisibility(View.VISIBLE);
	}

	/**
	 * Uses the shared progress dialog, which onFinish dismisses after success or failure.
	 */
	private void deleteComment() {
		progress.show();
		RequestParams paramsGet = new RequestParams();
		paramsGet.put("cid", mDeleteCommentId);
		paramsGet.put("type", type);
		paramsGet.put("token", MRadar.Login.TOKEN);
		RequestParams paramsPost = new RequestParams();
		paramsPost.put("uid", MRadar.Login.UID);

		MRadarRestClient.post("https://music.service.example/apptest/v2.php/sns/comment/del", paramsGet, paramsPost,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						Logger.e(TAG, "onSuccess = " + response);
						// Reloads the list after any successful HTTP reply without reading its
						// content; the null view is fine because onRefresh does not use its
						// argument.
						onRefresh(null);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString,
							Throwable throwable) {
						Logger.e(TAG, "onFailure statusCode = " + responseString);
					}

					@Override
					public void onFinish() {
						super.onFinish();
						progress.dismiss();
					}
				});
	}

	@Override
	public void onLoadMore(RefreshableView view) {
		RequestParams paramsGet = new RequestParams();
		paramsGet.put("obj_id", obj_id);
		paramsGet.put("type", type);
		paramsGet.put("token", MRadar.Login.TOKEN);
		// 最早一条评论的评论ID
		paramsGet.put("max_id", String.valueOf(mComments.get(mComments.size() - 1).getCommentID()));
		RequestParams paramsPost = new RequestParams();
		paramsPost.put("uid", MRadar.Login.UID);
		MRadarRestClient.post("https://music.service.example/apptest/v2.php/sns/comment/get", paramsGet, paramsPost,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						Logger.e(TAG, "onSuccess = " + response);
						boolean isSuccess = MRadarUtil.LoginUtil.checkLogin(mContext, response);
						if (isSuccess) {
							List<OrmComment> commentList = TopicUtil.parseAndSaveCommentJSON(response, type);
							// Appends without removing duplicates, so order follows the server's
							// pages.
							mComments.addAll(commentList);
							mListAdaptor.notifyDataSetChanged();
							// Fewer than 10 new comments is passed as true; a full page of 10
							// passes false.
							mRefreshableView.finishLoadMore(commentList.size() < 10);
						} else {
							mRefreshableView.finishLoadMore();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString,
							Throwable throwable) {
						Logger.e(TAG, "onFailure statusCode = " + responseString);
						mRefreshableView.finishLoadMore();
					}
				});
	}

	@Override
	public long getLastUpdateTime(RefreshableView view) {
		return mLastRefreshTime;
	}

	@Override
	public void setLastUpdateTime(RefreshableView view, long time) {
		mLastRefreshTime = time;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		OrmComment comment = mComments.get(position);
		// Your own comment opens the delete prompt; anyone else's turns the next send into a reply
		// and puts their name in the input hint.
		if (comment.getUserID().equals(MRadar.Login.UID)) {
			showDeleteTip(this, comment.getCommentID());
		} else {

			mEtContent.setHint(getString(R.string.comment) + comment.getUserName());
			pcid = comment.getCommentID();
			puid = comment.getUserID();
		}
	}
}

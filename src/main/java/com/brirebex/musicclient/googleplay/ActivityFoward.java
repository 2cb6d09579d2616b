/*
 * Lets the user add a comment and repost a music track to the social feed. A toActivity overload
 * packs the track, feed ids and starting text into an Intent; onCreate unpacks them into fields
 * and initView fills the editor and track header. share posts the track md5, the Base64 comment
 * and the ids, and can be started from the keyboard send or enter action or from the operate menu.
 * On success it records a share count and an action, returns the row position to the caller when
 * one was given, and finishes.
 */
package com.brirebex.musicclient.googleplay;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.Base64;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.JSONLogin;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityFoward extends ActivityBase implements TextWatcher {
	private EditText mEditText;
	private TextView mTvCapcityLeft;
	/**
	 * Replaced in onCreate by the value from the Intent.
	 */
	private String ffid = "";
	private String pfid;
	private String content;
	/**
	 * position and type come from Intent extras that neither toActivity overload sets, so they
	 * stay -1 unless another caller supplies them.
	 */
	private int position = -1;
	private int type = -1;
	private DoresoMusicTrack track;
	private ProgressDialog progress;
	
	/**
	 * A null track returns without starting the screen. ffid must be non-null, and an ffid of "0"
	 * is replaced by pfid, so a top-level share reposts under its parent id.
	 */
	public static void toActivity(Context context, DoresoMusicTrack track, String content, String ffid, String pfid) {
		if(track == null) {
			return;
		}
		
		if(ffid.equals("0")) {
			ffid = pfid;
		}
		Intent intent = new Intent(context, ActivityFoward.class);
		intent.putExtra("toshare", track);
		intent.putExtra("toshareffid", ffid);
		intent.putExtra("tosharepfid", pfid);
		intent.putExtra("tosharepcontent", content);
		context.startActivity(intent);
	}
	
	/**
	 * Same as the overload above but starts with an empty comment.
	 */
	public static void toActivity(Context context, DoresoMusicTrack track, String ffid, String pfid) {
		if(track == null) {
			return;
		}
		
		if(ffid.equals("0")) {
			ffid = pfid;
		}
		Intent intent = new Intent(context, ActivityFoward.class);
		intent.putExtra("toshare", track);
		intent.putExtra("toshareffid", ffid);
		intent.putExtra("tosharepfid", pfid);
		intent.putExtra("tosharepcontent", "");
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_foward);
		ffid = getIntent().getStringExtra("toshareffid");
		pfid = getIntent().getStringExtra("tosharepfid");
		track = getIntent().getParcelableExtra("toshare");
		position = getIntent().getIntExtra("position", -1);
		type = getIntent().getIntExtra("type", -1);
		content = getIntent().getStringExtra("tosharepcontent");
		
		initView();
	}

	private void initView() {
		setTitle(R.string.forward_edit_share);
		showBackBtn();
		setOperateMenuBackground(R.drawable.sel_share_send);
		
		mTvCapcityLeft = (TextView) findViewById(R.id.word_left);
		mEditText = (EditText) findViewById(R.id.content);
		// Prefills the passed text and moves the cursor to its end so typing appends.
		mEditText.setText(content);
		mEditText.setSelection(mEditText.getText().toString().length());
		mEditText.addTextChangedListener(this);
		mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
		        if (actionId == EditorInfo.IME_ACTION_SEND
		        		|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
		        	// Enter comes here on key down and again on key up: share once, on the down.
		        	if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
		        		share();
		        	}
		            handled = true;
		        }
		        return handled;
			}
			
		});
		refreshCapcityLeft();
		
		ImageView iv_album = (ImageView) findViewById(R.id.iv_album);
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		TextView tv_artist = (TextView) findViewById(R.id.tv_artist);
		// Album art is requested by the track's md5 at mid size.
		AppMRadar.getInstance().getFinalBitmap().display(iv_album, "http://api.example/apptest/v2.php/image/get_album?size=mid&md5=" + track.getMd5(), true);
		tv_title.setText(track.getName());
		tv_artist.setText(track.getArtist());
		
		progress = new ProgressDialog(this);
		progress.setMessage(MRadarUtil.getString(getApplicationContext(), R.string.loading));
		// The user can dismiss the dialog with back while the request is still running.
		progress.setCancelable(true);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		refreshCapcityLeft();
	}
	
	private void refreshCapcityLeft() {
		// Shows 140 minus the current length; the figure goes below zero once the text passes 140
		// characters.
		mTvCapcityLeft.setText(String.valueOf(140 - mEditText.getText().length()));
	}

	private void share() {
		// Reached from the editor action listener and from onOperateMenuClicked.
		progress.show();
		RequestParams postparams = new RequestParams();
		//+++++++++++++++转发的具体内容++++++++++++++++ 
		JSONObject obj = new JSONObject();
		try {
			obj.put("md5sum", track.getMd5());
			// The comment is encoded as UTF-8 bytes, then Base64 without line breaks; if either
			// put throws, the error is logged and the JSON is sent without that key.
			obj.put("comment", Base64.encodeToString(mEditText.getText().toString().getBytes("UTF-8"), Base64.NO_WRAP));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The feed JSON travels as a single string field in the POST body alongside the ids and
		// uid.
		postparams.add("feed", obj.toString());
		// 转发的fid（feed id）
		postparams.add("ffid", String.valueOf(ffid));
		// +++++++++++++++转发的父id+++++++++++++++++
		postparams.add("pfid", String.valueOf(pfid));
		// 绑定转发的者id
		postparams.add("uid", MRadar.Login.UID);

		// Token and type go in a separate params set from the body fields; MRadarRestClient.post
		// receives both.
		RequestParams params = new RequestParams();
		params.add("token", MRadar.Login.TOKEN);

		// 0001表示添加类型的转发事件
		params.add("type", "0001");
		MRadarRestClient.post("https://api.example/apptest/v2.php/sns/feed/add_feed", params, postparams, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.e("result","1result:" + response.toString());
				// If the login check fails, nothing else is shown here and the screen stays open.
				boolean checkLogin = MRadarUtil.LoginUtil.checkLogin(ActivityFoward.this, response);
				if(checkLogin) {
					if (JSONLogin.isSuccess(response.toString())) {
						MRadarUtil.show(getApplicationContext(), R.string.forward_share_success);
						MRadarUtil.CountUtil.sendCountSongUpdata("share", track.getMd5());
						// An empty ffid records action 11, otherwise 12, keyed by the track md5.
						if(TextUtils.isEmpty(ffid)) {
							MRadarUtil.Action.saveAction(ActivityFoward.this, 11, track.getMd5());
						} else {
							MRadarUtil.Action.saveAction(ActivityFoward.this, 12, track.getMd5());
						}
						// Only callers that passed a position get a result, using type as the
						// result code and position as an extra.
						if(position != -1) {
							Intent data = new Intent();
							data.putExtra("position", position);
							setResult(type, data);
						}
						finish();
					} else {
						MRadarUtil.show(getApplicationContext(), R.string.forward_share_fail);
					}
				}
				
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				super.onSuccess(statusCode, headers, response);
				Logger.e("onSuccess","2onSuccess:" + response.toString());
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				super.onSuccess(statusCode, headers, responseString);
				Logger.e("onSuccess","3onSuccess:" + responseString);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// A failed request shows the failure toast; the dialog is dismissed in onFinish.
				Logger.e("result fail", responseString);
				super.onFailure(statusCode, headers, responseString, throwable);
				MRadarUtil.show(getApplicationContext(), R.string.forward_share_fail);
			}

			@Override
			public void onFinish() {
				// Runs after every success or failure callback, closing the dialog opened by
				// share.
				progress.dismiss();
			}
		});

	}
	
	@Override
	protected void onOperateMenuClicked() {
		super.onOperateMenuClicked();
		// The operate menu, given the send background in initView, starts the same share as the
		// keyboard action.
		share();
	}
}

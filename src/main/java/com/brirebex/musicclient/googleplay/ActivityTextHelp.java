/*
 * A screen for writing a text help request. The edit box starts with the text from the launching
 * intent, and a pager shows tip pages. Tips are first read from the local table, then fetched from
 * the server. A successful fetch decodes each item's Base64 content, replaces the table's rows and
 * rebinds the pager. The title bar button sends the text, which must have at least 10 characters
 * after trimming. A progress dialog stays up until the request finishes, and a status of 1 closes
 * the screen.
 */
package com.brirebex.musicclient.googleplay;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.Base64;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.brirebex.musicclient.adapter.AdapterPager;
import com.brirebex.musicclient.orm.social.OrmTextHelp;
import com.brirebex.musicclient.orm.social.SocialHelperAware;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送文字帮助
 */
public class ActivityTextHelp extends ActivityBase {
	/**
	 * One TextView per tip. The list is shared with the AdapterPager and rebuilt by bindData.
	 */
	private List<View> list;
	private AdapterPager adapter;
	private ProgressDialog progress;

	private SocialHelperAware mSocialHelperAware;
	/**
	 * Tips read from the database, later replaced by the server's list.
	 */
	private List<OrmTextHelp> mTextHelp;
	private EditText edittext;

	public static void toActivity(Context context, String text) {
		Intent intent = new Intent(context, ActivityTextHelp.class);
		intent.putExtra("text", text);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_texthelp);

		setTitle(R.string.sendhelp_title);
		showBackBtn();
		setOperateMenuBackground(R.drawable.plaza_post_comment_selector_title);
		mSocialHelperAware = new SocialHelperAware(this, MRadar.Login.UID);

		String text = getIntent().getStringExtra("text");

		progress = new ProgressDialog(this);
		progress.setMessage(MRadarUtil.getString(this,
				R.string.loading_feedback));
		progress.setCancelable(true);

		edittext = (EditText) findViewById(R.id.edittext);
		edittext.setText(text);
		// The launching intent must carry a non-null "text" extra, because its length is read here
		// to put the cursor at the end.
		edittext.setSelection(text.length());

		mTextHelp = new ArrayList<OrmTextHelp>();
		ViewPager viewpager = (ViewPager) findViewById(R.id.viewpager);
		list = new ArrayList<View>();
		adapter = new AdapterPager(list);
		viewpager.setAdapter(adapter);

		try {
			// Cached tips are bound right away, before the server replies.
			mTextHelp.addAll(mSocialHelperAware.getHelper(MRadar.Login.UID)
					.getDaoTextHelp().queryForAll());
		} catch (SQLException e) {
			e.printStackTrace();
		}

		bindData();
		getTip();
	}

	private void showProgress() {
		if (progress != null) {
			progress.show();
		}
	}

	private void dismissProgress() {
		if (progress != null) {
			progress.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialog is dismissed before its reference is cleared, and the database helper is
		// released.
		dismissProgress();
		progress = null;
		mSocialHelperAware.release();
	}

	private void getTip() {
		// Only the JSONArray success overload is handled. On any failure the cached tips stay on
		// screen.
		MRadarRestClient.get("http://api.example/apptest/v2.php/sns/ask/get_ask_news", null,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONArray response) {
						super.onSuccess(statusCode, headers, response);
						// The list is cleared and rebuilt. An item that fails JSON parsing is
						// skipped and the rest are kept.
						mTextHelp.clear();
						for (int i = 0; i < response.length(); i++) {

							try {
								JSONObject item = response.getJSONObject(i);

								OrmTextHelp help = new OrmTextHelp();
								help.setId(item.getString("id"));
								byte[] b = Base64.decode(item.getString("content"),
										Base64.NO_WRAP);
								// The decoded bytes are turned into text with the platform's
								// default charset.
								String content = new String(b);

								Logger.e(TAG, "content = " + content);

								help.setContent(content);

								help.setTime(item.getString("time"));

								mTextHelp.add(help);

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						try {
							// The table is cleared and then refilled with the new list. Any
							// exception is only printed, and the pager is still rebound from
							// memory.
							mSocialHelperAware.getHelper(MRadar.Login.UID).clearTable(
									OrmTextHelp.class);
							mSocialHelperAware.getHelper(MRadar.Login.UID)
									.saveTextHelpInBatchTasks(mTextHelp);
						} catch (Exception e) {
							e.printStackTrace();
						}
						bindData();

					}
				});
	}

	private void bindData() {
		list.clear();

		for (OrmTextHelp textHelp : mTextHelp) {
			TextView textview = new TextView(this);
			textview.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			textview.setTextColor(Color.BLACK);

			// Html.fromHtml renders any markup in the tip content.
			textview.setText(Html.fromHtml(textHelp.getContent()));

			list.add(textview);
		}

		adapter.notifyDataSetChanged();
	}

	private void sendText(String text) {
		// The check uses the trimmed length. Example: "  hello  " trims to 5 characters, so the
		// toast shows and no request is sent.
		if (text.trim().length() < 10) {
			MRadarUtil.show(this, R.string.texthelp_textsize);
			return;
		}

		showProgress();
		RequestParams urlParams = new RequestParams();
		urlParams.add("token", MRadar.Login.TOKEN);
		urlParams.add("type", "1");

		RequestParams postParams = new RequestParams();
		postParams.add("uid", MRadar.Login.UID);
		// The edit text is read again here and trimmed, rather than using the text parameter.
		postParams.add("text", edittext.getText().toString().trim());

		MRadarRestClient.post("https://api.example/apptest/v2.php/sns/ask/add_ask", urlParams, postParams,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);

						// A response that fails checkLogin is otherwise ignored. Status 1 shows
						// success and closes the screen; anything else shows the failure toast.
						if (MRadarUtil.LoginUtil.checkLogin(
								ActivityTextHelp.this, response)) {
							if (response.optInt("status", 0) == 1) {
								MRadarUtil.show(getApplicationContext(),
										R.string.dosuccess);
								MobclickAgent.onEvent(ActivityTextHelp.this, "sendhelp_text_success");
								finish();
							} else {
								MRadarUtil.show(getApplicationContext(),
										R.string.dofail);
							}
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						MRadarUtil.show(getApplicationContext(), R.string.dofail);
					}

					@Override
					public void onFinish() {
						// onFinish runs after success or failure, so the progress dialog is
						// dismissed on both paths.
						super.onFinish();
						dismissProgress();
					}
				});
	}

	@Override
	protected void onOperateMenuClicked() {
		super.onOperateMenuClicked();

		String content = edittext.getText().toString();
		sendText(content);
	}
}

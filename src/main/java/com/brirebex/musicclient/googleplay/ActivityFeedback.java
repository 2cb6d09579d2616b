/*
 * Sends the user's feedback text and an optional contact to the server. submit checks the network
 * and the text, then shows a blocking progress dialog. It posts the text together with the device
 * model, app version, device user id and login UID. Success closes the screen; failure keeps it
 * open with a message, so the text can be sent again.
 */
package com.brirebex.musicclient.googleplay;

import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.util.NetUtil;
import com.brirebex.musicclient.util.PhoneUtil;

import org.apache.http.Header;

public class ActivityFeedback extends ActivityBase implements View.OnClickListener {
	public static final String TAG = "ActivityFeedback";
	private EditText mEtContent;
	private EditText mEtContact;
	/**
	 * Created on the first submit and reused for later attempts.
	 */
	private ProgressDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		setTitle(R.string.more_feedback);
		showBackBtn();
		mEtContent = (EditText) findViewById(R.id.content);
		mEtContact = (EditText) findViewById(R.id.contact);
		findViewById(R.id.submit).setOnClickListener(this);
	}

	private void submit() {
		// The network check comes before the dialog, so an offline attempt never shows the
		// progress dialog.
		if (!NetUtil.isNetworkEnable(mContext)) {
			Toast.makeText(mContext, R.string.connect_error,
					Toast.LENGTH_SHORT).show();
			return;
		}
		String content = mEtContent.getText().toString().trim();
		// The text is trimmed first, so whitespace-only input counts as empty and is rejected.
		if (TextUtils.isEmpty(content)) {
			MRadarUtil.show(getApplicationContext(),
					R.string.more_feedback_invalid_content);
			return;
		} else {
			if (mDialog == null) {
				mDialog = new ProgressDialog(mContext);
				mDialog.setMessage(MRadarUtil.getString(
						getApplicationContext(), R.string.loading_feedback));
				// The dialog cannot be dismissed by the user; only the request callbacks close it.
				mDialog.setCancelable(false);
			}
			mDialog.show();
		}

		// 1. 用户反馈内容
		// 2. 用户的userid
		// 3. 用户手机型号以及应用版本号
		content = content.replaceAll("\\s+|\r|\n", ",");
		// Stays an empty string if the package lookup fails, and is sent that way.
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(),
					0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String uuid = PhoneUtil.getUserid(mContext);
		String contact = mEtContact.getText().toString();
		// Each run of whitespace, newlines included, becomes one comma, the same as for the
		// feedback text; for example "a  b\nc" becomes "a,b,c".
		contact = contact.replaceAll("\\s+|\r|\n", ",");
		RequestParams urlParams = new RequestParams();
		urlParams.add("uuid", uuid);
		urlParams.add("uid", MRadar.Login.UID);
		// Spaces in the model name become underscores, so "A B C" is sent as "A_B_C".
		urlParams.put("phonetype", Build.MODEL.replaceAll(" ", "_"));
		urlParams.put("version", versionName);
		urlParams.put("isp", "");
		urlParams.put("connect", contact);
		// Only the feedback text goes in the second parameter set; all device and user details go
		// in the first.
		RequestParams postParams = new RequestParams();
		postParams.add("contents", content);
		MRadarRestClient.post("https://app.example/apptest/v2.php/feedback/entire",
				urlParams, postParams, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						// On success the dialog is closed before the screen finishes.
						mDialog.dismiss();
						Toast.makeText(mContext,
								R.string.more_feedback_success,
								Toast.LENGTH_SHORT).show();
						finish();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						// On failure the screen and its typed text are kept, so the user can
						// submit again.
						mDialog.dismiss();
						Toast.makeText(mContext, R.string.more_feedback_fail,
								Toast.LENGTH_SHORT).show();
					}

				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submit:
			submit();
			break;
		}
	}
}

/*
 * Asks the server to send a password-change email to an address the user types in. sendEmail shows
 * the progress dialog, validates the address locally, then issues an asynchronous GET; the numeric
 * status in the JSON reply chooses the toast and whether the screen closes. The dialog is
 * dismissed either in the local-failure branch or in the request's onFinish, and onDestroy nulls
 * it so a late onFinish skips the dismiss.
 */
package com.brirebex.musicclient.googleplay;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUrl;
import com.brirebex.musicclient.util.MRadarUtil;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityForget extends ActivityBase implements View.OnClickListener {
	
	private final String TAG = "ActivityForget"; 

	private EditText edit_email;
	
	/**
	 * Created in onCreate and set to null in onDestroy; onFinish checks for null before
	 * dismissing.
	 */
	private ProgressDialog progress;
	
	public static void toActivity(Context context) {
		Intent intent = new Intent(context, ActivityForget.class);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget);
	    setTitle(R.string.login_change);
	    showBackBtn();

	    // Bound to the edit_account view; its text is sent as the email parameter.
	    edit_email = (EditText)findViewById(R.id.edit_account);
	    findViewById(R.id.btn_start).setOnClickListener(this);
	    
	    progress = new ProgressDialog(this);
		progress.setMessage(MRadarUtil.getString(getApplicationContext(), R.string.loading));
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_start:
			sendEmail();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		progress = null;
	}
	
	public void sendEmail() {
		// Shown before validation, so the invalid-input branch must dismiss it itself.
		progress.show();
		String email = edit_email.getText().toString();
		// Empty text and text that fails the email check both fall to the else branch without any
		// request.
		if(!TextUtils.isEmpty(email) && MRadarUtil.checkEmail(email)) {
			RequestParams params = new RequestParams();
			params.add("email", email);
			MRadarRestClient.get(MRadarUrl.CHANGE_PASSWORD, params, new AsyncHttpResponseHandler(){

				@Override
				public void onSuccess(int statusCode,  Header[] headers,byte[] responseData) {
					// Decodes the body with the platform default charset.
					String response = new String(responseData);
					Logger.e(TAG,response);
					
					JSONObject data = null;
					// A body that is not valid JSON shows the generic failure toast and returns
					// before status is read.
					try {
						data = new JSONObject(response);
					} catch (JSONException e) {
						e.printStackTrace();
						MRadarUtil.show(getApplicationContext(), R.string.dofail);
						return;
					}

					try {
						// A missing or non-integer status throws JSONException and lands in the
						// failure toast below.
						int status = data.getInt("status");
						// Statuses 1, 4 and 5 show success and close the screen; 0 and 2 show
						// generic failure; 3 shows the account error. Any other value shows
						// nothing and leaves the screen open.
						switch(status) {
						case 0:
							MRadarUtil.show(getApplicationContext(), R.string.dofail);
							break;
						case 1:
							MRadarUtil.show(getApplicationContext(), R.string.dosuccess);
							finish();
							break;
						case 2:
							MRadarUtil.show(getApplicationContext(), R.string.dofail);
							break;
						case 3:
							MRadarUtil.show(getApplicationContext(), R.string.login_account_error);
							break;
						case 4:
							MRadarUtil.show(getApplicationContext(), R.string.dosuccess);
							finish();
							break;
						case 5:
							MRadarUtil.show(getApplicationContext(), R.string.dosuccess);
							finish();
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						MRadarUtil.show(getApplicationContext(), R.string.dofail);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					// Covers network errors and error HTTP status codes; the dialog is still
					// dismissed in onFinish.
					MRadarUtil.show(getApplicationContext(), R.string.dofail);
				}

				@Override
				public void onFinish() {
					super.onFinish();
					// Needed because onDestroy may have already cleared the field if the screen
					// closed before the reply arrived.
					if(progress != null) {
						progress.dismiss();
					}
				}
				 });
		} else {
			MRadarUtil.show(getApplicationContext(), R.string.login_account_error);
			progress.dismiss();
		}
	}
	
}

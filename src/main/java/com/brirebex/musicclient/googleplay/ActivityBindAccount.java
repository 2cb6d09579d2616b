/*
 * Screen that links an email and password to the logged-in user id. onClick checks the fields in a
 * fixed order: all three filled, password 5 to 16 characters, both passwords equal, email under 40
 * characters, then email format. Each failed check shows its own toast and stops. Only when all
 * checks pass does bind() post the email, password and MRadar.Login.UID. A progress dialog spans
 * the request, and the JSON status field decides the outcome: 1 finishes the screen, 2 reports
 * that the account exists and clears the fields, and any other value reports failure.
 */
package com.brirebex.musicclient.googleplay;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityBindAccount extends ActivityBase implements OnClickListener{
	private EditText edit_email;
	private EditText edit_password;
	private EditText edit_password_confirm;
	private ProgressDialog progress;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_account);
		setTitle(R.string.more_bind_email);
		showBackBtn();
		
		findViewById(R.id.bind).setOnClickListener(this);
		
		edit_email=(EditText) findViewById(R.id.edit_email);
		edit_password=(EditText) findViewById(R.id.edit_password);
		edit_password_confirm=(EditText) findViewById(R.id.edit_password1);
		// Created once and reused for every bind request; it is cancelable, so the back key can
		// dismiss it.
		progress=new ProgressDialog(this);
		progress.setMessage(MRadarUtil.getString(getApplicationContext(), R.string.loading));
		progress.setCancelable(true);
	}
	
	private void bind(){
		RequestParams params=new RequestParams();
		params.add("email",edit_email.getText().toString());
		params.add("passwd",edit_password.getText().toString());
		// Binds to the user who is logged in now, so MRadar.Login.UID must already be set.
		params.add("uid",MRadar.Login.UID);
		MRadarRestClient.post(
				"https://music.service.example/apptest/v2.php/sns/register/do_register?type=bind", 
				params, new JsonHttpResponseHandler(){
					@Override
					public void onStart() {
						super.onStart();
						// onStart and onFinish bracket the request, so the dialog is dismissed
						// after both success and failure.
						progress.show();
					}
					@Override
					public void onFinish() {
						super.onFinish();
						progress.dismiss();
					}
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONArray response) {
						// A JSON array body gets only the default handling; results are read only
						// from an object body.
						super.onSuccess(statusCode, headers, response);
					}
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						Logger.e("onsuccess", response.toString());
						try {
							// A missing status field throws JSONException, which is only logged,
							// so the user then sees no toast at all.
							int status=response.getInt("status");
							switch (status) {
							case 1:
								MRadarUtil.show(getApplicationContext(), R.string.dosuccess);
								finish();
								break;
							// The email is already registered, so all three fields are cleared and
							// the user starts over.
							case 2:
								MRadarUtil.show(getApplicationContext(), R.string.register_exist);
								edit_email.setText("");
								edit_password.setText("");
								edit_password_confirm.setText("");
								break;
							default:
								MRadarUtil.show(getApplicationContext(), R.string.more_bind_fail);
								break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						// A failure with a non-JSON body lands here and shows a toast; a JSON
						// error body goes to the next overload, which only logs it.
						MRadarUtil.show(getApplicationContext(), R.string.dofail);
					}
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						Logger.e("onsuccess", String.valueOf(errorResponse));
						
					}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bind:
			String account=edit_email.getText().toString();
			String passwd=edit_password.getText().toString();
			String passwdConfirm=edit_password_confirm.getText().toString();
			if(TextUtils.isEmpty(passwd)||TextUtils.isEmpty(account)||TextUtils.isEmpty(passwdConfirm)){
				MRadarUtil.show(getApplicationContext(), R.string.register_error_passwd_null);
				return;
			}
			// Length is counted in chars: a 4-char or 17-char password is rejected, while 5 and 16
			// pass.
			if (!(passwd.length() >= 5 && passwd.length() <= 16)) {
				MRadarUtil.show(getApplicationContext(), R.string.register_error_passwd_length);
				break;
			}
			if(!passwd.equals(passwdConfirm)){
				MRadarUtil.show(getApplicationContext(), R.string.register_error_passwd);
				return;
			}
			// This runs before the format check, so an overlong address gets the length message;
			// 39 characters is the longest accepted.
			if (account.length() >= 40) {
				MRadarUtil.show(getApplicationContext(), R.string.register_error_account_length);
				return;
			}
			if (!MRadarUtil.checkEmail(account)) {
				MRadarUtil.show(getApplicationContext(), R.string.login_account_error);
				return;
			}
			
			bind();
			break;

		default:
			break;
		}
	}

}

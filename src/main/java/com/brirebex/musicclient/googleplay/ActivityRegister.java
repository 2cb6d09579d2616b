/*
 * Signs up a new account by e-mail and password, then logs in with it. onClick checks the form and
 * calls register, which posts the fields to the registration endpoint. A status of 1 in the JSON
 * reply triggers localLogin(0), which posts the same e-mail and password, encoded with
 * MRadarUtil.encode. When that login is accepted, it opens ActivityLoginInfo and finishes this
 * screen. Both requests use the progress field for their dialog.
 */
package com.brirebex.musicclient.googleplay;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.brirebex.musicclient.util.JSONLogin;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.util.PhoneUtil;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityRegister extends ActivityBase implements View.OnClickListener {
	private EditText edit_account;
	private EditText edit_passwd1;
	private EditText edit_passwd2;

	/**
	 * Set anew in each request's onStart and dismissed in its onFailure or onSuccess.
	 */
	private ProgressDialog progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		initView();
	}

	private void initView() {
		setTitle(R.string.register_title);
		showBackBtn();

		findViewById(R.id.btn_start).setOnClickListener(this);
		edit_account = (EditText) findViewById(R.id.edit_account);
		edit_passwd1 = (EditText) findViewById(R.id.edit_password1);
		edit_passwd2 = (EditText) findViewById(R.id.edit_password2);

	}

	/**
	 * Registers a new account.
	 * 
	 * @param web_account e-mail address of the account
	 * @param passwd
	 */
	public void register(String web_account, String passwd) {
		// The e-mail and password are sent here as typed, while localLogin encodes them with
		// MRadarUtil.encode.
		RequestParams params = new RequestParams();
		params.add("email", web_account);
		params.add("passwd", passwd);
		MRadarRestClient.post("https://music.app.example/apptest/v2.php/sns/register/do_register?type=new", params,
				new TextHttpResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();
						progress = ProgressDialog.show(ActivityRegister.this,
								"", MRadarUtil.getString(
										getApplicationContext(),
										R.string.loading));
						progress.setCancelable(true);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						progress.dismiss();
						try {
							Logger.e("error", responseString);
						} catch (Exception e) {
							e.printStackTrace();
						}
						throwable.printStackTrace();
						MRadarUtil.show(getApplicationContext(),
								R.string.register_error);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String result) {
						progress.dismiss();
						Logger.e("result", result);
						try {
							JSONObject json = new JSONObject(result);
							int status = json.getInt("status");
							// Status 1 logs in at once. Status 2 means the account exists and
							// clears all three fields. Any other value only shows the error. A
							// reply that is not JSON or lacks status is printed and shows nothing.
							switch (status) {
							case 1://register success
								MRadarUtil.show(getApplicationContext(),
										R.string.register_success);
								// localLogin reads the account and first password fields again, so
								// they must still hold the typed values at this call.
								localLogin(0);
								break;
							case 2://user name has exist
								MRadarUtil.show(getApplicationContext(),
										R.string.register_exist);
								edit_account.setText("");
								edit_passwd1.setText("");
								edit_passwd2.setText("");
								break;
							default:
								MRadarUtil.show(getApplicationContext(),
										R.string.register_error);
								break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_start:
			// The checks run in order, and the first failure shows its message and returns: empty
			// fields, differing passwords, password length, account length, then e-mail format.
			String web_account = edit_account.getText().toString();
			String passwd1 = edit_passwd1.getText().toString();
			String passwd2 = edit_passwd2.getText().toString();
			if (TextUtils.isEmpty(passwd1) || TextUtils.isEmpty(passwd2)
					|| TextUtils.isEmpty(web_account)) {
				MRadarUtil.show(getApplicationContext(),
						R.string.register_error_passwd_null);
				return;
			}
			if (!passwd1.equals(passwd2)) {
				MRadarUtil.show(getApplicationContext(),
						R.string.register_error_passwd);
				return;
			}
			// Allowed lengths are 6 to 16 inclusive, so 5 or 17 characters are rejected.
			if (passwd1.length() < 6 || passwd1.length() > 16) {
				MRadarUtil.show(getApplicationContext(),
						R.string.register_error_passwd_length);
				return;
			}
			//STRING的长度为40 错误提示
			if (web_account.length() >= 40) {
				// Reached for an account of 40 or more characters; one of 39 goes on to the e-mail
				// check.
				MRadarUtil.show(getApplicationContext(),
						R.string.register_error_account_length);
				return;
			}

			// Only an address accepted by MRadarUtil.checkEmail is sent to register, together with
			// the first password, which by now equals the second.
			if (MRadarUtil.checkEmail(web_account)) {
				register(web_account, passwd1);
			} else {
				MRadarUtil.show(getApplicationContext(),
						R.string.login_account_error);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Logs in with the registered account.
	 * 
	 * @param from 0 for a local login, 1 for a third-party login
	 */
	private void localLogin(int from) {
		// from chooses the endpoint and parameters: 0 sends the encoded e-mail and password, and 1
		// sends MRadar.Login.UID and SORT as ouid and from. This file calls it only with 0.
		String local_url = "";
		RequestParams params = new RequestParams();
		// The device user id from PhoneUtil goes with every login request.
		params.add("uuid", PhoneUtil.getUserid(getApplicationContext()));
		switch (from) {
		case 0:
			local_url = "https://music.app.example/apptest/v2.php/sns/login/local_login";
			params.add("email", MRadarUtil.encode(edit_account.getText().toString()));
			params.add("passwd", MRadarUtil.encode(edit_passwd1.getText().toString()));
			break;
		case 1:
			params.add("ouid", MRadar.Login.UID);
			params.add("from", MRadar.Login.SORT);
			local_url = "https://music.app.example/apptest/v2.php/sns/login/extra_login";
			break;

		default:
			break;
		}
		MRadarRestClient.post(local_url, params, new TextHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				progress = ProgressDialog.show(ActivityRegister.this, "",
						MRadarUtil.getString(getApplicationContext(),
								R.string.login_ing));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				progress.dismiss();
				Logger.e("errors", responseString);
				throwable.printStackTrace();
				MRadarUtil.show(getApplicationContext(), R.string.login_fail);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				progress.dismiss();
				Logger.e("result", responseString);
				// JSONLogin.getLoginJson decides from the reply whether the login succeeded; only
				// then is the action log sent and the info screen opened.
				if (JSONLogin.getLoginJson(getApplicationContext(),
						responseString)) {
					// send the action log for the local login
					MRadarUtil.Action
					.sendActionUuid(getApplicationContext());
					Intent i = new Intent(getApplicationContext(),
							ActivityLoginInfo.class);
					startActivity(i);
					// Finishing removes the register screen from the back stack once login
					// succeeds.
					finish();
				} else {
					MRadarUtil.show(getApplicationContext(),
							R.string.login_fail);
				}
			}
		});
	}

}

/*
 * Handles sign-in to the app's server, either with email and password or with a third-party
 * account; both routes end in a POST made by localLogin. Depending on MRadarUtil.isCH, one of two
 * social button groups is shown, and only that group gets click handlers. Platform buttons start
 * authorisation, whose onComplete saves the account data and the image URL and then posts
 * localLogin(1) on the UI thread. If JSONLogin accepts the server reply, history and favourites
 * sync start, result 100 is set and the screen finishes; failures clear the saved login info.
 * onResume closes the screen if a user id is already set.
 */
package com.brirebex.musicclient.googleplay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.friends.Wechat;

import com.deezer.sdk.model.User;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.brirebex.musicclient.synchronization.FavSynchronizator;
import com.brirebex.musicclient.synchronization.HistorySynService;
import com.brirebex.musicclient.thread.GetTask;
import com.brirebex.musicclient.util.AccountEditor;
import com.brirebex.musicclient.util.Deezer;
import com.brirebex.musicclient.util.JSONLogin;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.util.PhoneUtil;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLogin extends ActivityBase implements View.OnClickListener, PlatformActionListener {
/**
 * Intent extra key for the request code, which toActivity also passes to startActivityForResult.
 */
private static final String	FLAG = "requestCode";
	private ProgressDialog mProgress;
	private EditText mEditAccount;
	private EditText mEditPassword;
	private String mImageUrl;
	public static void toActivity(final Context activity) {
		Intent intent = new Intent(activity, ActivityLogin.class);
		activity.startActivity(intent);

	}

	/**
	 * With an Activity context, the caller gets result code 100 when login succeeds; any other
	 * context just starts the screen without a result.
	 */
	public static void toActivity(final Context activity, final int requestCode) {
		Intent intent = new Intent(activity, ActivityLogin.class);
		intent.putExtra(FLAG, requestCode);
		if (activity instanceof Activity) {
			((Activity) activity).startActivityForResult(intent, requestCode);
		} else {
			activity.startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		setTitle(R.string.login_title);
		showBackBtn();
		setOperateMenuBackground(R.drawable.sel_list_item);
		setOperateMenuText(R.string.login_register);
		setOperateMenuTextColor(getResources().getColor(R.color.operate_menu_text_color));
		// One cancelable dialog serves both platform authorisation and the server request, and
		// localLogin's onStart swaps its message to the logging-in text.
		mProgress = new ProgressDialog(this);
		mProgress.setCancelable(true);
		mProgress.setMessage(MRadarUtil.getString(this, R.string.loading));
		LinearLayout linear_ch = (LinearLayout) findViewById(R.id.linear_ch);
		LinearLayout linear_en = (LinearLayout) findViewById(R.id.linear_en);
		findViewById(R.id.btn_login).setOnClickListener(this);
		mEditAccount = (EditText) findViewById(R.id.edit_account);
		mEditPassword = (EditText) findViewById(R.id.edit_password);
		findViewById(R.id.tv_changepassword).setOnClickListener(this);
		if (MRadarUtil.isCH(getApplicationContext())) {
			linear_ch.setVisibility(View.VISIBLE);
			linear_en.setVisibility(View.GONE);
			init_ch();

		} else {
			linear_ch.setVisibility(View.GONE);
			linear_en.setVisibility(View.VISIBLE);
			init_en();
		}

	ShareSDK.initSDK(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// If MRadar.Login.UID is not empty when the screen comes back to the foreground, it closes
		// itself at once.
		if (!TextUtils.isEmpty(MRadar.Login.UID)) {
			finish();
		}
	}

	private void init_ch() {
		findViewById(R.id.btn_sina).setOnClickListener(this);
		findViewById(R.id.btn_qq).setOnClickListener(this);
		findViewById(R.id.btn_renren).setOnClickListener(this);
	}

	private void init_en() {
		findViewById(R.id.btn_facebook).setOnClickListener(this);
		findViewById(R.id.btn_twitter).setOnClickListener(this);
		findViewById(R.id.btn_whatsapp).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Platform plat = null;
		switch (v.getId()) {
		case R.id.btn_login:
			// Posting needs both fields non-empty, an account shorter than 40 characters (39
			// passes, 40 is refused) and an account that checkEmail accepts.
			if (TextUtils.isEmpty(mEditPassword.getText().toString())
					| TextUtils.isEmpty(mEditAccount.getText().toString())) {
				MRadarUtil.show(getApplicationContext(), R.string.register_error_passwd_null);
				return;
			}
			if(mEditAccount.getText().toString().length()>=40){
				MRadarUtil.show(getApplicationContext(), R.string.register_error_account_length);
				return;
			}
			if(MRadarUtil.checkEmail(mEditAccount.getText().toString())){
				localLogin(0);
			} else {
				MRadarUtil.show(getApplicationContext(), R.string.login_account_error);
			}
			break;
		case R.id.tv_changepassword:
			ActivityForget.toActivity(this);
			break;
		case R.id.btn_sina:
			plat = ShareSDK.getPlatform(getApplicationContext(), SinaWeibo.NAME);
			break;
		case R.id.btn_qq:
			plat = ShareSDK.getPlatform(getApplicationContext(), QZone.NAME);
			break;
		case R.id.btn_renren:
			plat = ShareSDK.getPlatform(getApplicationContext(), Wechat.NAME);
			break;
		case R.id.btn_facebook:
			plat = ShareSDK.getPlatform(getApplicationContext(), Facebook.NAME);
			break;
		case R.id.btn_twitter:
			plat = ShareSDK.getPlatform(getApplicationContext(), Twitter.NAME);
			break;
		case R.id.btn_whatsapp:
			// This button runs an OAuth flow through the Deezer helper and not a ShareSDK
			// platform. A returned User has its name, picture and id saved through AccountEditor
			// with source "deezer", and localLogin(1) follows in onComplete.
			Deezer deezer = new Deezer(this);
			deezer.setListener(new GetTask.ThreadListener() {
				
				@Override
				public void onThreadStart() {
					dialogShow();
				}
				
				@Override
				public void onFinish() {
					
				}
				
				@Override
				public void onError(String msg) {
					dismiss();  
				}
				
				@Override
				public void onComplete(Object object) {
					dismiss();
					if (object instanceof User) {
						User user = (User) object;
						Logger.e("gender",user.getGender());
						AccountEditor.save(user.getName(), user.getPictureUrl(), "deezer", user.getId()+"");
						mImageUrl = user.getPictureUrl();
					}
					localLogin(1);
				}
				
			});
			deezer.oauth();
			break;

		default:
			break;
		}
		// Only the platform buttons set plat. showUser(null) starts authorisation and the user
		// fetch, and the result comes back through this activity's onCancel, onComplete or
		// onError.
		if (plat != null) {
			dialogShow();
			plat.setPlatformActionListener(this);
			plat.showUser(null);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// With the dialog set to null, dismiss and dialogShow do nothing for callbacks that arrive
		// after destruction.
		mProgress = null;
	}
	
	private void dismiss(){
		if(mProgress!=null){
			mProgress.dismiss();
		}
	}
	
	private void dialogShow(){
		if(mProgress!=null){
			mProgress.show();
		}
	}
	
	@Override
	public void onCancel(Platform platform, int action) {
		Logger.e(TAG, "oncancel");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismiss();
				MRadarUtil.show(getApplicationContext(), R.string.login_cancel);
			}
		});
	}
	
	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
		dismiss();
        Logger.e(TAG, "onComplete:" +res.size());
        // Login info is saved before localLogin(1) is posted; that call reads UID, SORT, NAME and
        // GENDER from MRadar.Login.
        MRadarUtil.LoginUtil.saveLoginInfo(getApplicationContext(), platform.getDb());
        // For QZone the avatar comes from the result map key figureurl_qq_2; every other platform
        // uses the user icon in the platform's stored data.
        if(platform.getName().equals(QZone.NAME)){
        	mImageUrl = res.get("figureurl_qq_2").toString();
        } else {
        	mImageUrl = platform.getDb().getUserIcon();
        }
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				localLogin(1);
			}
		});
	}

	@Override
	public void onError(final Platform platform, int action, Throwable throwable) {
		throwable.printStackTrace();
		dismiss();
		Logger.e(TAG, "onError");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MRadarUtil.show(getApplicationContext(), R.string.login_fail);
				// Clears the platform's stored authorisation after the failure message is shown.
				platform.removeAccount();
			}
		});
	}
	
	/**
	 * Every request sends the device uuid. Type 0 adds the encoded email and password; type 1 adds
	 * the third-party id, its source and a JSON user_info with photo URL, nickname, an empty
	 * description and sex. Any other type leaves url empty.
	 */
	private void localLogin(int type){
		String url="";
		RequestParams params =new RequestParams();
		params.add("uuid", PhoneUtil.getUserid(getApplicationContext()));
		
		switch (type) {
		case 0:
			url ="https://music.service.example/apptest/v2.php/sns/login/local_login";
			params.add("email", MRadarUtil.encode(mEditAccount.getText().toString()));
			params.add("passwd", MRadarUtil.encode(mEditPassword.getText().toString()));
			break;
		case 1:
			url ="https://music.service.example/apptest/v2.php/sns/login/extra_login";
			params.add("ouid", MRadar.Login.UID);
			params.add("from", MRadar.Login.SORT);
			JSONObject object =new JSONObject();
			try {
				object.put("photourl", mImageUrl);
				object.put("nickname", MRadar.Login.NAME);
				object.put("idesc", "");
				object.put("sex", MRadar.Login.GENDER);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			params.add("user_info", object.toString());
			break;
		}
		MRadarRestClient.post(url, params, new TextHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				if(mProgress!=null){
					mProgress.setMessage(MRadarUtil.getString(getApplicationContext(),R.string.login_ing));
				}
				dialogShow();
			}
				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString,
						Throwable throwable) {
					dismiss();
						throwable.printStackTrace();
						// The failure path, like a rejected reply in onSuccess, clears the stored
						// login info and shows the login-failed message.
						MRadarUtil.LoginUtil.clearLoginInfo(getApplicationContext());
						MRadarUtil.show(getApplicationContext(), R.string.login_fail);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						String result) {
					dismiss();
					Logger.e("result", String.valueOf(statusCode));
					// When the reply is accepted, the DB observer starts, history sync is notified
					// with argument 0, favourites are pulled, result 100 is set and the screen
					// finishes.
					if(JSONLogin.getLoginJson(getApplicationContext(),result)){
						AppMRadar app = (AppMRadar) getApplication();
						app.initDbObserver();
						// 开启历史记录同步并同步一次
						HistorySynService.notifyHistorySynService(getApplicationContext(), 0);
						FavSynchronizator synchronizator = new FavSynchronizator(
								ActivityLogin.this);
						synchronizator.pull();
						setResult(100, new Intent());
						finish();
						
					} else {
						MRadarUtil.show(getApplicationContext(), R.string.login_fail);
						MRadarUtil.LoginUtil.clearLoginInfo(getApplicationContext());
					}
				}
			});
	}

	/**
	 * operate menu was clicked
	 */
	@Override
	protected void onOperateMenuClicked() {
		// The operate menu, labelled as register in onCreate, opens the registration screen.
		super.onOperateMenuClicked();
		Intent intent = new Intent(getApplicationContext(), ActivityRegister.class);
		startActivity(intent);
	}

	
}

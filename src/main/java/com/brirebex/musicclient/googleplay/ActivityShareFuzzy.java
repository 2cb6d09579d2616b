/*
 * Uploads a hummed recording and shares it to a chosen target, from a panel that slides up from
 * the bottom. Every button click calls shareHum with a type string and then starts the slide-down
 * animation, which finishes the activity when it ends. shareHum requires a login. It reads the PCM
 * audio saved for historyId, converts it to AMR and posts it with the track's md5, score and
 * duration. On a status-1 reply it stores the returned audio and share URLs and acts on the type:
 * WeChat, Moments or QQ through ShareSDK, a toast, or copying the link. A progress dialog covers
 * the upload.
 */
package com.brirebex.musicclient.googleplay;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.util.Pcm2Amr;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityShareFuzzy extends ActivityBase implements
		View.OnClickListener {

	private LinearLayout linear_view;
	private Animation anim_out;
	private DoresoMusicTrack track;
	/**
	 * Read first from the "playurl" and "shareurl" extras, which toActivity does not add. A
	 * successful upload overwrites them with the server's URLs.
	 */
	private String mPlayUrl;
	private String mShareUrl;
	private long historyId;
	
	/**
	 * These values are sent as the "share" parameter, and the same string picks the target once
	 * the reply arrives.
	 */
	private static final String TYPE_WEIXIN = "weixin";
	private static final String TYPE_WEIXIN_FRIENDS = "weixin_friends";
	private static final String TYPE_QQ = "qq";
	private static final String TYPE_LEIDA = "leida";
	private static final String TYPE_URL = "link";
	

	public static void toActivity(Context context,DoresoMusicTrack track, long historyId) {
		Intent intent = new Intent(context, ActivityShareFuzzy.class);
		intent.putExtra("toactivitymore", track);
		intent.putExtra("historyId",historyId);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sharefuzzy);
		initView();
	}

	private void initView() {
		track = getIntent().getParcelableExtra("toactivitymore");
		// 0 when the extra is missing. Pcm2Amr.getHumPath uses it to find the recording.
		historyId = getIntent().getLongExtra("historyId", 0);
		mPlayUrl = getIntent().getStringExtra("playurl");
		mShareUrl = getIntent().getStringExtra("shareurl");
		mProgressDialog = new ProgressDialog(this);
		findViewById(R.id.wechat).setOnClickListener(this);
		findViewById(R.id.wechat_friends).setOnClickListener(this);
		findViewById(R.id.qq_friends).setOnClickListener(this);
		findViewById(R.id.link).setOnClickListener(this);
		findViewById(R.id.single).setOnClickListener(this);
		linear_view = (LinearLayout) findViewById(R.id.linear_view);
		View linear = findViewById(R.id.linear);
		linear.setOnClickListener(this);
		linear.setFocusable(true);
		linear.setFocusableInTouchMode(true);
		// The backdrop fades in while the panel slides up. anim_out, which closes the activity, is
		// kept in a field for the back key and for clicks.
		Animation anim_fade_in = AnimationUtils.loadAnimation(
				getApplicationContext(), android.R.anim.fade_in);
		Animation anim_in = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.move_up_in);
		anim_out = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.move_down_out);
		anim_out.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				finish();
			}
		});
		linear_view.startAnimation(anim_in);
		linear.startAnimation(anim_fade_in);
	}

	private ProgressDialog mProgressDialog;

	private void shareHum(final String type) {
		// With no UID it opens the login screen and uploads nothing.
		if (TextUtils.isEmpty(MRadar.Login.UID)) {
			ActivityLogin.toActivity(this);
		} else {
			// Reads the whole recording into memory. The same PCM bytes set the duration below.
			byte[] pcm = MRadarUtil.getByteArray(Pcm2Amr.getHumPath(historyId));
			byte[] amr = Pcm2Amr.pcm2amr(pcm);
			InputStream inputStream = new ByteArrayInputStream(amr);
			RequestParams postParams = new RequestParams();
			try {
				postParams.put("data", inputStream);
				postParams.put("uid", MRadar.Login.UID);
				postParams.put("md5sum", track.getMd5());
				// The rating is scaled by 100 and truncated. For example, 0.873 gives 87.3, which
				// is sent as "87".
				postParams.put("score", ((int) (track.getRating() * 100.0)) + "");
				// Integer division truncates. For example, 163840 PCM bytes give 10, and 16383
				// bytes give 0.
				int duration = pcm.length / 16384;
				Logger.e(TAG, "duration:" + duration);
				postParams.put("duration", duration + "");
				postParams.put("share", type);
			} catch (Exception e) {
				e.printStackTrace();
			}
			postParams.put("uid", MRadar.Login.UID);
			mProgressDialog.setMessage(MRadarUtil.getString(this, R.string.fuzzy_loading));
			mProgressDialog.show();
			MRadarRestClient.post("https://api.service.example/v4/humming", postParams,
					new TextHttpResponseHandler() {

						public void onSuccess(int statusCode, Header[] headers,
								String responseString) {
							Logger.e(TAG, "onSuccess:" + responseString);
							try {
								JSONObject object = new JSONObject(responseString);
								// If "status" is missing it counts as 0, which takes the error
								// branch. That branch shows "msg", or "unknown" if "msg" is
								// missing.
								int status = object.optInt("status", 0);
								String msg = object.optString("msg", "unknown");
								if (status == 1) {
									MRadarUtil.show(ActivityShareFuzzy.this, R.string.fuzzy_load_complete);
									JSONObject data = object.optJSONObject("data");
									mPlayUrl = data.optString("audio_url", "");
									mShareUrl = data.optString("share_url", "");
									String text = getResources().getString(R.string.share_text_fuzzy);
									// String.replace swaps every "@" for the artist, every "#" for
									// the track name and every "$" for the score. For example, a
									// rating of 0.5 puts "50" in place of "$".
									text = text.replace("@", track.getArtist()).replace("#", track.getName()).replace("$", ((int)(track.getRating() * 100.0)) +"");
									if(type.equals(TYPE_WEIXIN)) {
										shareWechatSingle(text);
									} else if(type.equals(TYPE_WEIXIN_FRIENDS)) {
										shareWechatFriends(text);
									} else if(type.equals(TYPE_QQ)) {
										shareQQ(text);
									} else if(type.equals(TYPE_LEIDA)) {
										// For this type the upload is the whole share, so only a
										// success toast follows.
										MRadarUtil.show(getApplicationContext(), R.string.forward_share_success);
									} else if(type.equals(TYPE_URL)) {
										// Copies the share URL just returned, not one from the
										// intent.
										MRadarUtil.stringToCopy(ActivityShareFuzzy.this, mShareUrl, R.string.fuzzy_text_copy_login);
									}
								} else {
									MRadarUtil.show(ActivityShareFuzzy.this,MRadarUtil.getString(ActivityShareFuzzy.this,R.string.fuzzy_load_error)+ "\n" + msg);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								MRadarUtil.show(ActivityShareFuzzy.this, MRadarUtil.getString(ActivityShareFuzzy.this,R.string.fuzzy_load_error));
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable throwable) {
							Logger.e(TAG, "responseString:" + responseString);
							// The error toast adds the raw response body on a new line.
							MRadarUtil.show(ActivityShareFuzzy.this, MRadarUtil.getString(ActivityShareFuzzy.this,R.string.fuzzy_load_error) + "\n"+ responseString);
						}

						@Override
						public void onFinish() {
							super.onFinish();
							mProgressDialog.dismiss();
						}

					});
		}
	}
	/**
	 * Sends a music-type share with the big album image, the artist as extra info and both URLs
	 * from the reply. No action listener is set for this share.
	 */
	private void shareWechatSingle(String text) {
		Wechat.ShareParams ps = new Wechat.ShareParams();
		ps.title = track.getName();
		ps.text = text;
		ps.imageData = getBitmap("http://music.service.example/apptest/v2.php/image/get_album?size=big&md5=" + track.getMd5());
		ps.extInfo = track.getArtist();
		ps.shareType = Platform.SHARE_MUSIC;
		ps.musicUrl = mPlayUrl;
		ps.url = mShareUrl;
		Platform wechats = ShareSDK.getPlatform(mContext,Wechat.NAME);
		wechats.share(ps);
	}
	private void shareWechatFriends(String text) {
		WechatMoments.ShareParams ps = new WechatMoments.ShareParams();
		ps.title = track.getName();
		ps.text = text;
		ps.imageData = getBitmap("http://music.service.example/apptest/v2.php/image/get_album?size=big&md5=" + track.getMd5());
		ps.extInfo = track.getArtist();
		ps.shareType = Platform.SHARE_MUSIC;
		ps.musicUrl = mPlayUrl;
		ps.url = mShareUrl;
		Platform wechats = ShareSDK.getPlatform(mContext,WechatMoments.NAME);
		wechats.share(ps);
	}

	/**
	 * Looks up the cached image for the URL. If it is not cached, falls back to the app icon
	 * drawable, so the share always has a picture.
	 */
	private Bitmap getBitmap(String url) {
		Bitmap bitmap = AppMRadar.getInstance().getFinalBitmap().getBitmapFromCache(url);
		if(bitmap == null) {
			bitmap = ((BitmapDrawable)AppMRadar.getInstance().getDrawableFromCache(R.drawable.icon)).getBitmap();
		}
		return bitmap;
	}

	/**
	 * QQ takes an image file path rather than a bitmap, so the picture is first saved through
	 * savaBmp under "share_qq".
	 */
	private void shareQQ(String text) {
		QQ.ShareParams ps = new QQ.ShareParams();
		ps.title = track.getName();
		ps.titleUrl = mShareUrl;
		ps.text = text;
		Bitmap b = getBitmap("http://music.service.example/apptest/v2.php/image/get_album?size=big&md5=" + track.getMd5());
		String path = MRadarUtil.savaBmp("share_qq", b);
		ps.imagePath = path;
		Logger.e(TAG, path);
		ps.musicUrl = mPlayUrl;
		Platform qShare = ShareSDK.getPlatform(QQ.NAME);
		// Every callback is empty, so the outcome of the QQ share is never reported.
		qShare.setPlatformActionListener(new PlatformActionListener() {
			
			@Override
			public void onError(Platform platform, int action, Throwable throwable) {
				
			}
			
			@Override
			public void onComplete(Platform platform, int action,
					HashMap<String, Object> result) {
				
			}
			
			@Override
			public void onCancel(Platform platform, int action) {
				
			}
		});
		qShare.share(ps);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The panel finishes while its upload runs: the dialog goes with it.
		mProgressDialog.dismiss();
	}

	/**
	 * Back plays the slide-down animation instead of the default back handling. The activity
	 * closes when that animation ends.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rc = false;
		if ((event.getAction() == KeyEvent.ACTION_DOWN)
				&& (keyCode == KeyEvent.KEYCODE_BACK)) {
			linear_view.startAnimation(anim_out);
		} else {
			rc = super.onKeyDown(keyCode, event);
		}
		return rc;
	}

	/**
	 * The "linear" backdrop has no case here, so tapping it only closes the panel. For the
	 * buttons, the close animation starts as soon as shareHum returns, while its request may still
	 * be running.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.single:
			shareHum(TYPE_LEIDA);
			break;
		case R.id.wechat:
			shareHum(TYPE_WEIXIN);
			break;
		case R.id.wechat_friends:
			shareHum(TYPE_WEIXIN_FRIENDS);
			break;
		case R.id.qq_friends:
			shareHum(TYPE_QQ);
			break;
		case R.id.link:
			shareHum(TYPE_URL);
			break;
		}
		linear_view.startAnimation(anim_out);
	}

}

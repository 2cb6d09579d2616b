/*
 * Share panel for Chinese builds. Six buttons all call share(), which uses the clicked view id to
 * pick WeChat chat, WeChat timeline, QQ, QZone, Sina Weibo or the host's plaza. WeChat and the two
 * QQ targets go through helper objects that are handed mHandler. Weibo goes straight through
 * ShareSDK with this fragment as its listener, and each listener callback posts a load-end message
 * and then the outcome to mHandler. setHandler must be called before any click, because mHandler
 * is used without a null check, and the host activity must be an ActivityShare.
 */
package com.brirebex.musicclient.googleplay;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.umeng.analytics.MobclickAgent;
import com.brirebex.musicclient.util.QQShare;
import com.brirebex.musicclient.util.WeChatShare;

import java.util.HashMap;

public class FragmentShare_CH extends FragmentBase implements View.OnClickListener, PlatformActionListener {

	/**
	 * Host-supplied handler that receives the FLAG_LOAD_* and FLAG_SHARE_* messages; it stays null
	 * until setHandler is called.
	 */
	private Handler mHandler;

	public void setHandler(Handler handler) {
		this.mHandler = handler;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.fragment_share_ch, null);
		init(mainView);
		return mainView;
	}

	private void init(View content) {
		final Button plaza = (Button) content.findViewById(R.id.plaza);
		plaza.setOnClickListener(this);
		final Button wechat = (Button) content.findViewById(R.id.wechat);
		wechat.setOnClickListener(this);
		final Button wechatFriends = (Button) content
				.findViewById(R.id.wechat_friends);
		wechatFriends.setOnClickListener(this);
		final Button qQFriends = (Button) content.findViewById(R.id.qq_friends);
		qQFriends.setOnClickListener(this);
		final Button qZone = (Button) content.findViewById(R.id.qzone);
		qZone.setOnClickListener(this);
		final Button weibo = (Button) content.findViewById(R.id.weibo);
		weibo.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		share(v.getId());
	}

	/**
	 * The cast throws ClassCastException if the fragment is attached to any activity other than
	 * ActivityShare.
	 */
	private ActivityShare getShareActivity() {
		return (ActivityShare) this.mActivity;
	}

	/**
	 * Public, so the host can start a share by passing a button id directly, for example
	 * R.id.wechat_friends to post to the WeChat timeline; unknown ids do nothing.
	 */
	public void share(int shareType) {
		switch (shareType) {
		case R.id.wechat:
			// 0: chat session, 1: timeline
			shareWeChat(0);
			break;
		case R.id.wechat_friends:
			shareWeChat(1);
			break;
		case R.id.qq_friends:
			shareQQ();
			break;
		case R.id.plaza:
			getShareActivity().shareToPlaza();
			break;
		case R.id.qzone:
			shareQZone(getShareActivity().getImagePath());
			break;
		case R.id.weibo:
			shareWeiBo(getShareActivity().getImagePath());
			break;
		default:
			break;
		}
	}

	/**
	 * Load-end is posted before the result so the host can close its progress state first; both
	 * messages are queued in order on the same handler.
	 */
	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> result) {
		mHandler.obtainMessage(ActivityShare.FLAG_LOAD_END).sendToTarget();
		mHandler.obtainMessage(ActivityShare.FLAG_SHARE_SUC).sendToTarget();

	}

	@Override
	public void onError(Platform platform, int action, Throwable throwable) {
		mHandler.obtainMessage(ActivityShare.FLAG_LOAD_END).sendToTarget();
		mHandler.obtainMessage(ActivityShare.FLAG_SHARE_FAIL).sendToTarget();
	}

	@Override
	public void onCancel(Platform platform, int action) {
		mHandler.obtainMessage(ActivityShare.FLAG_LOAD_END).sendToTarget();
		mHandler.obtainMessage(ActivityShare.FLAG_SHARE_CANCLE).sendToTarget();
	}

	private void shareWeChat(int type) {
		final WeChatShare wechat = new WeChatShare(mActivity, mHandler);
		wechat.shareWeChat(getShareActivity().mTrack, type);
	}

	/**
	 * Posts load-start before sharing so that the load-end sent from one of the callbacks below
	 * closes it. The text is the artist, four spaces, then the share page address with the track
	 * md5 appended, so artist "A" and md5 "m" give "A    ...md5=m".
	 */
	private void shareWeiBo(String path) {
		mHandler.obtainMessage(ActivityShare.FLAG_LOAD_START).sendToTarget();
		final Platform sina = ShareSDK.getPlatform(mActivity
				.getApplicationContext(), SinaWeibo.NAME);
		final SinaWeibo.ShareParams sina_sp = new SinaWeibo.ShareParams();
		sina_sp.text = getShareActivity().mTrack.getArtist() + "    "
				+ "http://music.site.example/apptest/v2.php/wap/third?md5="
				+ getShareActivity().mTrack.getMd5();
		sina_sp.imagePath = path;
		// The listener must be attached before share() so that the completion, error or cancel
		// callback reaches this fragment.
		sina.setPlatformActionListener(this);
		sina.share(sina_sp);
		// The analytics event is logged once share() has been issued, whatever the outcome turns
		// out to be.
		MobclickAgent.onEvent(mActivity, "share_sina");

	}

	/**
	 * QQShare receives the same handler; this fragment's listener callbacks are not attached on
	 * this path.
	 */
	private void shareQQ() {
		final QQShare qqShare = new QQShare(mActivity, mHandler);
		qqShare.shareQQ(getShareActivity().mTrack);
	}

	private void shareQZone(String imagePath) {
		final QQShare qqShare = new QQShare(mActivity, mHandler);
		qqShare.shareQZone(getShareActivity().mTrack, imagePath);
	}
}

/*
 * Share panel for English builds. Four buttons call share(), which either asks the host for a
 * plaza share or posts to Facebook, Instagram or Twitter through ShareSDK. Each social case posts
 * load-start, attaches this fragment as the listener, builds parameters from the host's image path
 * and the current track, shares, and logs an analytics event. The callbacks post load-end followed
 * by success, failure or cancel, so mHandler must be set through setHandler beforehand and the
 * host must be an ActivityShare.
 */
package com.brirebex.musicclient.googleplay;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.instagram.Instagram;
import cn.sharesdk.twitter.Twitter;

import com.umeng.analytics.MobclickAgent;
import com.brirebex.musicclient.record.DoresoMusicTrack;

import java.util.HashMap;

public class FragmentShare_EN extends FragmentBase implements View.OnClickListener, PlatformActionListener {

	/**
	 * Must be set through setHandler before any button is clicked, since every share path and
	 * callback posts to it.
	 */
	private Handler mHandler;

	public void setHandler(Handler handler) {
		this.mHandler = handler;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.fragment_share_en, null);
		init(mainView);
		return mainView;
	}

	private void init(View content) {
		final Button plaza = (Button) content.findViewById(R.id.plaza);
		plaza.setOnClickListener(this);
		final Button facebook = (Button) content.findViewById(R.id.facebook);
		facebook.setOnClickListener(this);
		final Button instagram = (Button) content.findViewById(R.id.instagram);
		instagram.setOnClickListener(this);
		final Button twitter = (Button) content.findViewById(R.id.twitter);
		twitter.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		share(v.getId());
	}

	private ActivityShare getShareActivity() {
		return (ActivityShare) this.mActivity;
	}

	private void share(int shareType) {
		// The track is read once for all cases; the plaza case never uses it, but a null track
		// would throw in any of the social cases.
		final DoresoMusicTrack track = getShareActivity().mTrack;
		switch (shareType) {
		case R.id.plaza:
			getShareActivity().shareToPlaza();
			break;
		// Each case sits in its own block so that its locals stay scoped to that platform.
		case R.id.facebook: {
			final Platform plat = ShareSDK.getPlatform(mActivity, Facebook.NAME);
			mHandler.obtainMessage(ActivityShare.FLAG_LOAD_START).sendToTarget();
			plat.setPlatformActionListener(this);
			Platform.ShareParams sp = new Platform.ShareParams();
			sp.setImagePath(getShareActivity().getImagePath());
			// Facebook gets the name and artist on two lines, for example "Song\nArtist";
			// Instagram and Twitter add a third line with the app title.
			sp.text = track.getName() + "\n" + track.getArtist();
			plat.share(sp);
			MobclickAgent.onEvent(mActivity, "share_facebook");
		}
			break;
		case R.id.instagram: {
			final Platform instagram = ShareSDK.getPlatform(mActivity, Instagram.NAME);
			mHandler.obtainMessage(ActivityShare.FLAG_LOAD_START).sendToTarget();
			instagram.setPlatformActionListener(this);
			final Platform.ShareParams instagramSP = new Platform.ShareParams();
			instagramSP.imagePath = getShareActivity().getImagePath();
			instagramSP.text = track.getName() + "\n" + track.getArtist() + "\n"
					+ "Music Radar";
			instagram.share(instagramSP);
			MobclickAgent.onEvent(mActivity, "share_instagram");
		}
			break;
		case R.id.twitter: {
			final Platform twitterPlat = ShareSDK.getPlatform(mActivity, Twitter.NAME);
			mHandler.obtainMessage(ActivityShare.FLAG_LOAD_START).sendToTarget();
			twitterPlat.setPlatformActionListener(this);
			final Platform.ShareParams twitterSP = new Platform.ShareParams();
			twitterSP.setImagePath(getShareActivity().getImagePath());
			twitterSP.text = track.getName() + "\n" + track.getArtist() + "\n"
					+ "Music Radar";
			twitterPlat.share(twitterSP);
			MobclickAgent.onEvent(mActivity, "share_twitter");
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Same reporting order as the other share fragment: load-end first, then the outcome.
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
}

package com.brirebex.musicclient.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.brirebex.musicclient.googleplay.AppMRadar;
import com.brirebex.musicclient.googleplay.R;
import com.brirebex.musicclient.record.DoresoMusicTrack;

import java.util.HashMap;

import org.apache.http.Header;

/**
 * Shares a track to QQ (a music message) or QZone (a link with the album art). The handler gets
 * ActivityShare's codes: 0 when the share starts, then 1 and one of 2 (done), 3 (failed) or 4
 * (cancelled).
 */
public class QQShare implements PlatformActionListener {

	private Handler mHandler;
	private Context mContext;

	public QQShare(Context context, Handler handler) {
		this.mContext = context;
		this.mHandler = handler;
	}

	/**
	 * Gets the track's music URL from the server (as WeChatShare does), then shares title, artist,
	 * the track page, the album art and the music URL to QQ. A failed request shares nothing.
	 */
	public void shareQQ(final DoresoMusicTrack track) {
		RequestParams params = new RequestParams();
		params.add("md5", track.getMd5());
		MRadarRestClient.get("http://music.example/shareData/get_share_url.php", params, new TextHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				mHandler.obtainMessage(0).sendToTarget();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				QQ.ShareParams sp = new QQ.ShareParams();
				sp.title = track.getName();
				sp.titleUrl = getTrackUrl(track);
				sp.text = track.getArtist();
				sp.imagePath = MRadarUtil.savaBmp("share_qq",
						getBitmap("http://music.example/apptest/v2.php/image/get_album?size=big&md5=" + track.getMd5()));
				sp.musicUrl = responseString;
				share(QQ.NAME, sp);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				mHandler.obtainMessage(1).sendToTarget();
				mHandler.obtainMessage(3).sendToTarget();
			}
		});
	}

	/** Shares title, artist, the track page and the image at imagePath to QZone. */
	public void shareQZone(DoresoMusicTrack track, String imagePath) {
		mHandler.obtainMessage(0).sendToTarget();
		QZone.ShareParams sp = new QZone.ShareParams();
		sp.title = track.getName();
		sp.titleUrl = getTrackUrl(track);
		sp.text = track.getArtist();
		sp.imagePath = imagePath;
		share(QZone.NAME, sp);
	}

	private void share(String name, Platform.ShareParams sp) {
		Platform platform = ShareSDK.getPlatform(mContext, name);
		platform.setPlatformActionListener(this);
		platform.share(sp);
	}

	private String getTrackUrl(DoresoMusicTrack track) {
		return "http://music.example/apptest/v2.php/wap/third?md5=" + track.getMd5();
	}

	/** The cached album art, or the app icon when none is cached. */
	private Bitmap getBitmap(String url) {
		Bitmap bitmap = AppMRadar.getInstance().getFinalBitmap().getBitmapFromCache(url);
		if (bitmap == null) {
			bitmap = ((BitmapDrawable) AppMRadar.getInstance().getDrawableFromCache(R.drawable.icon)).getBitmap();
		}
		return bitmap;
	}

	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
		mHandler.obtainMessage(1).sendToTarget();
		mHandler.obtainMessage(2).sendToTarget();
	}

	@Override
	public void onError(Platform platform, int action, Throwable throwable) {
		mHandler.obtainMessage(1).sendToTarget();
		mHandler.obtainMessage(3).sendToTarget();
	}

	@Override
	public void onCancel(Platform platform, int action) {
		mHandler.obtainMessage(1).sendToTarget();
		mHandler.obtainMessage(4).sendToTarget();
	}
}

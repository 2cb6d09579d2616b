/*
 * Shares a track to WeChat as a music message, either to a single chat or to Moments. The public
 * shareWeChat first asks the server for the track's music URL by its md5. On success, the response
 * body is passed on as that URL to the private overload, which picks the single-chat or Moments
 * builder by type. Both builders fill the same fields, attach cached album art or the app icon,
 * and register a listener that reports the platform's result to the handler.
 */
package com.brirebex.musicclient.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.brirebex.musicclient.googleplay.AppMRadar;
import com.brirebex.musicclient.googleplay.R;
import com.brirebex.musicclient.record.DoresoMusicTrack;

import java.util.HashMap;

import org.apache.http.Header;

/**
 * Shares a track to WeChat after fetching a music URL from the server. The handler gets 0 on start
 * and 1 then 2 when the URL request ends, or 1 then 3 when it fails and nothing is shared. After
 * sharing it gets 2 on completion, or 3 on error or cancel.
 */
public class WeChatShare {

	private Handler mHandler;
	private Context mContext;
	/**
	 * TYPE_FRIEND shares to a single chat and TYPE_FRIENDS to Moments; any other value shares
	 * nothing, though the handler still gets 1 and 2.
	 */
	public static final int TYPE_FRIEND = 0;
	public static final int TYPE_FRIENDS = 1;
	
	public WeChatShare(Context mContext,Handler handler){
		this.mContext=mContext;
		this.mHandler=handler;
	}
	
	public void shareWeChat(final DoresoMusicTrack track,final int type){

		RequestParams params=new RequestParams();
		params.add("md5", track.getMd5());
		MRadarRestClient.get("http://music.example/shareData/get_share_url.php", params,new TextHttpResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// Without a music URL nothing is shared; the share ends as failed.
				mHandler.obtainMessage(1).sendToTarget();
				mHandler.obtainMessage(3).sendToTarget();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				// The response body is used unchanged as the music URL, and the share starts
				// before 1 and 2 are posted, so on this path the handler can get 2 and then a
				// further 2 or 3 from the platform listener.
				shareWeChat(track,responseString,type);
				mHandler.obtainMessage(1).sendToTarget();
				mHandler.obtainMessage(2).sendToTarget();
			}
			@Override
			public void onStart() {
				super.onStart();
				mHandler.obtainMessage(0).sendToTarget();
			}
		});
	}
	
	/**
	 * Looks only in caches and never downloads. The album image is used only if it was loaded
	 * before under the same URL; otherwise the app icon is sent, and it must be a BitmapDrawable.
	 */
	private Bitmap getBitmap(String url){
		Bitmap bitmap=AppMRadar.getInstance().getFinalBitmap().getBitmapFromCache(url);
		if(bitmap==null){
			bitmap=((BitmapDrawable)AppMRadar.getInstance().getDrawableFromCache(R.drawable.icon)).getBitmap();
		}
		return bitmap;
	}

	private void shareWechatFriends(DoresoMusicTrack track,String url){
		WechatMoments.ShareParams sp=new WechatMoments.ShareParams();
		sp.title=track.getName();
		sp.text=track.getArtist();
		sp.imageData=getBitmap("http://music.example/apptest/v2.php/image/get_album?size=big&md5="+track.getMd5());
		sp.extInfo=track.getArtist();
		sp.shareType=Platform.SHARE_MUSIC;
		sp.musicUrl=url;
		sp.url="http://music.example/apptest/v2.php/wap/third?md5="+track.getMd5();
		Platform wechats=ShareSDK.getPlatform(mContext, WechatMoments.NAME);
		wechats.setPlatformActionListener(new PlatformActionListener() {
			
			@Override
			public void onError(Platform platform, int action, Throwable throwable) {
				mHandler.obtainMessage(3).sendToTarget();
			}
			
			@Override
			public void onComplete(Platform platform, int action,
					HashMap<String, Object> res) {
				mHandler.obtainMessage(2).sendToTarget();
			}
			
			@Override
			public void onCancel(Platform platform, int action) {
				mHandler.obtainMessage(3).sendToTarget();
			}
		});
		wechats.share(sp);
	}
	
	/**
	 * Dispatches by type; the default branch starts no share, so no platform result reaches the
	 * handler.
	 */
	private void shareWeChat(DoresoMusicTrack track,String url,int type){
		switch (type) {
			case TYPE_FRIEND:
				shareWechatSingle(track, url);
				break;
			case TYPE_FRIENDS:
				shareWechatFriends(track, url);
				break;
			default:
				break;
		}
	}
	/**
	 * Fills the same fields as shareWechatFriends but sends through the single-chat platform; only
	 * the ShareParams class and platform name differ.
	 */
	private void shareWechatSingle(DoresoMusicTrack track,String url){
		Wechat.ShareParams sp=new Wechat.ShareParams();
		sp.title=track.getName();
		sp.text=track.getArtist();
		sp.imageData=getBitmap("http://music.example/apptest/v2.php/image/get_album?size=big&md5="+track.getMd5());
		sp.extInfo=track.getArtist();
		sp.shareType=Platform.SHARE_MUSIC;
		sp.musicUrl=url;
		sp.url="http://music.example/apptest/v2.php/wap/third?md5="+track.getMd5();
		Platform wechats=ShareSDK.getPlatform(mContext, Wechat.NAME);
		wechats.setPlatformActionListener(new PlatformActionListener() {
			
			@Override
			public void onError(Platform platform, int action, Throwable throwable) {
				mHandler.obtainMessage(3).sendToTarget();
			}
			
			@Override
			public void onComplete(Platform platform, int action,
					HashMap<String, Object> res) {
				mHandler.obtainMessage(2).sendToTarget();
			}
			
			@Override
			public void onCancel(Platform platform, int action) {
				mHandler.obtainMessage(3).sendToTarget();
			}
		});
		wechats.share(sp);
	}
}

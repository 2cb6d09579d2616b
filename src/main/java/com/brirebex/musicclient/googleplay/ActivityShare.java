/*
 * Shows a sharing panel for a track as a dialog-style activity that slides up over the screen. The
 * static toActivity methods pack the track, ids and text into the intent, and onCreate reads them
 * back. onCreate then adds a Chinese or English share fragment and passes it mHandler through
 * setHandler. Messages posted to mHandler with a FLAG_ code show or hide a progress dialog, or run
 * a result hook and then finish. shareToPlaza starts ActivityFoward, and onActivityResult passes
 * that screen's result back to this activity's caller.
 */
package com.brirebex.musicclient.googleplay;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.util.NetUtil;

/**
* 分享
*/
public class ActivityShare extends FragmentActivity {
	public DoresoMusicTrack mTrack;
	public String mContent;
	public String mFFID;
	public String mPFID;
	/**
	 * -1 means the intent had no "position" or "type" extra. Neither toActivity method adds these
	 * extras, so both fields stay -1 when the activity is started that way.
	 */
	public int mPosition = -1;
	public int mType = -1;
	/**
	 * Codes mHandler reads from Message.what. The first two show and hide the progress dialog; the
	 * last three call their hook and then finish.
	 */
	static public final int FLAG_LOAD_START      = 0;
	static public final int FLAG_LOAD_END        = 1;
	static public final int FLAG_SHARE_SUC       = 2;
	static public final int FLAG_SHARE_FAIL      = 3;
	static public final int FLAG_SHARE_CANCLE    = 4;
    /**
     * An ffid of "0" is replaced by pfid. For example, ffid "0" with pfid "57" sends "57" under
     * toshareffid. A null track starts nothing.
     */
    public static void toActivity(Context context, DoresoMusicTrack track, String content, String ffid, String pfid) {
    	if(track != null) {
    		String s_ffid = ffid.equals("0") ? pfid : ffid;
    		Intent intent = new Intent(context, ActivityShare.class);
    		intent.putExtra("toshare", track);
    		intent.putExtra("toshareffid", s_ffid);
    		intent.putExtra("tosharepfid", pfid);
    		intent.putExtra("tosharepcontent", content);
    		context.startActivity(intent);
    	}
    }
    /**
     * Same as the five-argument form, but with "" as the content.
     */
    public static void toActivity(Context context, DoresoMusicTrack track, String ffid, String pfid) {
    	if(track != null) {
    		String s_ffid = ffid.equals("0") ? pfid : ffid;
    		Intent intent = new Intent(context, ActivityShare.class);
    		intent.putExtra("toshare", track);
    		intent.putExtra("toshareffid", s_ffid);
    		intent.putExtra("tosharepfid", pfid);
    		intent.putExtra("tosharepcontent", "");
    		context.startActivity(intent);
    	}
    }
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mFFID = getIntent().getStringExtra("toshareffid");
		mPFID = getIntent().getStringExtra("tosharepfid");
		mTrack = getIntent().getParcelableExtra("toshare");
		mPosition = getIntent().getIntExtra("position", -1);
		mType = getIntent().getIntExtra("type", -1);
		mContent = getIntent().getStringExtra("tosharepcontent");
		setContentView(R.layout.activity_share);
		View root = findViewById(R.id.root);
		// A tap on the root area finishes at once and skips the slide-down animation.
		root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		FragmentManager fm = this.getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		// MRadarUtil.isCH chooses the fragment. Both variants go into the same share_content
		// container and get the same handler.
		if(MRadarUtil.isCH(getApplicationContext())) {
			FragmentShare_CH fragment = new FragmentShare_CH();
			fragment.setHandler(mHandler);
			fragmentTransaction.add(R.id.share_content, fragment);
		} else {
			FragmentShare_EN fragment = new FragmentShare_EN();
			fragment.setHandler(mHandler);
			fragmentTransaction.add(R.id.share_content, fragment);
		}
		fragmentTransaction.commit();
		// onKeyDown uses mContentView and mAnimOut, so a back press before this point would find
		// them null.
		mContentView = findViewById(R.id.share_content);
		Animation anim_in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_up_in);
		anim_in.setDuration(200);
		mContentView.startAnimation(anim_in);
		mAnimOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_down_out);
		mAnimOut.setDuration(200);
		// Fill-after keeps the panel at its final, off-screen position until finish runs from
		// onAnimationEnd, so it does not jump back first.
		mAnimOut.setFillAfter(true);
		mAnimOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				finish();
			}
		});
			// This check runs after all setup. Without a network it shows a toast and closes.
			if(!NetUtil.isNetworkEnable(getApplicationContext())) {
				MRadarUtil.show(getApplicationContext(), R.string.connect_error);
				finish();
			}
	}
	private View mContentView;
	private Animation mAnimOut;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rc = false;
        if ((event.getAction() == KeyEvent.ACTION_DOWN)
                && (keyCode == KeyEvent.KEYCODE_BACK)) {
        	mContentView.startAnimation(mAnimOut);
        } else {
        	rc = super.onKeyDown(keyCode, event);
        }
        return rc;
	}
	/**
	 * Created while the activity is being built, so it uses that thread's Looper and its messages
	 * run there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case FLAG_LOAD_START:
				showProgress();
				break;
			case FLAG_LOAD_END:
				dismissProgress();
				break;
			case FLAG_SHARE_SUC:
				onShareSucc();
				finish();
				break;
			case FLAG_SHARE_FAIL:
				onShareFail();
				finish();
				break;
			case FLAG_SHARE_CANCLE:
				onShareCancel();
				finish();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Set once shareToPlaza has launched. onActivityResult relays a result only when this is true.
	 */
	private boolean mIsSharePlaza = false;
	/**
	 * Forwards the same track and ids to ActivityFoward with empty content, using request code
	 * 1000. Launched for no list item (mType -1), this activity finishes once the launch is made;
	 * otherwise it stays to pass the plaza's result on in onActivityResult.
	 */
	public void shareToPlaza() {
		Intent intent = new Intent(this, ActivityFoward.class);
		intent.putExtra("toshare", mTrack);
		intent.putExtra("toshareffid", mFFID);
		intent.putExtra("tosharepfid", mPFID);
		intent.putExtra("tosharepcontent", "");
		intent.putExtra("position", mPosition);
		intent.putExtra("type", mType);
		startActivityForResult(intent, 1000);
		mIsSharePlaza = true;
		if(mType == -1) {
			this.finish();
		}
	}
	
	 /**
	  * Uses the cached mid-size album image for the track's md5, or the default album drawable if
	  * it is not cached. Saves it through savaBmp under "share" and returns what savaBmp returns.
	  */
	 public String getImagePath() {
		  Bitmap bitmap = AppMRadar.getInstance().getFinalBitmap().getBitmapFromCache("http://music.service.example/apptest/v2.php/image/get_album?size=mid&md5=" + mTrack.getMd5());
		  if(bitmap == null) {
			  bitmap = ((BitmapDrawable)AppMRadar.getInstance().getDrawableFromCache(R.drawable.history_item_img_ablum)).getBitmap();
		  }
		  return MRadarUtil.savaBmp("share", bitmap);
		 }
	 
	 /**
	  * Created on first use, then reused for every later FLAG_LOAD_START.
	  */
	 private ProgressDialog mProgress;
	 private void showProgress() {
		 if(mProgress == null) {
			 mProgress = new ProgressDialog(this);
			 mProgress.setMessage(MRadarUtil.getString(this, R.string.loading_feedback));
			 mProgress.setCancelable(true);
		 }
		 mProgress.show();
	 }
	 private void dismissProgress() {
		 if(mProgress != null)
			 mProgress.dismiss();
	 }
	 
	 /**
	  * Sets a result only when a position was supplied. The result code is mType and the data
	  * carries the position; the handler then finishes.
	  */
	 public void onShareSucc() {
		 if(mPosition != -1) {
			 Intent i = new Intent();
			 i.putExtra("position", mPosition);
			 setResult(mType,i);
		 }
	 }
	 public void onShareFail() {}
	 public void onShareCancel() {}
	 @Override
	 public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(data != null && requestCode == 1000) {
			int position = data.getIntExtra("position", -1);
			if(position == -1) {
				return;
			}
			switch (resultCode) {
			case 1001:
			case 1002:
				if(position != -1 && mIsSharePlaza) {
					Intent i = new Intent();
					i.putExtra("position", position);
					setResult(mType,i);
					finish();
				}
				break;
			default:
				break;
			}
		}
	}
}

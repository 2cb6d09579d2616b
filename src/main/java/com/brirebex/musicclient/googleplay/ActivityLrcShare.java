/*
 * Shows a track's lyrics in a share mode of the scrolling lyric view and passes the lyric text the
 * view returns on to the forwarding screen. toActivity packs the file path, scroll offset, line
 * index and track into intent extras, and bindData reads them back and loads the lyrics. Once the
 * window has focus, the view is refreshed and scrolled to the saved offset. The share button hands
 * off the content and closes this screen.
 */
package com.brirebex.musicclient.googleplay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.brirebex.musicclient.lyric.ScrollLrcView;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadarUtil;

public class ActivityLrcShare extends ActivityBase implements View.OnClickListener{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lrcshare);
		bindData();
	}
	
	private ScrollLrcView mScrollLrcView;
	/**
	 * Vertical offset from the "currentTime" extra, applied each time the window gains focus.
	 */
	private int mY;
	private DoresoMusicTrack mTrack;
	private void bindData(){
		mScrollLrcView = (ScrollLrcView)findViewById(R.id.lyrics_view);
		
		findViewById(R.id.btn_back).setOnClickListener(mBaseClickListener);
		
		findViewById(R.id.btn_share).setOnClickListener(this);
		
		// The path is the song screen's lyric file, used as given. The "currentTime" extra is used
		// only as the vertical scroll offset for the lyrics view.
		String filePath = getIntent().getStringExtra("file");
		mY = getIntent().getIntExtra("currentTime", 0);
		int currentLrcIndex = getIntent().getIntExtra("index", 0);
		// Held only to be passed unchanged to the forwarding screen when sharing.
		mTrack = getIntent().getParcelableExtra("track");
		
		
		// The share type, the current line index and the file are all given to the view before the
		// lyrics are loaded and laid out.
		mScrollLrcView.setType(ScrollLrcView.SHARELRC);
		mScrollLrcView.setIndex(currentLrcIndex);
		mScrollLrcView.loadLyrics(filePath);
		mScrollLrcView.setupLyrics(filePath);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs on every focus gain, so returning to this screen scrolls the view back to mY again.
		if(hasFocus){
			mScrollLrcView.update();
			mScrollLrcView.mSmoothScrollTo(0, mY, 0);
		}
	}
	
	public static void toActivity(Context context, DoresoMusicTrack trackItem,String filepath,int currentTime,int index){
		// Returns silently on a null track, because the log line below reads its name and sharing
		// needs it.
		if(trackItem == null)
			return;
		Logger.e("ActivityLrcShare","title:"+trackItem.getName()+"/file:"+filepath+"/y:"+currentTime+"/index:"+index);
		Intent intent = new Intent(context, ActivityLrcShare.class);
		intent.putExtra("file", filepath);
		intent.putExtra("currentTime", currentTime);
		intent.putExtra("index", index);
		intent.putExtra("track", trackItem);
		// NEW_TASK lets a context that is not an Activity start this screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_share:
			String content = mScrollLrcView.getLrcContent();
			// Null or empty text shows a toast and keeps the screen open for another try.
			if(TextUtils.isEmpty(content)){
				MRadarUtil.show(getApplicationContext(), R.string.sharelrc_empty);
			}else{	
				ActivityFoward.toActivity(this,mTrack, content, "0", "0");
				finish();
			}
			break;
			
		}
	}

	
	
}

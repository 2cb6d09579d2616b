/*
 * Runs a loop that, about every 30 ms while not paused, adds speed to a rotation angle passed to
 * rosview and posts a message to scroll a horizontal view by one pixel. The Handler runs on the
 * creating thread's Looper, so scrolling and tile adding happen there, while setRote is called
 * from this loop thread. stop(true) ends the loop. While paused, the loop only polls every 200 ms.
 */
package com.brirebex.musicclient.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brirebex.musicclient.googleplay.R;
import com.brirebex.musicclient.widget.MainHoriScrollView;
import com.brirebex.musicclient.widget.ROSView;

public class RoteThread extends Thread {

	private ROSView rosview;
	private float rote;
	private volatile boolean stop;
	private volatile boolean pause;
	private int speed = 1;
	private int selection;
	private boolean isRecord;
	private Context context;
	private MainHoriScrollView scroll;
	/**
	 * Count of map tiles so far. The next tile is added when scrollX reaches 740*num, first at 740
	 * and then at 1480.
	 */
	private int num = 1;
	public RoteThread(Context context,ROSView rosview,MainHoriScrollView scroll){
		this.context = context;
		this.rosview  = rosview;
		this.scroll = scroll;
		num = 1;
	}
	
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			if(!pause){
				int x = scroll.getScrollX();
				// append another map tile once the scroll reaches the end of the current ones
				if(x>= 740*num){
					
					ImageView img = new ImageView(context);
					img.setLayoutParams(new ViewGroup.LayoutParams(940,214));
					img.setBackgroundResource(R.drawable.main_img_map);
					((LinearLayout)scroll.getChildAt(0)).addView(img);
					num++;
				}
				scroll.scrollBy(1, 0);
			}
		};
	};
	@Override
	public void run() {
		super.run();
		while(!stop){
			if(pause){
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			handler.sendEmptyMessage(0);
			rote += speed;
			try {
				rosview.setRote(rote);
				Thread.sleep(30);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Sets the flag that run checks each pass. The loop exits on its next check and does not
	 * interrupt a sleep already in progress.
	 */
	public void stop(boolean stop){
		this.stop = stop;
	}
	
	public int getSpeed() {
		return speed;
	}
	public void setSpeed(int speed) {
		this.speed = speed;
	}
	public int getSelection() {
		return selection;
	}
	public void setSelection(int selection) {
		this.selection = selection;
	}
	public boolean isRecord() {
		return isRecord;
	}
	public void setRecord(boolean isRecord) {
		this.isRecord = isRecord;
	}
	public boolean isPause() {
		return pause;
	}
	public void setPause(boolean pause) {
		this.pause = pause;
	}

}

/*
 * Drives staged animations over a list of views, indexed 0 to 18 by the code, using preloaded
 * Animation objects stored per view. No thread of its own runs here. startAnim posts stage
 * messages 1 to 9 to a Handler, and each stage starts a few views with a growing start offset.
 * When view 4's entrance animation ends, the listener gets onComplete once. startAnimTran flies
 * every view in or out. After the last view flies in, startAnimScale starts endlessly pulsing
 * scale animations using a similar stagger.
 */
package com.brirebex.musicclient.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.brirebex.musicclient.googleplay.R;
import com.brirebex.musicclient.image.display.ThreadListener;

import java.util.ArrayList;
import java.util.List;

public class MainStartThread {

	private List<View>		views;
	/**
	 * Entrance stagger unit: a group with time t starts t*250 ms after being started, so time 6
	 * gives 1500 ms.
	 */
	private static final int TIME = 250;
	private static final int TIME_SPLASH = 700;
	/**
	 * Pulse stagger unit: time 8 gives a 1600 ms start offset.
	 */
	private static final int TIME_SCALE = 200;
	/**
	 * Collapsed size of the fly animations, 10% of full width and height.
	 */
	private static final float SCALE_END = 0.1f;
	private static final int ONE = 1;
	private static final int TWO = 2;
	private static final int THREE = 3;
	private static final int FOUR = 4;
	private static final int FIVE = 5;
	private static final int SIX = 6;
	private static final int SEVEN = 7;
	private static final int EIGHT = 8;
	private static final int NINE = 9;
	/**
	 * One entrance animation per view at the same index. They are reused across runs, so each run
	 * overwrites the offset and listener.
	 */
	private List<Animation> anims;
	private List<Animation> anims_scales;
	private ThreadListener listener;
	
	public MainStartThread(Context activity,List<View> views){
		this.views = views;
		anims = new ArrayList<Animation>();
		for (int i = 0; i < views.size(); i++) {
			Animation anim = AnimationUtils.loadAnimation(activity, R.anim.scale_fragment_main);
			anim.setDuration(TIME_SPLASH);
			anims.add(anim);
		}
		anims_scales = new ArrayList<Animation>();
		// Counts from 1, so position i lands at list index i-1. For example, i=6 is stored at
		// index 5 and uses the _10 resource.
		for (int i = 1; i <= views.size(); i++) {
			Animation anim = null;
			if((i >=1&&i<=4)||(i==6)){
				anim = AnimationUtils.loadAnimation(activity, R.anim.scale_fragment_main_10);
			}else if(i==5||i==7||i==12){
				anim = AnimationUtils.loadAnimation(activity, R.anim.scale_fragment_main_20);
			}else if((i>=8&&i<=11)||(i==13)||(i==16)||(i==18)){
				anim = AnimationUtils.loadAnimation(activity, R.anim.scale_fragment_main_30);
			}else if((i==17)||(i==19)||(i==15)){
				anim = AnimationUtils.loadAnimation(activity, R.anim.scale_fragment_main_50);
			}else if((i==14)){
				anim = AnimationUtils.loadAnimation(activity, R.anim.scale_fragment_main_100);
			}
			// Repeats without end and reverses each pass, so the view keeps growing and shrinking
			// with 1700 ms per pass.
			anim.setRepeatCount(-1);
			anim.setRepeatMode(Animation.REVERSE);
			anim.setDuration(1700);
			anims_scales.add(anim);
		}
	}
	/**
	 * Bound to the Looper of the thread that builds this object. Each message starts one stage.
	 * SIX and SEVEN share offset 5, and EIGHT and NINE share offset 6.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ONE:
				view_anim(5, 0);
				view_anim(0, 0);
				break;
			case TWO:
				view_anim(1, 1);
				view_anim(2, 1);
				view_anim(13, 1);
				break;
			case THREE:
				view_anim(3, 2);
				view_anim(6, 2);
				break;
			case FOUR:
				view_anim(7, 3);
				view_anim(11, 3);
				break;
			case FIVE:
				view_anim(9, 4);
				view_anim(14, 4);
				
				break;
			case SIX:
				view_anim(8, 5);
				view_anim(10, 5);
				break;
			case SEVEN:
				view_anim(16, 5);
				view_anim(12, 5);
				break;
			case EIGHT:
				view_anim(18, 6);
				view_anim(15, 6);
				break;
			case NINE:
				view_anim(17, 6);
				view_anim(4, 6);
				break;
			default:
				break;
			}
		};
	};
	/**
	 * Stage counter for startAnim. It is reset to 0 after each call so the next call posts all
	 * nine stages again.
	 */
	private int num;
	
	public void setListener(ThreadListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Pre-increment sends 1 through 9. All messages are queued at once, so the stages differ only
	 * by their start offsets.
	 */
	public void startAnim(){
		while (num < 9){
			handler.sendEmptyMessage(++num);
		}
		num = 0;
	}
	
	/**
	 * Replaces the view list, then starts every pulse at once with offsets 0 to 8 times 200 ms.
	 * Unlike startAnim, the last three pairs get distinct offsets 6, 7 and 8.
	 */
	public void startAnimScale(List<View> views){
		this.views = views;
		view_anim_scal(5, 0);
		view_anim_scal(0, 0);
		
		view_anim_scal(1, 1);
		view_anim_scal(2, 1);
		view_anim_scal(13, 1);
		
		view_anim_scal(3, 2);
		view_anim_scal(6, 2);
		
		view_anim_scal(7, 3);
		view_anim_scal(11, 3);
		
		view_anim_scal(9, 4);
		view_anim_scal(14, 4);
		
		
		view_anim_scal(8, 5);
		view_anim_scal(10, 5);
		
		view_anim_scal(16, 6);
		view_anim_scal(12, 6);
		
		view_anim_scal(18, 7);
		view_anim_scal(15, 7);
		
		view_anim_scal(17, 8);
		view_anim_scal(4, 8);
	}
	
	/**
	 * Applies offset time*TIME and a listener that clears and resets the animation at its end so
	 * it can be restarted. Only index 4, in the last offset group, fires the listener. The
	 * listener is then nulled, so onComplete fires once per setListener.
	 */
	private void view_anim(final int num,int time){
		if(views.get(num)!=null && anims.get(num)!=null){
			anims.get(num).setStartOffset(time*TIME);
			anims.get(num).setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					views.get(num).clearAnimation();
					anims.get(num).cancel();
					anims.get(num).reset();
					
					if(num == 4){
						if(listener!=null){
							listener.onComplete("");
							listener = null;
						}
					}
				}
			});
			views.get(num).startAnimation(anims.get(num));
		}
	}
	
	/**
	 * Same pattern as view_anim but with TIME_SCALE. The listener is empty because these
	 * animations repeat indefinitely.
	 */
	private void view_anim_scal(final int num,int time){
		if(views.get(num)!=null && anims_scales.get(num)!=null){
			anims_scales.get(num).setStartOffset(time*TIME_SCALE);
			anims_scales.get(num).setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});
			views.get(num).startAnimation(anims_scales.get(num));
		}
	}
	
	/**
	 * With isShow true, views fly in and grow; with false, they fly out and shrink.
	 */
	public void startAnimTran(boolean isShow){
		for (int i = 0; i < views.size(); i++) {
			tranAnim(i,isShow);
		}
	}
	/**
	 * Builds a 500 ms accelerating set that scales about the centre, fades and translates. Hiding
	 * slides the view by (rightMargin, -topMargin) while shrinking and fading. With rightMargin
	 * 100 and topMargin 40, it moves 100 px right and 40 px up. Showing plays the reverse, ending
	 * at the view's place.
	 */
	private void tranAnim(final int num,final boolean isShow){
		
		final View view = views.get(num);
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
		AnimationSet set = new AnimationSet(true);
		
		Animation alphaAnimation = new AlphaAnimation(1f,0);
		Animation tran = new TranslateAnimation(0, layoutParams.rightMargin, 0, -layoutParams.topMargin);
		ScaleAnimation scale = new ScaleAnimation(1.0f, SCALE_END, 1.0f, SCALE_END,ScaleAnimation.RELATIVE_TO_SELF,0.5f,ScaleAnimation.RELATIVE_TO_SELF,0.5f);
		
		// The animations built above are the hide versions; showing replaces them with reversed
		// ones.
		if(isShow){
			tran = new TranslateAnimation(layoutParams.rightMargin, 0, -layoutParams.topMargin, 0);
			alphaAnimation = new AlphaAnimation(0, 1f);
			scale = new ScaleAnimation(SCALE_END, 1.0f, SCALE_END, 1.0f,ScaleAnimation.RELATIVE_TO_SELF,0.5f,ScaleAnimation.RELATIVE_TO_SELF,0.5f);
		}
		
		scale.setDuration(500);
		alphaAnimation.setDuration(500);
		tran.setDuration(500);
		
		set.addAnimation(scale);
		set.addAnimation(alphaAnimation);
		set.addAnimation(tran);
		
		// Keeps the end state, so a hidden view stays collapsed until it is made INVISIBLE below.
		set.setFillAfter(true);
		set.setInterpolator(new AccelerateInterpolator());
		
		set.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// All sets start together with the same duration, so the last index's end triggers
				// the pulse for all of them.
				if(isShow){
					if(num == views.size()-1){
						startAnimScale(views);
					}
				}else{
					view.setVisibility(View.INVISIBLE);
				}
			}
		});
		view.startAnimation(set);
	}
}

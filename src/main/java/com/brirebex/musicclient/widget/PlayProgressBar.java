package com.brirebex.musicclient.widget;

import android.view.MotionEvent;
import android.view.View;

/**
 * Drives a ProgressShowView and the ball that marks the play position on it: the player sets the
 * play and load percentages; a drag on the bar or the ball moves the ball and reports the chosen
 * percentage when the finger lifts. The ball is laid out at the bar's left end and moved by its
 * translation.
 */
public class PlayProgressBar implements View.OnTouchListener {

	public interface ProgressChangedByUserListener {
		/** The finger lifted at percent (0-100) of the track. */
		void onProgressChangedByUser(int percent);

		/** A drag began: the player's progress should not move the ball meanwhile. */
		void onProgressChangedByUserStart();
	}

	private final ProgressShowView mBar;
	private final View mBall;
	private final ProgressChangedByUserListener mListener;

	public PlayProgressBar(ProgressShowView bar, View ball, ProgressChangedByUserListener listener) {
		mBar = bar;
		mBall = ball;
		mListener = listener;
		mBar.setOnTouchListener(this);
		mBall.setOnTouchListener(this);
	}

	public void setPlayProgress(int percent) {
		int centre = mBar.setPlayProgress(clamp(percent));
		mBall.setTranslationX(centre - mBar.getBallSize() / 2);
	}

	public void setLoadProgress(int percent) {
		mBar.setLoadProgress(clamp(percent));
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int percent = percentAt(event.getRawX());
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (mListener != null) {
				mListener.onProgressChangedByUserStart();
			}
			setPlayProgress(percent);
			break;
		case MotionEvent.ACTION_MOVE:
			setPlayProgress(percent);
			break;
		case MotionEvent.ACTION_UP:
			setPlayProgress(percent);
			if (mListener != null) {
				mListener.onProgressChangedByUser(percent);
			}
			break;
		}
		return true;
	}

	/** The percentage at a screen x: the ball's centre runs from half a ball to the bar's end less half a ball. */
	private int percentAt(float rawX) {
		int length = mBar.getProgressLength();
		if (length <= 0) {
			return 0;
		}
		int[] loc = new int[2];
		mBar.getLocationOnScreen(loc);
		float x = rawX - loc[0] - mBar.getBallSize() / 2f;
		return clamp(Math.round(x * 100 / length));
	}

	private static int clamp(int percent) {
		return percent < 0 ? 0 : (percent > 100 ? 100 : percent);
	}
}

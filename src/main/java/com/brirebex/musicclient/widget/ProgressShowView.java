/*
 * Draws a progress bar as three horizontal lines through the middle of a TextView: the full-width
 * track, then the loaded part, then the played part. onPreDraw stores the measured size and sets
 * every stroke to the full height. The setters turn percentages into pixel lengths and invalidate.
 * Package-private getters expose the lengths and the ball size.
 */
package com.brirebex.musicclient.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brirebex.musicclient.googleplay.R;

public class ProgressShowView extends TextView {

	private Paint mPaintNor, mPaintPlay, mPaintLoad;
	private int mWidth, mHeight, mProgressLength, mPlayProgressLength, mLoadProgressLength;

	public ProgressShowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaintNor = new Paint();
		mPaintNor.setColor(this.getResources().getColor(R.color.normal_progress_color));
		mPaintNor.setStyle(Paint.Style.STROKE);

		mPaintPlay = new Paint();
		mPaintPlay.setColor(this.getResources().getColor(R.color.play_progress_color));
		mPaintPlay.setStyle(Paint.Style.STROKE);
		mPaintLoad = new Paint();
		mPaintLoad.setColor(this.getResources().getColor(R.color.load_progress_color));
		mPaintLoad.setStyle(Paint.Style.STROKE);

	}

	/**
	 * The played span is the width minus one ball, offset by half a ball. With width 500 and ball
	 * 20, mProgressLength is 480, so 50% gives 240 + 10 = 250. Before onPreDraw runs,
	 * mProgressLength is 0 and only the half-ball offset results.
	 */
	int setPlayProgress(int playProgress) {
		mPlayProgressLength = mProgressLength * playProgress / 100 + this.getResources().getDimensionPixelSize(R.dimen.progress_ball_size)/2;
		invalidate();
		return mPlayProgressLength;
	}

	/**
	 * Uses the full width, not mProgressLength: width 500 at 50% gives 250. Multiplying before
	 * dividing avoids integer truncation to 0.
	 */
	int setLoadProgress(int loadProgress) {
		mLoadProgressLength = mWidth * loadProgress / 100;
		invalidate();
		return mLoadProgressLength;
	}
	int getProgressLength(){

		return mProgressLength;
	}
		
    int getBallSize(){
        return this.getResources().getDimensionPixelSize(R.dimen.progress_ball_size);
    }
	int getCurrentWidth(){
		return mWidth;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Drawing order matters: each later line paints over the earlier ones, so the played span
		// stays on top.
		canvas.drawLine(0, mHeight / 2, mWidth, mHeight / 2, mPaintNor);
		canvas.drawLine(0, mHeight / 2, mLoadProgressLength, mHeight / 2, mPaintLoad);
		canvas.drawLine(0, mHeight / 2, mPlayProgressLength, mHeight / 2, mPaintPlay);
	}

	/**
	 * Runs before every draw, so a size change is picked up before the next frame.
	 */
	@Override
	public boolean onPreDraw() {
		mWidth = this.getMeasuredWidth();
		mProgressLength = mWidth - this.getResources().getDimensionPixelSize(R.dimen.progress_ball_size);
		mHeight = this.getMeasuredHeight();
		mPaintNor.setStrokeWidth(mHeight);
		mPaintPlay.setStrokeWidth(mHeight);
		mPaintLoad.setStrokeWidth(mHeight);
		return super.onPreDraw();
	}

}

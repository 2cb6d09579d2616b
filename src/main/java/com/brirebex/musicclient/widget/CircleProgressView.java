/*
 * Draws a progress ring that fills as the stored percentage grows; the percentage is clamped on
 * entry, so onDraw can turn it straight into a sweep angle.
 */
package com.brirebex.musicclient.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top with the progress in percent (0-100).
 */
public class CircleProgressView extends View {

	private int mProgress;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();

	public CircleProgressView(Context context) {
		super(context);
	}

	public CircleProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Values outside 0-100 are held to the range. */
	public void setProgress(int percent) {
		mProgress = Math.max(0, Math.min(100, percent));
		invalidate();
	}

	public int getProgress() {
		return mProgress;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float stroke = 3 * getResources().getDisplayMetrics().density;
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(stroke);
		mPaint.setColor(0xFF2F99F2);
		// The stroke is centred on the oval's edge, so insetting by half the stroke keeps the
		// whole ring inside the view.
		mRect.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
		// The start angle -90 puts the arc's start at the top; 25 percent gives a sweep of 360 *
		// 25 / 100 = 90 degrees. Passing false draws an arc, not a wedge.
		canvas.drawArc(mRect, -90, 360f * mProgress / 100, false, mPaint);
	}
}

/*
 * Draws three concentric rings and a line from the centre at the stored angle in degrees; the
 * angle field is volatile and setRote posts the redraw, so other threads can turn it.
 */
package com.brirebex.musicclient.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** The radar: rings and a sweep line turned by setRote, which any thread may call. */
public class ROSView extends View {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private volatile float mRote;

	public ROSView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(3);
		mPaint.setColor(0xFF4FC3F7);
	}

	public void setRote(float rote) {
		mRote = rote;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Subtracting 4 px keeps the 3 px stroke inside the view; the rings sit at r/3, 2r/3 and
		// r.
		float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy) - 4;
		for (int i = 1; i <= 3; i++) {
			canvas.drawCircle(cx, cy, r * i / 3, mPaint);
		}
		double a = Math.toRadians(mRote);
		// Canvas y grows downward, so 0 degrees points right and 90 points straight down.
		canvas.drawLine(cx, cy, cx + (float) (r * Math.cos(a)), cy + (float) (r * Math.sin(a)), mPaint);
	}
}

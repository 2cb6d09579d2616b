package com.brirebex.musicclient.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A circle in one colour, centred in the view: type 0 filled, type 1 a thin ring, type 2 a thick
 * ring. The send-help screen uses it as the type selector and recolours it when chosen.
 */
public class CircleView extends View {

	private int mColor = 0xFFCCD1D3;
	private int mType;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleView(Context context) {
		super(context);
	}

	public CircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setColor(int color) {
		mColor = color;
		invalidate();
	}

	public int getColor() {
		return mColor;
	}

	public void setType(int type) {
		mType = type;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float density = getResources().getDisplayMetrics().density;
		float stroke = mType == 0 ? 0 : (mType == 1 ? 1 : 3) * density;
		mPaint.setColor(mColor);
		mPaint.setStyle(mType == 0 ? Paint.Style.FILL : Paint.Style.STROKE);
		mPaint.setStrokeWidth(stroke);
		float r = Math.min(getWidth(), getHeight()) / 2f - stroke / 2f;
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, mPaint);
	}
}

package com.brirebex.musicclient.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The avatar beside a chat bubble: an ImageView drawn with rounded corners, so that it seems to
 * float beside the bubble.
 */
public class FloatImageView extends ImageView {

	private final Path mClip = new Path();
	private final RectF mRect = new RectF();

	public FloatImageView(Context context) {
		super(context);
	}

	public FloatImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FloatImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float radius = Math.min(getWidth(), getHeight()) / 5f;
		mRect.set(0, 0, getWidth(), getHeight());
		mClip.reset();
		mClip.addRoundRect(mRect, radius, radius, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(mClip);
		super.onDraw(canvas);
		canvas.restore();
	}
}

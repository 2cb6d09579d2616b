/*
 * Draws one white anti-aliased shape centred in the view, chosen by type: 0, the default, fills a
 * circle, and 1 strokes a ring with its own radius and stroke width; other values draw nothing.
 * setType stores the type and invalidates, so onDraw repaints with the new shape.
 */
package com.brirebex.musicclient.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.brirebex.musicclient.googleplay.R;

@SuppressLint("DrawAllocation")
public class FuzzyCircleView extends View{

	private Animation anim_big;
	private Animation anim_small;
	private int radius = getResources().getDimensionPixelSize(R.dimen.fuzzy_view_radius);
	private int ringRadius = getResources().getDimensionPixelSize(R.dimen.fuzzy_view_radius1);
	private int strokewidth = getResources().getDimensionPixelSize(R.dimen.fuzzy_view_stroke);

	private int type;
	
	public FuzzyCircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Both animations are set to fill after, so once run the view keeps the final transform
		// and does not snap back.
		anim_big = AnimationUtils.loadAnimation(context, R.anim.fuzzy_view_anim_big);
		anim_big.setFillAfter(true);
		anim_small = AnimationUtils.loadAnimation(context, R.anim.fuzzy_view_anim_small);
		anim_small.setFillAfter(true);
		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		// A new Paint on every frame, which the lint suppression on the class permits.
		Paint paint = new Paint();
		switch (type) {
			case 0:
				paint.setStrokeWidth(1);
				paint.setStyle(Paint.Style.FILL);
				paint.setAntiAlias(true);
				paint.setColor(Color.WHITE);
				canvas.drawCircle(getWidth()/2, getHeight()/2, radius, paint);
				break;
			case 1:
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(strokewidth);
				paint.setAntiAlias(true);
				paint.setColor(Color.WHITE);
				canvas.drawCircle(getWidth()/2, getHeight()/2, ringRadius, paint);
				break;
	
			default:
				break;
		}
		
	}
	
	public void setType(int type) {
		this.type = type;
		invalidate();
	}
}

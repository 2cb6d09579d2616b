/*
 * Draws a round play/pause button on a canvas and tracks which of four states it is in. The states
 * combine playing or not with pressed or not. Before each draw, onPreDraw rebuilds the ring
 * radius, the triangle path and the two bar paths from the measured size. onDraw then picks a
 * shape and a paint from mState. Touches move the state between pressed and normal forms and swap
 * playing on release. setPlaying and setPlayEnd set the state from outside and redraw.
 */
package com.brirebex.musicclient.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.brirebex.musicclient.googleplay.R;

public class PlayButton extends Button implements View.OnTouchListener{
    /**
     * The four values of mState, 0 to 3; onDraw and onTouch only act on these.
     */
    public static final int STATE_NO_PLAY_NORMAL = 0;
    public static final int STATE_NO_PLAY_PRESSED = 1;
    public static final int STATE_PLAY_NORMAL = 2;
    public static final int STATE_PLAY_PRESSED = 3;
    /**
     * The triangle's corners lie on a circle of radius mR times this factor.
     */
    private final float mScale = 0.5f;
    /**
     * Each pause bar's length as a fraction of mR.
     */
    private final float mLineScale = 0.8f;
    /**
     * The gap between the two pause bars as a fraction of mR.
     */
    private final float mLineRangeScale = 0.4f;
    /**
     * Public and read directly; onTouch, setPlaying and setPlayEnd all write it.
     */
    public int mState = STATE_NO_PLAY_NORMAL;
    private Paint mPaintSNor,mPaintSPre;
    private Paint mPaintNor,mPaintPre;
    private Paint mPaintLineNor,mPaintLinePre;
    private Path mTriangle,mLine1,mLine2;
    private int mR;
    private int mWidth,mHeight;
    private int mRingPaintWidth;
    private int mCX,mCY;
    /**
     * Inset in pixels between the view's short side and the ring.
     */
    private final int mRange;

    public PlayButton(Context context,AttributeSet attrs) {
        super(context, attrs);
        Resources res = context.getResources();
        mRange = res.getDimensionPixelSize(R.dimen.single_ring_range);
        mRingPaintWidth = res.getDimensionPixelSize(R.dimen.single_ring_width);
        mPaintNor = new Paint();
        mPaintNor.setAntiAlias(true);
        mPaintNor.setColor(Color.BLACK);
        mPaintNor.setStrokeWidth(mRingPaintWidth);
        mPaintNor.setStyle(Paint.Style.STROKE);
        mPaintPre = new Paint();
        mPaintPre.setAntiAlias(true);
        mPaintPre.setColor(getResources().getColor(R.color.progress_color));
        mPaintPre.setStrokeWidth(mRingPaintWidth);
        mPaintPre.setStyle(Paint.Style.STROKE);
        int lineWidth = res.getDimensionPixelSize(R.dimen.single_line_width);
        mPaintLineNor = new Paint();
        mPaintLineNor.setAntiAlias(true);
        mPaintLineNor.setColor(Color.BLACK);
        mPaintLineNor.setStrokeWidth(lineWidth);
        mPaintLineNor.setStyle(Paint.Style.STROKE);
        mPaintLinePre = new Paint();
        mPaintLinePre.setAntiAlias(true);
        mPaintLinePre.setColor(getResources().getColor(R.color.progress_color));
        mPaintLinePre.setStrokeWidth(lineWidth);
        mPaintLinePre.setStyle(Paint.Style.STROKE);
        mPaintSNor = new Paint();
        mPaintSNor.setAntiAlias(true);
        mPaintSNor.setColor(Color.BLACK);
        mPaintSNor.setStyle(Paint.Style.FILL);
        mPaintSPre = new Paint();
        mPaintSPre.setAntiAlias(true);
        mPaintSPre.setColor(getResources().getColor(R.color.progress_color));
        mPaintSPre.setStyle(Paint.Style.FILL);
        // Registers onPreDraw so the geometry is recomputed before each draw, after measuring has
        // set the size.
        getViewTreeObserver().addOnPreDrawListener(this);
        this.setOnTouchListener(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint fp = mPaintNor;
        // A state that is not playing shows the triangle, and a playing state shows two bars. A
        // pressed state uses the progress colour and a normal one uses black. Any other value
        // leaves only a black ring.
        switch (mState){
            case STATE_NO_PLAY_NORMAL:
                fp = mPaintNor;
                // The paths are null until the first onPreDraw, so a draw before that shows only
                // the ring.
                if(mTriangle!=null)
                    canvas.drawPath(mTriangle,mPaintSNor);
                break;
            case STATE_NO_PLAY_PRESSED:
                fp = mPaintPre;
                if(mTriangle!=null)
                    canvas.drawPath(mTriangle,mPaintSPre);
                break;
            case STATE_PLAY_NORMAL:
                fp = mPaintNor;
                if(mLine1!=null)
                    canvas.drawPath(mLine1,mPaintLineNor);
                if(mLine2!=null)
                    canvas.drawPath(mLine2,mPaintLineNor);
                break;
            case STATE_PLAY_PRESSED:
                fp = mPaintPre;
                if(mLine1!=null)
                    canvas.drawPath(mLine1,mPaintLinePre);
                if(mLine2!=null)
                    canvas.drawPath(mLine2,mPaintLinePre);
                break;
            default:
                break;
        }
        // The ring is drawn last, over the shape, in the paint the branch picked.
        canvas.drawCircle(mCX,mCY,mR,fp);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final int action = event.getAction();
        // Each branch has two checks, and the first one's new value never matches the second
        // check. So one event moves the state at most one step.
        if(action == MotionEvent.ACTION_DOWN){
            if(mState==PlayButton.STATE_NO_PLAY_NORMAL)
                mState = PlayButton.STATE_NO_PLAY_PRESSED;
            if(mState==PlayButton.STATE_PLAY_NORMAL)
                mState = PlayButton.STATE_PLAY_PRESSED;
        }else if(action == MotionEvent.ACTION_UP){
            // Release swaps playing: a pressed triangle becomes bars, and pressed bars become the
            // triangle.
            if(mState==PlayButton.STATE_NO_PLAY_PRESSED)
                mState = PlayButton.STATE_PLAY_NORMAL;
            if(mState==PlayButton.STATE_PLAY_PRESSED)
                mState = PlayButton.STATE_NO_PLAY_NORMAL;
        }else if(action == MotionEvent.ACTION_CANCEL){
            // a cancelled press returns to the state it started from
            if(mState==PlayButton.STATE_NO_PLAY_PRESSED)
                mState = PlayButton.STATE_NO_PLAY_NORMAL;
            if(mState==PlayButton.STATE_PLAY_PRESSED)
                mState = PlayButton.STATE_PLAY_NORMAL;
        }
        // Returning false lets the Button's own touch handling, including click listeners, still
        // run after the state change.
        return false;
    }

    public void setPlayEnd(){
        // Sets the state directly, even mid-press, and asks for a redraw.
        mState = PlayButton.STATE_NO_PLAY_NORMAL;
        invalidate();
    }

    public void setPlaying(){
        mState = PlayButton.STATE_PLAY_NORMAL;
        invalidate();
    }

    @Override
    public boolean onPreDraw() {
        // Clears the background so only the ring and shape drawn in onDraw show.
        this.setBackgroundResource(0);
        mHeight = this.getMeasuredHeight();
        mWidth = this.getMeasuredWidth();
        final int side = mHeight>mWidth?mWidth:mHeight;
        // For example, a 100 by 120 view gives side 100. With mRange 10, mR is 40. A view shorter
        // than twice mRange gives a radius of zero or less.
        mR = side/2-mRange;
        mCX = mWidth/2;
        mCY = mHeight/2;
        mTriangle = new Path();
        // With mR 40, the tip is 20 right of centre. The back corners are 10 left, and 17 above
        // and below (40*0.5/2*sqrt(3) rounded down). This makes an equilateral triangle centred on
        // the ring.
        mTriangle.moveTo((int)(mCX+mR*mScale),mCY);
        mTriangle.lineTo((int)(mCX-mR*mScale/2),mCY - (int)(mR*mScale/2*Math.sqrt(3)));
        mTriangle.lineTo((int)(mCX-mR*mScale/2),mCY + (int)(mR*mScale/2*Math.sqrt(3)));
        mTriangle.close();
        mLine1 = new Path();
        // With mR 40, the bars sit 8 pixels each side of centre and run 16 above to 16 below it.
        mLine1.moveTo((int)(mCX+mR*mLineRangeScale/2),mCY-mR*mLineScale/2);
        mLine1.lineTo((int)(mCX+mR*mLineRangeScale/2),mCY+mR*mLineScale/2);
        mLine2 = new Path();
        mLine2.moveTo((int)(mCX-mR*mLineRangeScale/2),mCY-mR*mLineScale/2);
        mLine2.lineTo((int)(mCX-mR*mLineRangeScale/2),mCY+mR*mLineScale/2);
        invalidate();
        return super.onPreDraw();
    }
}

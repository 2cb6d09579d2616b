/*
 * Shows lyric sentences in a vertical scroll area and either highlights and scrolls to the
 * sentence for the current playback time, or lets the user pick up to three sentences to share,
 * depending on type. loadLyrics parses lyrics into mLrc, setupLyrics or reSetupLyrics builds one
 * child view per sentence between a header and a footer spacer, update then measures the laid-out
 * sentence heights into mLyricPos and mLyricHeight, and scrollLyrics uses those offsets. A touch
 * sets the touch flag, which pauses automatic scrolling until 2000 ms after the finger lifts.
 * Scrolling is animated through a Scroller that computeScroll steps frame by frame.
 */
package com.brirebex.musicclient.lyric;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.brirebex.musicclient.googleplay.ActivityLrcShare;
import com.brirebex.musicclient.googleplay.R;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.widget.InnerScrollView;

public class ScrollLrcView extends InnerScrollView {

    public interface OnScrollLrcClickListener {

        void onItemTextClick(String content);
    }

    private static final int UPDATE = 0;

    private static final int DEFAULTCOLOR = 0xFFFFFFFF;

    private static final int HILIGHTCOLOR = 0xFF2697F5;

    private static final int LINEARSELCOLOR = 0xFF333333;

    private static final int LINEARNORCOLOR = 0x00000000;

    /**
     * Duration in milliseconds of a normal animated scroll between sentences.
     */
    private static final int MOVEINTERVAL = 2500;

    /**
     * Display modes read by reSetupLyrics, so type must be set before the views are built.
     */
    public static final int SINGLE = 0X01;

    public static final int SHARELRC = 0X02;

    private LinearLayout mLrcArea = null;

    private Context mContext = null;

    private Scroller mScroller;

    /**
     * Scroll offset of each sentence, equal to the sum of the measured heights of the sentence
     * views before it.
     */
    private int[] mLyricPos = null;

    private int[] mLyricHeight = null;

    /**
     * Index of the highlighted sentence, or -1 when none is highlighted.
     */
    private int mCurrIndex = -1;

    private OnScrollLrcClickListener mClickListener;

    private LyricsBody mLrc = null;

    private String mLastFilePath = null;

    /**
     * True while the user is touching or has touched within the last 2000 ms; scrollLyrics does
     * not move while it is set.
     */
    private boolean touch = false;

    private float downY = 0;

    private float upY = 0;

    private long downtime;

    private long uptime;

    private View.OnClickListener mListener;

    /**
     * Posts task after a touch ends; task then sends UPDATE to UIHandler, which clears touch.
     */
    private Handler handler = new Handler();

    private UpdateTask task = new UpdateTask();

    class UpdateTask implements Runnable {

        public void run() {
            UIHandler.sendEmptyMessage(UPDATE);
        }
    }

    private int type = SINGLE;

    private DoresoMusicTrack track;

    /**
     * Sentence that starts selected when share-mode views are built.
     */
    private int index;

    /**
     * Selected share sentences keyed by sentence index; SparseArray keeps keys sorted, so
     * getLrcContent joins them in lyric order.
     */
    private SparseArray<String> map;

    public void setClickListener(OnScrollLrcClickListener listener) {
        this.mClickListener = listener;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    private int mHeightPix = 0;

    private int mWidthPix = 0;

    public ScrollLrcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mScroller = new Scroller(context);
        setFocusable(false);
        setSmoothScrollingEnabled(true);

        resetLrcState();
    }

    /**
     * Reloads only when the track differs from the one last set up, or is null. A null result from
     * LyricsBody gives false. mLastFilePath is only set in setupLyrics, so this does not mark the
     * track as set up.
     */
    public boolean loadLyrics(String filePath) {
        boolean result = true;

        if (filePath == null || !filePath.equals(mLastFilePath)) {
            resetLrcState();
            mLrc = LyricsBody.getLyric(mContext, filePath);
            if (mLrc == null)
                result = false;
        } else {
            if (mLrc == null)
                result = false;
        }

        return result;
    }

    /**
     * Joins the selected sentences with commas and ends with a period, for example {2:"a", 5:"b"}
     * gives "a,b."; outside share mode or with no map it returns an empty string.
     */
    public String getLrcContent() {
        StringBuilder lrc = new StringBuilder();
        if (type == SHARELRC && map != null) {
            for (int i = 0; i < map.size(); i++) {
                lrc.append(map.valueAt(i));
                if (i < map.size() - 1) {
                    lrc.append(",");
                } else {
                    lrc.append(".");
                }
            }
        }
        return lrc.toString();
    }

    /**
     * A null path gives false, and the same path as last time gives true without rebuilding; any
     * other path is recorded and the views are rebuilt from the current mLrc.
     */
    public boolean setupLyrics(String filePath) {
        boolean result = false;

        if (filePath == null)
            result = false;
        else if (filePath.equals(mLastFilePath))
            result = true;
        else {
            mLastFilePath = filePath;
            result = reSetupLyrics();
        }
        return result;
    }

    /**
     * With mLrc cleared, the rebuild takes the error branch and shows a single message line.
     */
    public void loadEmptyLyric() {
        mLrc = null;
        reSetupLyrics();
    }

    /**
     * Clearing touch here lets scrollLyrics resume automatic scrolling.
     */
    private Handler UIHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == UPDATE) {
                touch = false;
            }
        }
    };

    public void setTrack(DoresoMusicTrack track) {
        this.track = track;
    }

    public boolean reSetupLyrics() {
        this.removeAllViews();
        // Discards all previous sentence views before inflating a fresh container.
        mLrcArea = (LinearLayout)inflate(mContext, R.layout.lyric_body, null);
        this.addView(mLrcArea);

        TextView header = new TextView(getContext());
        // Header and footer are transparent spacers one eighth of the screen high, so the first
        // and last sentences are not pinned to the edges.
        header.setHeight(mHeightPix / 8);
        header.setWidth(mWidthPix);
        header.setBackgroundColor(Color.TRANSPARENT);

        TextView footer = new TextView(getContext());
        footer.setHeight(mHeightPix / 8);
        footer.setWidth(mWidthPix);
        footer.setBackgroundColor(Color.TRANSPARENT);

        // The header is child 0, so sentence k is always child k+1; update and scrollLyrics rely
        // on this offset.
        mLrcArea.addView(header, 0);

        if (mLrc != null) {

            mCurrIndex = -1;
            final int cnt = mLrc.getSentenceCnt(); // count of sentence
            for (int k = 0; k < cnt; k++) {
                // j is a final copy of k so the listeners below capture this sentence's index.
                final int j = k;

                switch (type) {
                    case SINGLE:
                        final TextView tv = (TextView)inflate(mContext,
                                R.layout.lyric_sentence, null);
                        tv.setText(mLrc.getSentenceText(k));
                        tv.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mClickListener != null) {
                                    mClickListener.onItemTextClick(mLrc
                                            .getSentenceText(j));
                                }
                            }
                        });
                        tv.setOnLongClickListener(new OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                // Opens the share screen with the track, file path, current scroll
                                // position and the pressed sentence; returning false leaves the
                                // long press unconsumed, so the tap-up can still deliver a click.
                                ActivityLrcShare.toActivity(mContext, track, mLastFilePath,
                                        getScrollY(), j);
                                return false;
                            }
                        });
                        mLrcArea.addView(tv);
                        break;
                    case SHARELRC:
                        final LinearLayout linear = (LinearLayout)inflate(
                                mContext, R.layout.item_lrcshare, null);
                        mLrcArea.addView(linear);
                        final ImageView iv_sel = (ImageView)linear
                                .findViewById(R.id.iv_sel);
                        final TextView tv_lrc = (TextView)linear
                                .findViewById(R.id.tv_lrc);
                        tv_lrc.setText(mLrc.getSentenceText(k));

                        // Blank sentences hide the selector icon but stay in the list so indices
                        // keep matching sentence numbers.
                        if (TextUtils.isEmpty(mLrc.getSentenceText(k))) {
                            iv_sel.setVisibility(View.GONE);
                        }

                        // The preselected sentence is put into map and drawn in its selected look.
                        if (index == j) {
                            saveOrRemoveLrc(j, mLrc.getSentenceText(j));
                            iv_sel.setBackgroundResource(R.drawable.lrcshare_iv_pre);
                            tv_lrc.setTextColor(HILIGHTCOLOR);
                            linear.setBackgroundColor(LINEARSELCOLOR);
                        }
                        linear.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Refuses a new selection once three are chosen, but still lets an
                                // already chosen sentence be unselected.
                                if (map.size() == 3 && !isHasLrc(j)) {
                                    MRadarUtil.show(mContext,
                                            R.string.sharelrc_max);
                                } else {
                                    // true means the sentence was removed, so it returns to its
                                    // normal look; false means it was added and is highlighted.
                                    if (saveOrRemoveLrc(j,
                                            mLrc.getSentenceText(j))) {
                                        iv_sel.setBackgroundResource(R.drawable.lrcshare_iv_nor);
                                        tv_lrc.setTextColor(DEFAULTCOLOR);
                                        v.setBackgroundColor(LINEARNORCOLOR);
                                    } else {
                                        iv_sel.setBackgroundResource(R.drawable.lrcshare_iv_pre);
                                        tv_lrc.setTextColor(HILIGHTCOLOR);
                                        v.setBackgroundColor(LINEARSELCOLOR);
                                    }
                                }
                            }
                        });
                        break;
                }
            }

            mLrcArea.addView(footer);

            postDelayed(new Runnable() {

                @Override
                public void run() {
                }
            }, 1000);
            return true;
        }

        // Error path: shows the last lyric error message, falling back to the not-found string if
        // reading it throws, and returns false.
        TextView tv = (TextView)inflate(mContext, R.layout.lyric_sentence,
                null);
        try {
            tv.setText(LyricsBody.getLastLrcErrorMsg());
        } catch (Exception e) {
            tv.setText(mContext.getResources().getString(
                    R.string.lrc_file_not_found));
        }

        tv.setTextColor(DEFAULTCOLOR);
        mLrcArea.addView(tv);
        return false;
    }

    /**
     * Toggles a sentence: returns true when it was already stored and is now removed, false when
     * it is added; for an empty map, index 4 gives false, then a second call gives true.
     */
    public boolean saveOrRemoveLrc(int index, String lrc) {
        if (map == null) {
            map = new SparseArray<String>();
        }
        if (map.get(index, null) != null) {
            map.remove(index);
            return true;
        } else {
            map.put(index, lrc);
            return false;
        }
    }

    public boolean isHasLrc(int index) {
        return map == null ? false : map.get(index, null) != null;
    }

    /**
     * Must run after layout, because getHeight gives 0 before that; resetLrcState first drops the
     * old arrays and the highlighted index.
     */
    public void update() {
        resetLrcState();
        if (mLrc != null) {
            int cnt = mLrc.getSentenceCnt();
            mLyricPos = new int[cnt];
            mLyricPos[0] = 0;
            mLyricHeight = new int[cnt];
            View v = null;
            int height = 0;
            int totalHeight = 0;
            // Heights 40, 60 and 50 give positions 0, 40 and 100; a missing child leaves its
            // height 0 and adds nothing.
            for (int j = 0; j < cnt; j++) {
                v = mLrcArea.getChildAt(j + 1);
                if (v != null) {
                    height = v.getHeight();
                    mLyricHeight[j] = height;
                    totalHeight += height;
                    if (j < cnt - 1)
                        mLyricPos[j + 1] = totalHeight;
                }
            }
        }
    }

    /**
     * Does nothing until update has filled the position arrays; an index outside them is ignored.
     */
    public void scrollLyrics(int currMillisecond) {
        if (!isValidLrcState())
            return;
        int destIndex = mLrc.getCurrentIndex(currMillisecond);

        if (destIndex < 0 || destIndex > mLyricPos.length - 1)
            return;

        // A zero height means layout had not finished when update last ran, so this call
        // re-measures instead of scrolling and a later call does the scroll.
        if (mLyricHeight[destIndex] == 0 && mLrcArea != null) {
            update();
        } else {
            int destPos = mLyricPos[destIndex];

            // Moves only when the sentence changes and the user is not touching the view.
            if (mCurrIndex != destIndex && destIndex >= 0 && !touch && mLrcArea != null) {

                TextView tv = (TextView)mLrcArea
                        .getChildAt(destIndex + 1);

                if (tv != null) {
                    tv.setTextColor(HILIGHTCOLOR);

                    // Restores the default color on the previously highlighted sentence.
                    if (mCurrIndex >= 0) {
                        tv = (TextView)mLrcArea
                                .getChildAt(mCurrIndex + 1);
                        if (tv != null)
                            tv.setTextColor(DEFAULTCOLOR);
                    }
                }

                mSmoothScrollTo(0, destPos, 0);
                mCurrIndex = destIndex;
            }
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        mListener = l;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new press cancels any pending clear, so the touch pause restarts from the next
                // lift.
                handler.removeCallbacks(task);
                downtime = System.currentTimeMillis();
                downY = ev.getY();
                touch = true;
                break;
            case MotionEvent.ACTION_UP:
                handler.postDelayed(task, 2000);
                upY = ev.getY();
                uptime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_CANCEL:
                handler.postDelayed(task, 2000);
                break;
        }

        // A press counts as a tap when, at its up, the recorded down and up are under 300 ms and
        // under 20 px apart.
        if (ev.getAction() == MotionEvent.ACTION_UP && Math.abs(uptime - downtime) < 300 && Math.abs(upY - downY) < 20) {
            if (mListener != null) {
                mListener.onClick(this);
            }
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Screen size is read once, on the first call, while mWidthPix is still zero.
     */
    private void resetLrcState() {
        mLyricPos = null;
        mLyricHeight = null;

        mCurrIndex = -1;

        if (mWidthPix == 0) {
            DisplayMetrics metric = new DisplayMetrics();
            WindowManager wm = (WindowManager)getContext().getSystemService(
                    Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metric);
            mWidthPix = metric.widthPixels; // 屏幕宽度（像素）
            mHeightPix = metric.heightPixels; // 屏幕高度（像素）
        }
    }

    private boolean isValidLrcState() {
        return mLrc != null && mLyricPos != null && mLyricHeight != null;

    }

    public void mSmoothScrollTo(int fx, int fy, int scrollinterval) {

        // Deltas are measured from the Scroller's end point, not from getScrollY, so a new target
        // during a running animation starts from where that animation would finish.
        int dx = fx - mScroller.getFinalX();
        int dy = fy - mScroller.getFinalY();
        mSmoothScrollBy(dx, dy, scrollinterval);
    }

    public void mSmoothScrollBy(int dx, int dy, int scrollinterval) {

        // A jump longer than three first-sentence heights takes 10 ms, so it is nearly instant;
        // with a first height of 40, dy 150 takes 10 ms and dy 100 takes 2500 ms.
        int interval = MOVEINTERVAL;
        try {

            if (Math.abs(dy) > mLyricHeight[0] * 3) {
                interval = 10;
            }

            else {
                interval = MOVEINTERVAL;
            }
        } catch (Exception e) {
            interval = MOVEINTERVAL;
        }

        mScroller.startScroll(mScroller.getFinalX(), mScroller.getFinalY(), dx,
                dy, interval);
        invalidate();
    }

    @Override
    public void computeScroll() {
        // Applies each animation step and requests another frame until the Scroller reports it has
        // finished.
        if (mScroller.computeScrollOffset()) {

            int x = mScroller.getCurrX();
            int y = mScroller.getCurrY();
            scrollTo(x, y);
            postInvalidate();
        }
        super.computeScroll();
    }
}

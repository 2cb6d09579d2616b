/*
 * Builds a help screen of six collapsible sections that behave as an accordion, with at most one
 * open at a time. Each section is a tappable frame, a text block, an arrow view and a blue marker,
 * tied together by sharing one index across the four id arrays. Tapping an open section closes it;
 * tapping a closed one first closes the others and then opens it.
 */
package com.brirebex.musicclient.googleplay;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class ActivityHelp extends ActivityBase implements View.OnClickListener {

    /**
     * The view arrays are filled in initViews from the id arrays at the same index, so all six
     * arrays must stay the same length and order.
     */
    private LinearLayout linear[];
    private int[] frameIds = new int[] { R.id.frame1, R.id.frame2, R.id.frame3, R.id.frame4, R.id.frame5,
            R.id.frame6 };
    private int[] linearId = new int[] { R.id.linear_text1, R.id.linear_text2, R.id.linear_text3, R.id.linear_text4,
            R.id.linear_text5, R.id.linear_text6 };
    private int[] view_blueIds = new int[] { R.id.view_blue1, R.id.view_blue2, R.id.view_blue3, R.id.view_blue4,
            R.id.view_blue5, R.id.view_blue6 };
    private int[] viewIds = new int[] { R.id.view1, R.id.view2, R.id.view3, R.id.view4, R.id.view5, R.id.view6 };
    private View[] view_blues, views;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void initViews() {
        setTitle(R.string.help_title);
        showBackBtn();
        FrameLayout[] frame = new FrameLayout[6];
        linear = new LinearLayout[6];
        view_blues = new View[6];
        views = new View[6];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (FrameLayout) findViewById(frameIds[i]);
            frame[i].setOnClickListener(this);
            view_blues[i] = findViewById(view_blueIds[i]);
            linear[i] = (LinearLayout) findViewById(linearId[i]);
            views[i] = findViewById(viewIds[i]);
        }
    }

    /**
     * Collapses every open section and resets its arrow and marker, then marks section index as
     * selected. The caller opens index's text afterwards.
     */
    private void setBtnBackground(int index) {
        // Only sections that are open get reset, so the arrow drawable is fetched just for them.
        for (int i = 0; i < 6; i++) {
            if (linear[i].getVisibility() == View.VISIBLE) {
                linear[i].setVisibility(View.GONE);
                views[i].setBackgroundDrawable(AppMRadar.getInstance().getDrawableFromCache(R.drawable.help_up));
                view_blues[i].setVisibility(View.INVISIBLE);
            }
        }
        views[index].setBackgroundDrawable(AppMRadar.getInstance().getDrawableFromCache(R.drawable.help_down));
        view_blues[index].setVisibility(View.VISIBLE);
    }

    /**
     * The tapped view's id is matched against all six frame ids, and its index selects the section
     * to toggle.
     */
    @Override
    public void onClick(View src) {
        for (int i = 0; i < 6; i++) {
            if (src.getId() == frameIds[i]) {
                // Closing an open section resets its arrow and hides its marker, the same reset
                // setBtnBackground applies to the others.
                if (linear[i].getVisibility() == View.VISIBLE) {
                    linear[i].setVisibility(View.GONE);
                    views[i].setBackgroundDrawable(AppMRadar.getInstance().getDrawableFromCache(R.drawable.help_up));

                    view_blues[i].setVisibility(View.INVISIBLE);
                } else {
                    setBtnBackground(i);

                    linear[i].setVisibility(View.VISIBLE);

                }
            }
        }
    }

}

/*
 * Wraps a ListView, fixed at 350 pixels wide and full height, in a horizontal LinearLayout and
 * turns horizontal finger drags into horizontal scrolling of this layout, so a list wider than its
 * container can be panned. Every touch event goes to a GestureDetector whose onScroll keeps the
 * scroll offset between zero and the width difference; vertical distance is ignored.
 */
package com.garnofen.android.handbase;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ListView;

public class ScrollingListView extends LinearLayout implements GestureDetector.OnGestureListener {

    String attributeNamespace = "http://schemas.android.com/apk/res/com.garnofen.android.handbase";

    private GestureDetector mGestureDetector;
    private ListView mListView;
    private Context mContext;

    public ScrollingListView(Context context) {
        super(context);
        mContext = context;
        initScrollView();
        addView(mListView, new LinearLayout.LayoutParams(350, LayoutParams.MATCH_PARENT));
    }

    public ScrollingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initScrollView();
        addView(mListView, new LinearLayout.LayoutParams(350, LayoutParams.MATCH_PARENT));
    }

    private void initScrollView() {
        mGestureDetector = new GestureDetector(this);
        mGestureDetector.setIsLongpressEnabled(false);
        mListView = new ListView(mContext);
        mListView.setItemsCanFocus(true);
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {return false;}

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {}

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // delta is how far the list overhangs this layout, and scrolling only happens when it is
        // positive and the offset is already inside 0..delta. A step that would leave that range
        // is cut to the nearest edge: with delta 50 and scrollX 40, distanceX 20 scrolls by 10 to
        // reach 50, and distanceX -50 scrolls by -40 to reach 0.
        int delta = mListView.getWidth() - getWidth();
        if( (getScrollX() >= 0) &&
            (getScrollX() <= delta) &&
            (delta > 0)) {
            if( ((getScrollX() + (int)distanceX) >= 0) &&
                ((Math.abs((int)distanceX) + Math.abs(getScrollX()))) <= delta ) {
                scrollBy((int) distanceX, 0);
            } else {
                if (distanceX >= 0) {
                    scrollBy(delta - getScrollX(), 0);
                } else {
                    scrollBy(-Math.min(Math.abs((int) distanceX), Math.abs(getScrollX())), 0);
                }
            }
        }
        return true;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {}

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {return false;}

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // True is returned without calling the superclass, so this method never hands touch events
        // to the children.
        mGestureDetector.onTouchEvent(motionEvent);
        return true;
    }
}

/*
 * Wraps a ListView so that its scroll offset can be reported in pixels. An internal scroll
 * listener recomputes the offset on each scroll and passes it to the callbacks, while the touch
 * handlers mark where a gesture starts and ends. The offset at touch down is kept, so the end of
 * the gesture can be reported as UP, DOWN or STOP.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView that reports its scroll position and, at the end of each touch gesture, which way
 * the content moved.
 */
public class ObservableListView extends ListView {
    private ObservableScrollViewCallbacks callbacks;
    /**
     * Last measured height of each row, keyed by adapter position.
     */
    private final SparseIntArray childHeights = new SparseIntArray();
    private int scrollY;
    /**
     * Value of scrollY at the start of the current gesture.
     */
    private int downScrollY;
    private boolean dragging;
    /**
     * True from touch down until the first scroll report of that gesture.
     */
    private boolean firstScroll;

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    private void init() {
        // The internal listener is set on super because setOnScrollListener below only stores a
        // caller's listener, so offset tracking can't be replaced.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The caller's listener, if any, still gets every event before the offset is
                // updated.
                if (userListener != null) {
                    userListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (userListener != null) {
                    userListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
                updateScrollY();
            }
        });
    }

    private OnScrollListener userListener;

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        userListener = listener;
    }

    /**
     * The scroll offset is the height of the rows above the first visible one (as far as they
     * have been seen) plus how far that row is cut off.
     */
    private void updateScrollY() {
        // With no rows there is nothing to measure, and scrollY keeps its last value.
        if (getChildCount() == 0) {
            return;
        }
        int first = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            childHeights.put(first + i, getChildAt(i).getHeight());
        }
        View firstChild = getChildAt(0);
        int above = 0;
        for (int i = 0; i < first; i++) {
            // Rows above that were never laid out count as tall as the first visible row. For
            // example, if first is 3, rows 0 to 2 measured 100, 120 and 100, and the first row's
            // top is -30, then scrollY is 320 + 30 = 350.
            above += childHeights.get(i, firstChild.getHeight());
        }
        scrollY = above - firstChild.getTop();
        if (callbacks != null) {
            callbacks.onScrollChanged(scrollY, firstScroll, dragging);
            // Only the first report after touch down is marked as the first scroll.
            firstScroll = false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Watching for ACTION_DOWN here as well catches gestures that a child then consumes, for
        // which onTouchEvent may get no DOWN.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startGesture();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (callbacks != null) {
                    ScrollState state = ScrollState.STOP;
                    // An offset larger than at touch down means the content moved towards its end,
                    // which is reported as UP; an equal offset stays STOP.
                    if (scrollY > downScrollY) {
                        state = ScrollState.UP;
                    } else if (scrollY < downScrollY) {
                        state = ScrollState.DOWN;
                    }
                    callbacks.onUpOrCancelMotionEvent(state);
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void startGesture() {
        // The same down can arrive through both onInterceptTouchEvent and onTouchEvent, and this
        // guard makes sure the gesture starts only once.
        if (dragging) {
            return;
        }
        dragging = true;
        firstScroll = true;
        downScrollY = scrollY;
        if (callbacks != null) {
            callbacks.onDownMotionEvent();
        }
    }
}

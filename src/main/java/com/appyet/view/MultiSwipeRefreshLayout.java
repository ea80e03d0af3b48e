package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A SwipeRefreshLayout whose swipe may start from any of several children: the swipe starts only
 * when the visible one of them is scrolled to its top.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    private View[] swipeableChildren;

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Call after the children are inflated; an id that is not found leaves a null entry, which
     * canChildScrollUp skips.
     */
    public void setSwipeableChildren(int... ids) {
        swipeableChildren = new View[ids.length];
        for (int i = 0; i < ids.length; i++) {
            swipeableChildren[i] = findViewById(ids[i]);
        }
    }

    @Override
    public boolean canChildScrollUp() {
        // Until setSwipeableChildren is called, the usual single-child check applies.
        if (swipeableChildren == null) {
            return super.canChildScrollUp();
        }
        for (View view : swipeableChildren) {
            // Returning false lets the swipe start: a shown child that cannot scroll further up is
            // at its top.
            if (view != null && view.isShown() && !view.canScrollVertically(-1)) {
                return false;
            }
        }
        // No shown child is at its top, so the swipe is left to the children.
        return true;
    }
}

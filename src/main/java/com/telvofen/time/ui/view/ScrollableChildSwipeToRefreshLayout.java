/*
 * Swipe-to-refresh layout whose check for whether the child can scroll up comes from a listener.
 * When canChildScrollUp returns true, the pull-down gesture scrolls the child instead of starting
 * a refresh.
 */
package com.telvofen.time.ui.view;

import android.content.Context;
import android.util.AttributeSet;

public class ScrollableChildSwipeToRefreshLayout extends ColoredSwipeRefreshLayout {

    private IsChildScrollUpListener isChildScrollUpListener;

    public ScrollableChildSwipeToRefreshLayout(Context context) {
        super(context);
    }

    public ScrollableChildSwipeToRefreshLayout(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    public boolean canChildScrollUp() {
        // Without a listener the child counts as at its top, so a pull down may always start a
        // refresh.
        return (isChildScrollUpListener == null) ? false : isChildScrollUpListener.isChildScrollUp();
    }

    public void setChildScrollUpListener(IsChildScrollUpListener isChildScrollUpListener) {
        this.isChildScrollUpListener = isChildScrollUpListener;
    }

    public interface IsChildScrollUpListener {
        /**
         *  Return whether the child view in the SwipeRefreshLayout can be scrolled up.
         */
        boolean isChildScrollUp();
    }
}

/*
 * Switches between a progress bar and one main view. addView records each child's position as it
 * is added, and setLoadingState displays the matching child.
 */
package com.telvofen.time.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ViewSwitcher;

public class ViewAndPreloader extends ViewSwitcher {
    private int mIndex = 0;
    private int mPreloaderIndex;
    private int mMainViewIndex;

    public ViewAndPreloader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Positions come from a running count of additions, not from the index argument, so they are
     * correct only when children are appended. A second child of the same kind overwrites the
     * position recorded for the first.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        if (child instanceof ProgressBar) {
            mPreloaderIndex = mIndex++;
        } else {
            mMainViewIndex = mIndex++;
        }
    }

    public void setLoadingState(boolean loading) {
        setDisplayedChild(loading ? mPreloaderIndex : mMainViewIndex);
    }
}

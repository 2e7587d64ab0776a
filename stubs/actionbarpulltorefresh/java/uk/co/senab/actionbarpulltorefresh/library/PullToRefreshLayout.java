/*
 * Stand-in for ActionBar-PullToRefresh (uk.co.senab.actionbarpulltorefresh), which no registry
 * serves: a FrameLayout whose children, when pullable and none of their views is scrolled down,
 * can be pulled down. A pull of the options' distance starts a refresh: the header is shown (by the transformer
 * or over the layout's top) and the listener is told; lifting the finger hides the header.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {

    private Options options;
    private OnRefreshListener listener;
    private boolean childrenPullable;
    private View headerView;
    private float downY;
    private boolean pulling;
    private boolean refreshing;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setup(Activity activity, Options options, OnRefreshListener listener, boolean allChildrenPullable) {
        this.options = options;
        this.listener = listener;
        this.childrenPullable = allChildrenPullable;
        if (options.headerLayout != 0) {
            headerView = LayoutInflater.from(activity).inflate(options.headerLayout, this, false);
            headerView.setVisibility(GONE);
            addView(headerView);
        }
        if (options.headerTransformer != null) {
            options.headerTransformer.onViewCreated(activity, headerView);
        }
    }

    public void destroyManually() {
        if (headerView != null) {
            removeView(headerView);
            headerView = null;
        }
        options = null;
        listener = null;
        refreshing = false;
    }

    private boolean canPull() {
        return options != null && childrenPullable && !scrolledDown(this);
    }

    /** Whether a shown view in the group is scrolled away from its top. */
    private boolean scrolledDown(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child == headerView || child.getVisibility() != VISIBLE) continue;
            if (child.canScrollVertically(-1)) return true;
            if (child instanceof ViewGroup && scrolledDown((ViewGroup) child)) return true;
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!pulling && canPull() && ev.getY() - downY > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    pulling = true;
                }
                break;
        }
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return canPull();
            case MotionEvent.ACTION_MOVE:
                if (options != null && !refreshing && ev.getY() - downY >= refreshDistance()) {
                    startRefresh();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                // Lifting or cancelling the finger ends the refresh and hides the header in this
                // stub. In the library, a refresh that has started stays on until the app calls
                // setRefreshComplete().
                stopRefresh();
                return true;
        }
        return super.onTouchEvent(ev);
    }

    private float refreshDistance() {
        int headerHeight = headerView != null && headerView.getHeight() > 0 ? headerView.getHeight()
                : Math.round(48 * getResources().getDisplayMetrics().density);
        return options.scrollDistance * headerHeight;
    }

    private void startRefresh() {
        refreshing = true;
        if ((options.headerTransformer == null || !options.headerTransformer.showHeaderView()) && headerView != null) {
            headerView.setVisibility(VISIBLE);
            headerView.bringToFront();
        }
        if (listener != null) {
            listener.onRefreshStarted(this);
        }
    }

    private void stopRefresh() {
        if (!refreshing || options == null) return;
        refreshing = false;
        if ((options.headerTransformer == null || !options.headerTransformer.hideHeaderView()) && headerView != null) {
            headerView.setVisibility(GONE);
        }
    }
}

/*
 * Stand-in for ActionBar-PullToRefresh (uk.co.senab.actionbarpulltorefresh), which no registry
 * serves: decides how the refresh header shows. showHeaderView/hideHeaderView return true when the
 * transformer showed or hid it itself; on false the layout shows the header view over its top.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;

public abstract class HeaderTransformer {

    public void onViewCreated(Activity activity, View headerView) {
    }

    public boolean showHeaderView() {
        return false;
    }

    public boolean hideHeaderView() {
        return false;
    }
}

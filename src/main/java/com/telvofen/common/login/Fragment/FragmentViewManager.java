/*
 * Shows views by placing them in a fragment container, tagged with their class's toString(). show
 * skips a fragment whose class tag the container already holds.
 */
package com.telvofen.common.login.Fragment;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

public class FragmentViewManager implements IViewManager {

    private final IFragmentContainer fragmentContainer;

    public FragmentViewManager(IFragmentContainer fragmentContainer) {

        this.fragmentContainer = fragmentContainer;
    }

    public void show(IView view) {
        // Views that are not Fragments are ignored.
        if (view instanceof Fragment) {
            Fragment fragment = (Fragment)view;

            if (!fragmentContainer.contains(fragment.getClass().toString())) {
                // Dialog fragments go through the container's add, and all other fragments through
                // push.
                if (fragment instanceof DialogFragment) {
                    fragmentContainer.add(fragment, fragment.getClass().toString());
                } else {
                    fragmentContainer.push(fragment, fragment.getClass().toString());
                }
            }
        }
    }

    public void pop() {
        fragmentContainer.pop();
    }

    public void popTo(String tag) {
        fragmentContainer.popTo(tag);
    }
}

/*
 * Implements the login library's fragment container on top of an Android FragmentManager, placing
 * screens in the view whose id is navigationSheet. push replaces the shown fragment and records a
 * back-stack entry named by the tag, and pop, popTo and containsOnTop all work from that same back
 * stack; add attaches a fragment with no container view and no back-stack entry. Both add and push
 * first hide the soft keyboard of the fragment named by the top back-stack entry. Back-button
 * callbacks fire only when triggerBackButton is called.
 */
package com.telvofen.time.activity;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.telvofen.common.login.Fragment.IFragmentContainer;
import com.telvofen.common.login.ResultBundle.BundleBuilder;
import com.telvofen.common.login.ResultBundle.IBundleResultCallback;
import com.telvofen.common.login.Utils.TextUtils;
import com.telvofen.time.R;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ActivityFragmentContainer implements IFragmentContainer {
    private static final Logger LOG = Logger.getLogger(ActivityFragmentContainer.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());

    private final FragmentManager fragmentManager;
    /**
     * Id of the layout view that push replaces fragments in.
     */
    private int navigationSheet;
    private final InputMethodManager inputMethodManager;
    private final Context context;

    /**
     * Picks the enter animation at each push; changed only through disableAnimation and
     * enableAnimation.
     */
    private boolean isAnimationEnabled = true;
    private List<IBundleResultCallback> backButtonCallbacks = new ArrayList<>();

    public ActivityFragmentContainer(FragmentManager fragmentManager, int navigationSheet,
                                     InputMethodManager inputMethodManager,
                                     Context context) {

        this.fragmentManager = fragmentManager;
        this.navigationSheet = navigationSheet;
        this.inputMethodManager = inputMethodManager;
        this.context = context;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void addBackButtonCallback(IBundleResultCallback callback) {
        backButtonCallbacks.add(callback);
    }

    @Override
    public void add(Fragment fragment, String tag) {
        LOG.info("Add fragment to container: " + fragment.getClass().getName());
        hideKeyboard();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(fragment, tag);
        // Commits even after the host state was saved, so the change can be lost on restore; with
        // no back-stack entry, pop cannot undo it.
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void push(Fragment fragment, String tag) {
        LOG.info("Push fragment to container: " + fragment.getClass().getName());
        hideKeyboard();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(isAnimationEnabled ? R.anim.slide_in_in : R.anim.fast_slide_in_in,
                R.anim.slide_in_out, R.anim.slide_out_in, R.anim.slide_out_out);
        // The tag doubles as the back-stack entry name, which containsOnTop, popTo and
        // hideKeyboard look up by.
        fragmentTransaction.addToBackStack(tag);
        fragmentTransaction.replace(navigationSheet, fragment, tag);
        fragmentTransaction.commit();
    }

    @Override
    public void pop() {
        LOG.info("Pop top fragment from fragment container");
        fragmentManager.popBackStack();
    }

    @Override
    public void popTo(String tag) {
        LOG.info("Pop all fragments to: " + tag);
        // Flag 0 pops the entries above the newest entry with this name but keeps that entry; if
        // no entry has the name, nothing is popped.
        fragmentManager.popBackStack(tag, 0);
    }

    public void disableAnimation() {
        isAnimationEnabled = false;
    }

    public void enableAnimation() {
        isAnimationEnabled = true;
    }

    @Override
    public boolean contains(String tag) {
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        return fragment != null;
    }

    @Override
    public boolean containsOnTop(String tag) {
        // Only the newest back-stack entry's name is compared, ignoring case; an empty stack gives
        // false even when fragments were attached with add.
        return fragmentManager.getBackStackEntryCount() > 0
                && TextUtils.isEqualCaseInsensitive(fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName(), tag);
    }

    @Override
    public Fragment get(String tag) {
        return fragmentManager.findFragmentByTag(tag);
    }

    public void triggerBackButton() {
        BundleBuilder bundleBuilder = new BundleBuilder();
        bundleBuilder.withSuccess();
        bundleBuilder.withAction("back");
        bundleBuilder.emit(backButtonCallbacks);
    }

    private void hideKeyboard() {
        // Only the fragment on top of the back stack is used, found through its entry name; with
        // an empty stack or no view the keyboard is left alone.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            String tag = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
            Fragment fragment = fragmentManager.findFragmentByTag(tag);
            if (fragment != null && fragment.getView() != null) {
                inputMethodManager.hideSoftInputFromWindow(fragment.getView().getWindowToken(), 0);
            }
        }
    }
}

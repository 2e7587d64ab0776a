/*
 * Wraps an androidx FragmentManager as a fragment container that adds fragments by tag. `add`
 * commits a fragment with no back stack entry. `push` also records a back stack entry named by the
 * tag, and `pop` and `popTo` unwind those entries. `contains` and `get` look fragments up by tag.
 * `containsOnTop` compares the tag, ignoring case, with the name of the newest back stack entry,
 * so it only recognises fragments added through `push`.
 */
package com.telvofen.time.activity;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.telvofen.common.login.Fragment.IFragmentContainer;
import com.telvofen.common.login.ResultBundle.IBundleResultCallback;
import com.telvofen.common.login.Utils.TextUtils;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class SimpleFragmentContainer implements IFragmentContainer {
    private static final Logger LOG = Logger.getLogger(SimpleFragmentContainer.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());
    /**
     * Callbacks are kept in registration order, and registering the same callback twice keeps both
     * entries.
     */
    private List<IBundleResultCallback> backButtonCallbacks = new ArrayList<>();
    private final FragmentManager fragmentManager;
    private final Context context;

    public SimpleFragmentContainer(
            final FragmentManager fragmentManager,
            final Context context
    ) {
        this.fragmentManager = fragmentManager;
        this.context = context;
    }

    @Override
    public Context getContext() {
        return this.context;
    }

    public void disableAnimation() {
    }

    public void enableAnimation() {
    }

    @Override
    public void addBackButtonCallback(final IBundleResultCallback backButtonCallback) {
        this.backButtonCallbacks.add(backButtonCallback);
    }

    @Override
    public void add(final Fragment fragment, final String tag) {
        LOG.info("Add fragment to container: " +  fragment.getClass().getName());
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The tag-only overload attaches the fragment without a container view id, so this call
        // places no view into a layout; the tag is what `contains` and `get` later find it by.
        transaction.add(fragment, tag);
        // `commit` schedules the transaction rather than running it at once, so `contains` or
        // `get` called right after may not see the fragment yet.
        transaction.commit();
    }

    @Override
    public void push(final Fragment fragment, final String tag) {
        LOG.info("Push fragment to container: " +  fragment.getClass().getName());
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The tag doubles as the back stack entry name, which is what `containsOnTop` and `popTo`
        // match against.
        transaction.addToBackStack(tag);
        transaction.add(fragment, tag);
        transaction.commit();
    }

    @Override
    public boolean contains(final String tag) {
        return fragmentManager.findFragmentByTag(tag) != null;
    }

    @Override
    public boolean containsOnTop(final String tag) {
        // An empty back stack means nothing was pushed, so no tag counts as on top, even if
        // fragments were added with `add`.
        if(this.fragmentManager.getBackStackEntryCount() > 0) {
            // The newest entry sits at count minus one; after three pushes the count is 3 and the
            // top entry is at index 2.
            final FragmentManager.BackStackEntry topEntry = this.fragmentManager.getBackStackEntryAt(this.fragmentManager.getBackStackEntryCount() - 1);
            return TextUtils.isEqualCaseInsensitive(topEntry.getName(), tag);
        } else {
            return false;
        }
    }

    @Override
    public Fragment get(final String tag) {
        return this.fragmentManager.findFragmentByTag(tag);
    }

    @Override
    public void pop() {
        LOG.info("Pop top fragment from fragment container");
        // Only back stack entries are popped, so fragments attached through `add` stay; the pop is
        // also scheduled rather than immediate.
        fragmentManager.popBackStack();
    }

    @Override
    public void popTo(final String tag) {
        LOG.info("Pop all fragments to: " +  tag);
        // Flags of 0 pop the entries above the newest entry with this name and keep that entry
        // itself; if no entry has the name, nothing is popped.
        this.fragmentManager.popBackStack(tag, 0);
    }
}

/*
 * Implements IFragmentContainer with methods that do nothing, so a caller can hold a container
 * without null checks.
 */
package com.telvofen.common.login.Fragment;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.telvofen.common.login.ResultBundle.IBundleResultCallback;

//NullObject pattern
class NullFragmentContainer implements IFragmentContainer {

    // IFragmentContainer implementation
    @Override public void add(Fragment fragment, String tag) {}
    @Override public void popTo(String tag) {}
    @Override public void push(Fragment fragment, String tag) {}
    @Override public void pop() {}
    /**
     * Lookups report an empty container: no fragment for any tag and no context.
     */
    @Override public Fragment get(String tag) {
        return null;
    }
    @Override public boolean containsOnTop(String tag) { return false; }
    @Override public boolean contains(String tag) { return false; }
    @Override public void addBackButtonCallback(IBundleResultCallback callback) {}
    @Override public Context getContext() { return null; }
}

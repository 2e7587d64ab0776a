/*
 * Abstracts a stack of fragments keyed by string tags: push and pop change the stack, popTo
 * unwinds to a tag, add is a separate entry used for dialogs, and lookups work by tag.
 */
package com.telvofen.common.login.Fragment;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.telvofen.common.login.ResultBundle.IBundleResultCallback;

public interface IFragmentContainer {
    void push(Fragment fragment, String tag);
    void pop();
    void popTo(String tag);
    void add(Fragment view, String tag);
    boolean contains(String tag);
    boolean containsOnTop(String tag);
    Fragment get(String tag);
    void addBackButtonCallback(IBundleResultCallback result);
    Context getContext();
}

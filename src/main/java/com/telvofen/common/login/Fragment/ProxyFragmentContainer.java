/*
 * Stands in for a fragment container that may only be supplied later, forwarding every container
 * operation to the current delegate. The delegate starts as a NullFragmentContainer until
 * setFragmentContainer replaces it. Back button callbacks are kept in the proxy's own list, not on
 * the delegate. Subscribers registered before or after the swap therefore receive events once a
 * real container forwards them.
 */
package com.telvofen.common.login.Fragment;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.telvofen.common.login.ResultBundle.IBundleResultCallback;
import com.telvofen.common.login.ResultBundle.IResultBundle;

import java.util.ArrayList;
import java.util.List;

public class ProxyFragmentContainer implements IFragmentContainer {

    private IFragmentContainer fragmentContainer;
    /**
     * Owned by the proxy and never cleared; each delegate set through setFragmentContainer is
     * hooked up to this same list.
     */
    private List<IBundleResultCallback> backButtonCallbacks = new ArrayList<>();

    public ProxyFragmentContainer() {
        fragmentContainer = new NullFragmentContainer();
    }

    @Override
    public Context getContext() {
        return fragmentContainer.getContext();
    }

    @Override
    public void addBackButtonCallback(IBundleResultCallback callback) {
        backButtonCallbacks.add(callback);
    }

    @Override
    public void add(Fragment fragment, String containerName) {
        fragmentContainer.add(fragment, containerName);
    }

    @Override
    public void push(Fragment fragment, String containerName) {
        fragmentContainer.push(fragment, containerName);
    }

    @Override
    public boolean contains(String containerName) {
        return fragmentContainer.contains(containerName);
    }

    @Override
    public boolean containsOnTop(String containerName) {
        return fragmentContainer.containsOnTop(containerName);
    }

    @Override
    public Fragment get(String containerName) {
        return fragmentContainer.get(containerName);
    }

    @Override
    public void pop() {
        fragmentContainer.pop();
    }

    @Override
    public void popTo(String containerName) {
        fragmentContainer.popTo(containerName);
    }

    public void setFragmentContainer(IFragmentContainer fragmentContainer) {
        // Calling this again with another container adds a further forwarder to that container;
        // the proxy never detaches the forwarder from a previous delegate.
        this.fragmentContainer = fragmentContainer;
        // Forward back button events of the real container to our own subscribers
        fragmentContainer.addBackButtonCallback(new IBundleResultCallback() {
            @Override
            public void trigger(IResultBundle event) {
                // The list is read when the event fires, so callbacks added after
                // setFragmentContainer are reached too.
                for (IBundleResultCallback callback : backButtonCallbacks) {
                    callback.trigger(event);
                }
            }
        });
    }
}

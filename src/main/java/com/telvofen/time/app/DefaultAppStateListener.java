/*
 * Implements AppStateListener with empty onInit, onResume and postCreate bodies, so using it adds
 * no behaviour.
 */
package com.telvofen.time.app;

import com.telvofen.time.base.AppStateListener;

public class DefaultAppStateListener implements AppStateListener {

    @Override
    public void onInit() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void postCreate() {

    }
}

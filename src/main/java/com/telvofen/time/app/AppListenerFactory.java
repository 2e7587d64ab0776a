/*
 * Both factory methods ignore their Context and return a new DefaultAppStateListener, whose
 * callbacks do nothing.
 */
package com.telvofen.time.app;

import android.content.Context;

import com.telvofen.time.base.AppStateListener;

public class AppListenerFactory {
    public static AppStateListener getAppListener(Context ctx) {

        AppStateListener defListener = new DefaultAppStateListener();

        return defListener;
    }

    public static AppStateListener getLoginActivityListener(Context ctx) {

        AppStateListener defListener = new DefaultAppStateListener();

        return defListener;
    }
}

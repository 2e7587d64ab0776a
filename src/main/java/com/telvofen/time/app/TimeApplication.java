/*
 * Runs an optional callback once, after the base Application setup in onCreate.
 */
package com.telvofen.time.app;

import android.app.Application;

public class TimeApplication extends Application {
    /**
     * Checked only in onCreate, so it must be assigned before onCreate runs to take effect.
     */
    protected ICallback createCallback;

    @Override
    public void onCreate() {
        super.onCreate();

        if(createCallback != null)
            createCallback.callback();
    }

    public interface ICallback {
        void callback();
    }
}

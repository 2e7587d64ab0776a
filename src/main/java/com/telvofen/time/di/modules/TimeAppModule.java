package com.telvofen.time.di.modules;

import android.content.Context;

import com.telvofen.time.TelvofenTimeApp;
import com.telvofen.time.core.di.scope.PerApplication;

/**
 * Dagger module that provides objects which will live during the application lifecycle.
 */
public class TimeAppModule {
    private final TelvofenTimeApp application;

    /**
     * Holds the application so the Context outlives any single activity.
     */
    public TimeAppModule(TelvofenTimeApp application) {
        this.application = application;
    }

    @PerApplication public Context provideContext() {
        // The application context is returned, not the application, so consumers cannot hold an
        // activity.
        return application.getApplicationContext();
    }
}

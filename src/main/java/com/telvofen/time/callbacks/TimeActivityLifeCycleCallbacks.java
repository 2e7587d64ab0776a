/*
 * Logs each activity lifecycle transition at debug level, tagged with the activity's simple class
 * name, through a log4j logger built by the project's logger factory. Only the resumed callback
 * does more: it also posts a fresh ApplicationResumedEvent to the default EventBus.
 */
package com.telvofen.time.callbacks;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.telvofen.time.core.events.ApplicationResumedEvent;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;

import org.apache.log4j.Logger;
import org.greenrobot.eventbus.EventBus;

public class TimeActivityLifeCycleCallbacks implements Application.ActivityLifecycleCallbacks {

    /**
     * Shared by every instance; the logger is named with the simple class name rather than the
     * fully qualified one.
     */
    private static final Logger LOG = Logger.getLogger(TimeActivityLifeCycleCallbacks.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        LOG.debug(activity.getClass().getSimpleName() + " onCreate(Bundle)");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        LOG.debug(activity.getClass().getSimpleName() + " onActivityStarted()");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        LOG.debug(activity.getClass().getSimpleName() + " onActivityResumed()");
        // A new event is posted on every resume of any activity, including returns from another
        // screen of the app, so subscribers must tolerate repeated deliveries.
        EventBus.getDefault().post(new ApplicationResumedEvent());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        LOG.debug(activity.getClass().getSimpleName() + " onActivityPaused()");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        LOG.debug(activity.getClass().getSimpleName() + " onActivityStopped()");
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        LOG.debug(activity.getClass().getSimpleName() + " onSaveInstanceState(Bundle)");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        LOG.debug(activity.getClass().getSimpleName() + " onActivityDestroyed()");
    }
}

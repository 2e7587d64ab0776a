/*
 * Static entry point whose answers are fixed. The flag read by isEnabled is not set by any method
 * shown, authorized always returns false, and isSafeForGoodDynamics always returns true.
 */
package com.telvofen.time.core.gd;

import android.app.Activity;

public class GoodDynamics {

    private static boolean useDynamics;

    public static boolean isEnabled() {

        return useDynamics;
    }

    /**
     * Takes no action with the activity or adapter; enable and both setAuthorized overloads
     * likewise change nothing.
     */
    public static void activityInit(Activity activity, GDStateAdapter gdStateAdapter) {

    }

    public static void enable() {

    }

    public static void enable(GDStateAdapter gdStateListener) {

    }

    public static boolean authorized() {
        return false;
    }

    public static void setAuthorized() {

    }

    public static void setAuthorized(boolean foo) {

    }

    public static boolean isSafeForGoodDynamics() {
        return true;
    }
}

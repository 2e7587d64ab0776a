/*
 * Keeps two process-wide flags in a lazily created singleton: whether a PIN has been entered and
 * whether the app counts as being in the background. Both flags are reset together (PIN cleared,
 * background set) from two places: onTrimMemory when the UI is hidden, and the nested receiver on
 * a screen-off broadcast. Other code reads and sets the flags through the getters and setters; the
 * fields are plain, unsynchronized booleans.
 */
package com.telvofen.time.utils;

import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;

import com.telvofen.time.core.utils.TelvoFenLoggerFactory;

import org.apache.log4j.Logger;

public class PassCodeManager implements ComponentCallbacks2 {

    private boolean inBackground;
    private boolean pinEntered;

    /**
     * Starts in the same state that both reset paths produce: in the background with no PIN
     * entered.
     */
    private PassCodeManager() {
        inBackground = true;
        pinEntered = false;
    }

    /**
     * Holder idiom: the nested class is initialized only on the first getInstance call, and JVM
     * class initialization guarantees that exactly one instance is created without explicit
     * locking.
     */
    private static final class PassCodeManagerHolder {
        public static final PassCodeManager INSTANCE = new PassCodeManager();
    }

    public static PassCodeManager getInstance() {
        return PassCodeManagerHolder.INSTANCE;
    }

    public boolean isPinEntered() {
        return pinEntered;
    }

    public void setPinEntered(boolean pinEntered) {
        this.pinEntered = pinEntered;
    }

    public boolean isInBackground() {
        return this.inBackground;
    }

    public void setInBackground(boolean inBackground) {
        this.inBackground = inBackground;
    }

    @Override
    public void onTrimMemory(int level) {
        // Only TRIM_MEMORY_UI_HIDDEN, which the platform sends when all of the app's UI leaves the
        // screen, resets the flags; every other trim level is ignored.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            pinEntered = false;
            inBackground = true;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }

    public static class ScreenOffReceiver extends BroadcastReceiver {
        private static final Logger LOG = Logger.getLogger(ScreenOffReceiver.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());
        /**
         * ACTION_SCREEN_OFF is delivered only to receivers registered in code, so this filter is
         * meant to be passed to registerReceiver together with an instance of this class.
         */
        public static final IntentFilter INTENT_FILTER = new IntentFilter(Intent.ACTION_SCREEN_OFF);

        public ScreenOffReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            // Any exception is logged and swallowed, so a failed reset never propagates out of the
            // broadcast callback.
            try {
                PassCodeManager.getInstance().setPinEntered(false);
                PassCodeManager.getInstance().setInBackground(true);
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }
        }
    }
}

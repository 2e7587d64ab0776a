/*
 * Wraps Toast: toast shows the message for the long duration, using the activity as its context.
 */
package com.telvofen.time.ui.dialog;

import android.app.Activity;
import android.widget.Toast;

/**
 * Short notices shown to the user.
 */
public final class AlertsUtils {

    private AlertsUtils() {
    }

    public static void toast(Activity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}

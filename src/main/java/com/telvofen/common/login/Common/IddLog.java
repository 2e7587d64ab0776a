/*
 * Writes ILog messages to Android logcat under an empty tag, at error or info level.
 */
package com.telvofen.common.login.Common;

import android.util.Log;

public class IddLog implements ILog {
    @Override
    public void error(Object message) {
        Log.e("",(String)message);
    }

    @Override
    public void info(Object message) {
        Log.i("",(String)message);
    }
}

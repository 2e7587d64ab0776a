// Stand-in for the Pendo analytics SDK (sdk.pendo.io), which no package registry serves. Analytics
// is an outside service that is not rebuilt here: this keeps the current visitor and logs the calls
// that PendoAnalyticsService makes; nothing is sent anywhere.
package sdk.pendo.io;

import android.app.Application;
import android.util.Log;

import java.util.Map;

public final class Pendo {
    private static final String TAG = "Pendo";
    private static String visitorId;

    private Pendo() {
    }

    public static void initSdkWithoutVisitor(Application application, String apiKey, Object options) {
        // The key and options are ignored.
        Log.d(TAG, "init for " + application.getPackageName());
    }

    public static void switchVisitor(String visitor, String accountId, Map<String, Object> visitorData,
                                     Map<String, Object> accountData) {
        // visitorData and accountData are dropped.
        visitorId = visitor;
        Log.d(TAG, "visitor " + visitor + " of account " + accountId);
    }

    public static void clearVisitor() {
        visitorId = null;
    }

    public static void track(String event, Map<String, Object> properties) {
        Log.d(TAG, "event " + event + " of visitor " + visitorId + " " + properties);
    }
}

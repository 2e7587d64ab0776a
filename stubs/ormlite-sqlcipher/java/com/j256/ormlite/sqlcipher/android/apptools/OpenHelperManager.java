/*
 * Stand-in for ORMLite's SQLCipher bridge (com.j256.ormlite.sqlcipher.android.apptools), which no
 * registry serves. Only the members the app calls: one helper per process, built with the
 * helper class's (Context, String password) constructor and closed when the last user releases it.
 */
package com.j256.ormlite.sqlcipher.android.apptools;

import android.content.Context;

public class OpenHelperManager {

    private static OrmLiteSqliteOpenHelper helper;
    private static int instanceCount;

    public static synchronized <T extends OrmLiteSqliteOpenHelper> T getHelper(Context context, String password,
                                                                              Class<T> openHelperClass) {
        // A later call's helper class is ignored; ORMLite throws when it differs from the first.
        if (helper == null) {
            try {
                helper = openHelperClass.getConstructor(Context.class, String.class)
                        .newInstance(context.getApplicationContext(), password);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not construct " + openHelperClass, e);
            }
        }
        instanceCount++;
        @SuppressWarnings("unchecked")
        T result = (T) helper;
        return result;
    }

    public static synchronized void releaseHelper() {
        if (--instanceCount <= 0) {
            if (helper != null) {
                helper.close();
            }
            helper = null;
            instanceCount = 0;
        }
    }
}

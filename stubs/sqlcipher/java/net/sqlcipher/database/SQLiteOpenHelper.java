/*
 * Stand-in for SQLCipher for Android (net.sqlcipher), whose native library can't load on the JVM
 * under Robolectric. Only the members the app calls, handed on to Android's SQLiteOpenHelper.
 * It has NO encryption: the password is accepted and ignored. The hook runs when the file is
 * opened, before the version check that leads to onCreate or onUpgrade, as SQLCipher's does.
 */
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper extends android.database.sqlite.SQLiteOpenHelper {

    private final SQLiteDatabaseHook hook;
    private SQLiteDatabase database;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
                            SQLiteDatabaseHook hook) {
        // The cursor factory is ignored in this stub, unlike SQLCipher, which opens the database
        // with the factory it is given.
        super(context, name, null, version);
        this.hook = hook;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    @Override
    public void onConfigure(android.database.sqlite.SQLiteDatabase db) {
        if (hook != null) {
            hook.preKey(wrap(db));
            hook.postKey(wrap(db));
        }
    }

    @Override
    public final void onCreate(android.database.sqlite.SQLiteDatabase db) {
        onCreate(wrap(db));
    }

    @Override
    public final void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(wrap(db), oldVersion, newVersion);
    }

    public SQLiteDatabase getReadableDatabase(String password) {
        return wrap(getReadableDatabase());
    }

    private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        if (database == null || database.getAndroidDatabase() != db) {
            database = new SQLiteDatabase(db);
        }
        return database;
    }
}

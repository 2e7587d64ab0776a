/*
 * Wraps ORMLite's SQLCipher open helper so that every encrypted database it opens gets the same
 * cipher settings, and subclasses receive create and upgrade callbacks through a
 * SQLiteDatabaseHolder rather than the raw SQLCipher database. The constructor installs a hook
 * whose postKey step sets the page size, cipher and key-derivation iteration count once the key
 * has been applied. The static getHelper and releaseHelper go through ORMLite's OpenHelperManager,
 * which counts helper users, so each getHelper call should be matched by a releaseHelper call.
 */
package com.telvofen.time.db;

import android.content.Context;

import com.j256.ormlite.sqlcipher.android.apptools.OpenHelperManager;
import com.j256.ormlite.support.ConnectionSource;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

public abstract class OrmLiteSqliteOpenHelper extends com.j256.ormlite.sqlcipher.android.apptools.OrmLiteSqliteOpenHelper {
    public OrmLiteSqliteOpenHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int databaseVersion, File datasource, String password) {
        // Passes null for the cursor factory and the database file, so the factory and datasource
        // arguments have no effect here; only the context, name, version, password and hook reach
        // the parent.
        super(context, databaseName, (SQLiteDatabase.CursorFactory) null, databaseVersion, (File) null, password, new SQLiteDatabaseHook() {
                @Override
                public void preKey(SQLiteDatabase database) {
                }

                @Override
                public void postKey(SQLiteDatabase database) {
                    database.rawExecSQL(String.format("PRAGMA cipher_page_size = %s;", 2048));
                    database.rawExecSQL(String.format("PRAGMA cipher = '%s';", "aes-128-cfb"));
                    database.rawExecSQL(String.format("PRAGMA kdf_iter = %s;", 20000));
                }
            });
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource source) {
        // Wraps the raw database in a SQLiteDatabaseHolder and hands it to the abstract overload
        // below, which is the one subclasses implement.
        onCreate(new SQLiteDatabaseHolder(database), source);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource source, int oldVersion, int newVersion) {
        onUpgrade(new SQLiteDatabaseHolder(database), source, oldVersion, newVersion);
    }

    @Override
    public SQLiteDatabase getReadableDatabase(String password) {
        return super.getReadableDatabase(password);
    }

    public static void releaseHelper() {
        OpenHelperManager.releaseHelper();
    }

    /**
     * Synchronized so that concurrent first calls share one helper; the unchecked cast holds
     * because the manager builds the helper from openHelperClass.
     */
    public static synchronized <T extends OrmLiteSqliteOpenHelper> T getHelper(Context context, String password, Class<T> openHelperClass) {
        return (T) OpenHelperManager.getHelper(context, password, openHelperClass);
    }

    public abstract void onCreate(SQLiteDatabaseHolder database, ConnectionSource connectionSource);

    public abstract void onUpgrade(SQLiteDatabaseHolder database, ConnectionSource connectionSource, int oldVersion, int newVersion);
}

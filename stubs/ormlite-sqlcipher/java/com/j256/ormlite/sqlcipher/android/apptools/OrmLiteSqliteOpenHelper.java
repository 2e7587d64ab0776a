/*
 * Stand-in for ORMLite's SQLCipher bridge (com.j256.ormlite.sqlcipher.android.apptools), which no
 * registry serves. Only the members the app calls: it hands on to the SQLCipher stand-in (plain
 * Android SQLite, no encryption) and to the real ormlite-android's AndroidConnectionSource.
 */
package com.j256.ormlite.sqlcipher.android.apptools;

import android.content.Context;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;

import java.io.File;
import java.sql.SQLException;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

public abstract class OrmLiteSqliteOpenHelper extends SQLiteOpenHelper {

    protected AndroidConnectionSource connectionSource = new AndroidConnectionSource(this);

    public OrmLiteSqliteOpenHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory,
                                   int databaseVersion, File configFile, String password, SQLiteDatabaseHook hook) {
        // configFile and password are ignored, so no table config is read and the file opens
        // without a key.
        super(context, databaseName, factory, databaseVersion, hook);
    }

    public abstract void onCreate(SQLiteDatabase database, ConnectionSource connectionSource);

    public abstract void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion,
                                   int newVersion);

    public ConnectionSource getConnectionSource() {
        return connectionSource;
    }

    /**
     * While the database opens, the DAOs run on the database being opened (a saved connection),
     * since opening it again from inside onCreate or onUpgrade is refused.
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {
        DatabaseConnection conn = save(db);
        try {
            onCreate(db, connectionSource);
        } finally {
            connectionSource.clearSpecialConnection(conn);
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DatabaseConnection conn = save(db);
        try {
            onUpgrade(db, connectionSource, oldVersion, newVersion);
        } finally {
            connectionSource.clearSpecialConnection(conn);
        }
    }

    private DatabaseConnection save(SQLiteDatabase db) {
        DatabaseConnection conn = new AndroidDatabaseConnection(db.getAndroidDatabase(), true);
        try {
            connectionSource.saveSpecialConnection(conn);
        } catch (SQLException e) {
            throw new IllegalStateException("Could not save the connection of the database being opened", e);
        }
        return conn;
    }

    @Override
    public void close() {
        super.close();
        connectionSource.close();
    }
}

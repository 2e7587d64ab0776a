/*
 * Opens a SQLCipher database with a password so that the helper's version check runs the given
 * migrations, passing a hook for key-time work.
 */
package com.telvofen.time.db

import android.content.Context
import com.telvofen.time.dao.util.migration.Migration
import com.telvofen.time.dao.util.migration.Migration.Companion.executeFromVersion
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteDatabaseHook
import net.sqlcipher.database.SQLiteOpenHelper

internal class Migrator(
    context: Context,
    name: String,
    version: Int,
    hook: SQLiteDatabaseHook = EmptyHook,
    private val migrations: Iterable<Migration> = sortedSetOf()
) : SQLiteOpenHelper(context, name, null, version, hook) {

    override fun onCreate(db: SQLiteDatabase) {}
    /**
     * oldVersion is the version stored in the database, and only migrations above it run.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        migrations.executeFromVersion(oldVersion, SQLiteDatabaseHolder(db))
    }

    /**
     * Opening the database is what triggers onCreate or onUpgrade, and both the database and the
     * helper are closed right after.
     */
    fun migrate(password: String) {
        //Methods to onCreate and onUpgrade will be called if needed
        getReadableDatabase(password).close()
        close()
    }
}

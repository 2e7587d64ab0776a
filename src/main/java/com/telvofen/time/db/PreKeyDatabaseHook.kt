/*
 * SQLCipher hook base with a no-op postKey, so implementers supply only preKey.
 */
package com.telvofen.time.db

import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteDatabaseHook

internal interface PreKeyDatabaseHook : SQLiteDatabaseHook {
    override fun postKey(database: SQLiteDatabase) {}
}

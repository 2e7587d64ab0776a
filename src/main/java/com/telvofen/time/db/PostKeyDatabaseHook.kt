/*
 * SQLCipher hook base with a no-op preKey, so implementers supply only postKey.
 */
package com.telvofen.time.db

import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteDatabaseHook

internal interface PostKeyDatabaseHook : SQLiteDatabaseHook {
    override fun preKey(database: SQLiteDatabase) {}
}

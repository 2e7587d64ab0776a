/*
 * Mutable wrapper that passes an opened SQLCipher database to migrations.
 */
package com.telvofen.time.db

import net.sqlcipher.database.SQLiteDatabase

class SQLiteDatabaseHolder(var database: SQLiteDatabase)

/*
 * Describes one database: its version, its name, the file name "name.db", and a password fetched
 * from the supplier on every read.
 */
package com.telvofen.time.dao.util

sealed class DbConfig(private val passwordSupplier: DbPasswordSupplier) {
    abstract val version: Int
    abstract val name: String
    val password: String
        get() = passwordSupplier.get()
    val nameExt: String
        get() = "$name.db"
}

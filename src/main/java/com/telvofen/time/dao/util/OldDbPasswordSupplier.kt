/*
 * Password supplier that returns one fixed string for the legacy database.
 */
package com.telvofen.time.dao.util

object OldDbPasswordSupplier : DbPasswordSupplier {
    override fun get() = "<LEGACY_DB_PASSWORD>"
}

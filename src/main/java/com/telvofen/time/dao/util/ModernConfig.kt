/*
 * Configuration of the current database, version 13, with its password source passed in.
 */
package com.telvofen.time.dao.util

class ModernConfig(passwordSupplier: DbPasswordSupplier) : DbConfig(passwordSupplier) {
    override val version = 13
    override val name: String = "TelvofenTimeX"
}

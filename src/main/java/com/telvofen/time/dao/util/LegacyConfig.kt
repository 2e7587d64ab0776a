/*
 * Fixed configuration of the legacy database, version 11, using OldDbPasswordSupplier's constant
 * password.
 */
package com.telvofen.time.dao.util

object LegacyConfig : DbConfig(OldDbPasswordSupplier) {
    override val version = 11
    override val name: String = "TelvofenTime"
}

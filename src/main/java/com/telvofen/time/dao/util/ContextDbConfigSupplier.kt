/*
 * Picks the database configuration from the database files that already exist: legacy only gives
 * LegacyConfig, modern only or neither gives ModernConfig, and both present throws.
 */
package com.telvofen.time.dao.util

import android.content.Context

object ContextDbConfigSupplier {
    fun getDbConfig(supplier: Context): DbConfig {
        val state = getDbExistingState(supplier)
        return getDbConfig(state, supplier)
    }

    private fun getDbExistingState(context: Context): DbExistingState {
        val old = context.getDatabasePath(LegacyConfig.nameExt).exists()
        // Only the file name is read here, so the supplier's get() never runs and this check
        // creates no key or password file.
        val new = context.getDatabasePath(ModernConfig(KeyStoreDbPasswordSupplier(context)).nameExt)
            .exists()

        return DbExistingState.from(old, new)
    }

    private fun getDbConfig(state: DbExistingState, context: Context): DbConfig = when (state) {
        DbExistingState.LEGACY -> LegacyConfig
        DbExistingState.INVALID_CONFIG -> throw IllegalArgumentException("There are old and new database file: ${DbExistingState.INVALID_CONFIG}")
        DbExistingState.MODERN, DbExistingState.NO_DATABASE -> ModernConfig(KeyStoreDbPasswordSupplier(context))
    }
}

/*
 * Static pass-throughs to DatabaseHelper setup and release, plus a size query for the app database
 * file.
 */
package com.telvofen.time.utils

import android.content.Context
import com.telvofen.time.dao.DatabaseHelper
import com.telvofen.time.dao.util.ContextDbConfigSupplier

/**
 * Wrapper around [DatabaseHelper].
 */
class DatabaseHelperProxy {
    companion object {
        fun initHelper(context: Context) {
            DatabaseHelper.initHelper(context)
        }

        fun releaseHelper() {
            DatabaseHelper.releaseHelper()
        }

        fun getDatabaseSize(context: Context): Long {
            val databasePath = context.getDatabasePath(ContextDbConfigSupplier.getDbConfig(context).nameExt)
            // Gives the file length in bytes, or 0 when the file named by the context's database
            // config does not exist yet.
            return if (databasePath.exists()) {
                databasePath.length()
            } else {
                0
            }
        }
    }
}

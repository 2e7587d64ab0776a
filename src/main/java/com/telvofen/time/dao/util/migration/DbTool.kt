/*
 * Declares an encrypt step and the schema version below which databases get encrypted.
 */
package com.telvofen.time.dao.util.migration

import android.content.Context

interface DbTool {
    fun encrypt(context: Context)
    companion object {
        const val ENCRYPT_VERSION = 12
    }
}

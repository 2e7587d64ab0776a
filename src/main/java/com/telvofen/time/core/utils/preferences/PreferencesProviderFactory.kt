/*
 * Returns an encrypted provider, first moving the plain store's supported entries into it and
 * clearing that store on every call.
 */
package com.telvofen.time.core.utils.preferences

import android.content.Context

object PreferencesProviderFactory : BasePreferenceProviderFactory() {
    override fun createProvider(context: Context): PreferencesProvider {
        val sharedPreferencesProvider = SharedPreferencesProvider(context)
        return EncryptedPreferenceProvider(context).also {
            movePreferences(sharedPreferencesProvider, it)
        }
    }
}

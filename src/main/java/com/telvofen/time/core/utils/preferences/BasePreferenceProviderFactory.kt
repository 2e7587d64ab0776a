/*
 * Copies the old provider's non-null entries into the new provider and then empties the old one.
 * Subclasses use this as a one-way migration step when they build their provider.
 */
package com.telvofen.time.core.utils.preferences

import android.content.Context

import com.telvofen.time.core.utils.TelvoFenLoggerFactory
import com.telvofen.time.core.utils.PreferencesManager

import java.util.LinkedHashMap

import org.apache.log4j.Logger

abstract class BasePreferenceProviderFactory {
    private val LOG = Logger.getLogger(PreferencesManager::class.java.simpleName, TelvoFenLoggerFactory.getInstance())

    protected fun movePreferences(oldProvider: PreferencesProvider, newProvider: PreferencesProvider) {
        val preferences: MutableMap<String, Any> = LinkedHashMap()
        for ((key, value) in oldProvider.all) {
            // Null values carry no type to dispatch on, so they are dropped.
            if (value == null) {
                continue
            }
            preferences[key] = value
        }
        for ((key, value) in preferences) {
            // Only String, Int, Boolean and Long values are carried over. Any other type is only
            // logged, and it is still lost when the source is cleared below.
            when (value) {
                is String -> {
                    newProvider.putString(key, value)
                }
                is Int -> {
                    newProvider.putInt(key, value)
                }
                is Boolean -> {
                    newProvider.putBoolean(key, value)
                }
                is Long -> {
                    newProvider.putLong(key, value)
                }
                else -> {
                    LOG.warn("Unknown value type. ${value.javaClass}")
                }
            }
        }

        // This runs after all the puts, so the source is emptied even when some values were
        // skipped.
        oldProvider.clear()
    }

    abstract fun createProvider(context: Context): PreferencesProvider
}

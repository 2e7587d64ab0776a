/*
 * Implements PreferencesProvider on top of an EncryptedSharedPreferences file named after the app
 * package, so keys and values are stored encrypted under a master key held in the Android
 * Keystore. Getters read straight through with the caller's default. Each put opens its own editor
 * and applies it asynchronously, so several puts are never grouped into one write.
 */
package com.telvofen.time.core.utils.preferences

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

class EncryptedPreferenceProvider(context: Context) : PreferencesProvider {
    private val masterKeyAlias: String
    val preferences: SharedPreferences
    private val fileName = "${context.packageName}_encrypted_preferences"

    init {
        // getOrCreate reuses the existing key under this alias on later runs and creates one only
        // when it is absent. A different key would make the stored file unreadable.
        masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)

        // Keys use deterministic AES256-SIV, so the same key name always maps to the same stored
        // entry and lookups work. Values use AES256-GCM.
        preferences = EncryptedSharedPreferences.create(
                fileName,
                masterKeyAlias,
                context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
    }

    override fun putBoolean(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }

    override fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return preferences.getBoolean(key, defaultValue)
    }

    override fun putLong(key: String, value: Long) {
        preferences.edit().putLong(key, value).apply()
    }

    override fun getLong(key: String, defaultValue: Long): Long {
        return preferences.getLong(key, defaultValue)
    }

    override fun putInt(key: String, value: Int) {
        preferences.edit().putInt(key, value).apply()
    }

    override fun getInt(key: String, defaultValue: Int): Int {
        return preferences.getInt(key, defaultValue)
    }

    /**
     * A null value removes the key, as in plain SharedPreferences.
     */
    override fun putString(key: String, value: String?) {
        preferences.edit().putString(key, value).apply()
    }

    override fun getString(key: String, defaultValue: String?): String? {
        return preferences.getString(key, defaultValue)
    }

    override fun getAll(): Map<String, *> {
        return preferences.all
    }

    override fun clear() {
        // Uses commit rather than apply, so the file is cleared synchronously before this method
        // returns.
        preferences.edit().clear().commit()
    }
}

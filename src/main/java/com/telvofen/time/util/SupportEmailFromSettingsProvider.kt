/*
 * Returns the support email from settings by reading the name of the setting with a fixed id. If
 * the setting is missing, or its name is null, empty or whitespace, a built-in default is returned
 * instead.
 */
package com.telvofen.time.util

import com.telvofen.time.core.settings.SettingsService

/**
 * Read support email from Settings
 */
class SupportEmailFromSettingsProvider : Provider<String> {

    override fun provide(): String {
        return SettingsService.getSetting(SUPPORT_EMAIL_SETTING_ID)?.name.let {
            if (it.isNullOrBlank()) {
                DEFAULT_SUPPORT_EMAIL
            } else {
                it
            }
        }
    }

    private companion object {
        const val SUPPORT_EMAIL_SETTING_ID = "supportemail"
        const val DEFAULT_SUPPORT_EMAIL = "mobile-feedback@support.example"
    }
}

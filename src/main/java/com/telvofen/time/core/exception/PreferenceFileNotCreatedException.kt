/*
 * Signals that the preferences file was not created, and supplies a default message.
 */
package com.telvofen.time.core.exception

class PreferenceFileNotCreatedException(message: String = "Preferences file was not created.") : PreferenceException(message)

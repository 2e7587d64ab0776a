/*
 * Signals a failed preferences read and can attach the underlying cause.
 */
package com.telvofen.time.core.exception

class CanNotReadPreferencesException(message: String) : PreferenceException(message) {
    constructor(message: String, e: Throwable) : this(message) {
        initCause(e)
    }
}

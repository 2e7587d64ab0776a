/*
 * Sealed unchecked base for preference errors, so its subclasses must share its package and
 * module.
 */
package com.telvofen.time.core.exception

sealed class PreferenceException(message: String) : RuntimeException(message)

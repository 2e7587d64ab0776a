/*
 * Pairs an optional result value with an optional throwable; both default to null.
 */
package com.telvofen.time.core.model

class DataWrapper<T>(
        val data: T? = null,
        val throwable: Throwable? = null
)

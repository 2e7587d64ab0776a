package com.telvofen.time.util

/**
 * Simple functional interface, which provides a specific value.
 */
fun interface Provider<T> {
    /**
     * As a fun interface, this can be implemented with a lambda.
     */
    fun provide(): T
}

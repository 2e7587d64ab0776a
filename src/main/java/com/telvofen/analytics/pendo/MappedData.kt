/*
 * Lets a caller supply visitor or account data as a string-keyed map.
 */
package com.telvofen.analytics.pendo

interface MappedData {
    fun asMap(): Map<String, Any>
}

/*
 * Carries one named analytics event with optional key-value properties, empty by default.
 */
package com.telvofen.analytics.pendo

data class AnalyticsEvent(
    val name: String,
    val properties: Map<String, Any> = emptyMap()
)

/*
 * Creates the Pendo-backed service on the first call and returns that cached instance on later
 * calls.
 */
package com.telvofen.analytics.pendo

object PendoFactory {
    private var analyticsService: AnalyticsService? = null

    fun createPendoService(): AnalyticsService {
        return analyticsService ?: PendoAnalyticsService().also { analyticsService = it}
    }
}

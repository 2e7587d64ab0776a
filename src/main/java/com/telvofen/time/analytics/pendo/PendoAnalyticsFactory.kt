package com.telvofen.time.analytics.pendo

import android.app.Application
import com.telvofen.analytics.pendo.PendoFactory
import com.telvofen.time.core.utils.PreferencesManager
import com.telvofen.time.service.BuildConfig

/**
 * Holds the app's analytics; the SDK is started once, on the first call with the application.
 */
object PendoAnalyticsFactory {
    private var pendoAnalytics: PendoAnalytics? = null

    /**
     * Each call builds the analytics anew on the given preferences (the app calls it again after
     * authorization).
     */
    fun getPendoAnalytics(application: Application, preferencesManager: PreferencesManager): PendoAnalytics {
        // A new service is made on every call.
        val service = PendoFactory.createPendoService()
        // Only the first call initializes the SDK; later services reuse that setup without calling
        // init.
        if (pendoAnalytics == null) {
            service.init(application, BuildConfig.PendoKey)
        }
        return PendoAnalytics(service, preferencesManager).also { pendoAnalytics = it }
    }

    /**
     * Null until the first call with an application.
     */
    fun getPendoAnalytics(): PendoAnalytics? = pendoAnalytics
}

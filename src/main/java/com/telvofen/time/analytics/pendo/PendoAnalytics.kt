/*
 * Reports the signed-in user and sync events to the analytics service. setUserInfo and trackSync
 * first check the preferences' analytics switch and do nothing when it is off. clearUserInfo
 * always goes through. setUserInfo sends the stored operator id and base URL, which become empty
 * strings when unset, along with two one-entry maps for the app flavor and the deployment backend.
 */
package com.telvofen.time.analytics.pendo

import com.google.gson.Gson
import com.telvofen.analytics.pendo.AnalyticsEvent
import com.telvofen.analytics.pendo.AnalyticsService
import com.telvofen.analytics.pendo.MappedData
import com.telvofen.analytics.pendo.UserInfo
import com.telvofen.common.login.Entities.Environment
import com.telvofen.time.core.analytics.AppFlavor
import com.telvofen.time.core.analytics.DeploymentBackend
import com.telvofen.time.core.gd.GoodDynamics
import com.telvofen.time.core.utils.PreferencesManager

/**
 * The app's analytics: the signed-in user and the syncs, sent only while the user's preferences
 * allow analytics.
 */
class PendoAnalytics internal constructor(
    private val service: AnalyticsService,
    private val preferencesManager: PreferencesManager
) {

    /**
     * The visitor is the operator, the account the Time server; the deployment comes from the
     * stored login environment.
     */
    fun setUserInfo() {
        if (!preferencesManager.isAnalyticsEnabled) return
        // The login environment is stored as JSON text, and Gson returns null for a null or empty
        // string, which the next line turns into ON_PREMISE.
        val environment = Gson().fromJson(preferencesManager.loginEnvironment, Environment::class.java)
        val backend = environment?.let { DeploymentBackend.fromEnvironment(it) } ?: DeploymentBackend.ON_PREMISE
        val flavor = if (GoodDynamics.isEnabled()) AppFlavor.BLACKBERRY_DYNAMICS else AppFlavor.DEFAULT
        service.setUserInfo(
            UserInfo(
                preferencesManager.operatorId.orEmpty(),
                preferencesManager.baseUrl.orEmpty(),
                mapped("appFlavor" to flavor.description),
                mapped("deploymentBackend" to backend.value)
            )
        )
    }

    /**
     * Not gated by the analytics switch, so the user can still be cleared after analytics has been
     * turned off.
     */
    fun clearUserInfo() {
        service.clearUserInfo()
    }

    fun trackSync(event: PendoSyncEvent) {
        if (preferencesManager.isAnalyticsEnabled) {
            // Only the event's name is sent, for example "Time Sync" for TIME, with no properties.
            service.track(AnalyticsEvent(event.eventName))
        }
    }

    /**
     * Wraps the pairs as MappedData for the service; a repeated key keeps its last value.
     */
    private fun mapped(vararg pairs: Pair<String, Any>) = object : MappedData {
        override fun asMap(): Map<String, Any> = mapOf(*pairs)
    }
}

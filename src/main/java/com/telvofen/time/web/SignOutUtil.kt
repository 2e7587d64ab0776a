/*
 * Signs the user out in a fixed order. First the pending data is persisted using the timekeeper
 * and operator ids read from preferences. Then the registration is cleared. Last, the exception
 * handler's onUnauthorized is raised with no exception.
 */
package com.telvofen.time.web

import android.content.Context
import com.telvofen.time.core.provider.ServerCapabilitiesProvider
import com.telvofen.time.core.utils.TelvoFenLoggerFactory
import com.telvofen.time.core.utils.PreferencesManager
import com.telvofen.time.service.ServiceManager
import org.apache.log4j.Logger
import java.io.IOException

object SignOutUtil {
    val LOG: Logger = Logger.getLogger(SignOutUtil::class.java.simpleName, TelvoFenLoggerFactory.getInstance())

    fun clearRegistration(
        context: Context,
        preferencesManager: PreferencesManager,
        serverCapabilitiesProvider: ServerCapabilitiesProvider
    ) {
        LOG.info("Clear registration")
        try {
            // Server capabilities must be present. The !! throws NullPointerException on null, the
            // catch below covers only IOException, and so clear would not run.
            val singleInterval = serverCapabilitiesProvider.getServerCapabilitiesData()!!.isSingleInterval
            ServiceManager.getPendingDataService()
                .persistPendingData(context, preferencesManager.timekeeperId, preferencesManager.operatorId, singleInterval)
        } catch (e: IOException) {
            // A failed save is only logged, so sign-out still goes on.
            LOG.warn(e.message)
        }
        ServiceManager.getRegistrationService().clear(preferencesManager)
        ServiceManager.getExceptionHandler().onUnauthorized(null, context)
    }
}

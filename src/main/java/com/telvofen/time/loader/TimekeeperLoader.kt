/*
 * Loads the timekeepers this registration used recently, off the UI thread, and keeps only those
 * that match a typed constraint. loadTimekeepers reads the registration id from preferences,
 * fetches the recent list through the registration service, parses it with the search service's
 * timekeeper parser and filters it. loadInBackground wraps the outcome in a DataWrapper. An
 * expired token starts a refresh that resets and restarts the loader, and the current run returns
 * an empty list with no error. Any other exception returns an empty list that carries it.
 */
package com.telvofen.time.loader

import android.content.Context

import com.telvofen.time.core.exception.ConnectionException
import com.telvofen.time.core.exception.ExpiredAuthenticationTokenException
import com.telvofen.time.core.exception.WebServiceException
import com.telvofen.time.core.model.DataWrapper
import com.telvofen.time.core.model.entity.Timekeeper
import com.telvofen.time.core.utils.TelvoFenLoggerFactory
import com.telvofen.time.core.utils.PreferencesManager
import com.telvofen.time.service.ServiceManager
import com.telvofen.time.web.ITokenRefresher

import java.io.IOException

import org.apache.log4j.Logger
import org.json.JSONException

class TimekeeperLoader(
        context: Context,
        private val preferencesManager: PreferencesManager,
        private val tokenRefresher: ITokenRefresher,
        private val constraint: String) : UiBaseLoader<DataWrapper<List<Timekeeper>>>(context)
{
    companion object {
        private const val serialVersionUID = -3947243468234273731L
        private val LOG = Logger.getLogger(TimekeeperLoader::class.java.simpleName, TelvoFenLoggerFactory.getInstance())
    }

    override fun loadInBackground(): DataWrapper<List<Timekeeper>> {
        var dataWrapper: DataWrapper<List<Timekeeper>>

        try {
            val timekeepers = this.loadTimekeepers()
            dataWrapper = DataWrapper(timekeepers)
        } catch (e: ExpiredAuthenticationTokenException) {

            // handle refresh, then restart this task
            LOG.debug("Expired token status received")

            // Restarts the whole load when the refresher invokes this callback.
            tokenRefresher.refresh(context, {
                this.reset()
                this.startLoading()
            })

            // return an empty DataWrapper since we don't have any data...but no error either
            dataWrapper = DataWrapper(emptyList(), null)
        } catch (e: Exception) {
            // Logged at warn level, and the exception is kept in the wrapper.
            LOG.warn(e.message)
            dataWrapper = DataWrapper(emptyList(), e)
        }
        
        return dataWrapper
    }

    @Throws(IOException::class, JSONException::class, WebServiceException::class, ConnectionException::class)
    private fun loadTimekeepers(): List<Timekeeper> {

        val registrationService = ServiceManager.getRegistrationService()

        // get timekeepers that this registration has used recently
        val response = registrationService.getRecentTimekeepers(preferencesManager.getRegistrationId())
        val recentTimekeepers = ServiceManager.getSearchService().parseTimekeeperSearchJson(response.getResponseStream())

        // filter recent timekeepers against the hint text
        return recentTimekeepers.filterTo(ArrayList()) {
            item -> constraint.isEmpty()
                || item.getIdentifier().contains(constraint, ignoreCase = true)
                || item.getName().contains(constraint, ignoreCase = true)
        }
    }
}

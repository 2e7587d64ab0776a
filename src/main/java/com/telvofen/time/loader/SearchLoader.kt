/*
 * Runs a remote search off the UI thread and returns the matches as Validation entries wrapped in
 * a DataWrapper. loadInBackground calls loadValidations, which picks a request builder, a web
 * method and a parser from the search object's type, then sends the request through searchTask and
 * the shared HTTP transport. An expired-token response starts a token refresh whose callback
 * resets and restarts this loader, and the current run returns an empty list with no error. Any
 * other failure returns an empty list that carries the exception.
 */
package com.telvofen.time.loader

import android.content.Context

import com.telvofen.time.core.exception.ConnectionException
import com.telvofen.time.core.model.DataWrapper
import com.telvofen.time.core.model.NetworkResponse
import com.telvofen.time.core.model.entity.Validation
import com.telvofen.time.core.exception.ExpiredAuthenticationTokenException
import com.telvofen.time.core.exception.WebServiceException
import com.telvofen.time.core.utils.TelvoFenLoggerFactory
import com.telvofen.time.model.SearchObject
import com.telvofen.time.service.ServiceManager
import com.telvofen.time.synchronization.JsonUtils
import com.telvofen.time.web.HttpTransport
import com.telvofen.time.web.IHttpTransport
import com.telvofen.time.web.ITokenRefresher
import com.telvofen.time.web.Methods

import java.io.IOException
import java.sql.SQLException

import org.apache.log4j.Logger
import org.json.JSONException

class SearchLoader(context: Context,
                   private val tokenRefresher: ITokenRefresher,
                   private val searchObject: SearchObject) : UiBaseLoader<DataWrapper<List<Validation>>>(context)
{
    /**
     * Set once in init and reused for every request this loader sends.
     */
    private val httpTransport: IHttpTransport

    companion object {
        val LOG = Logger.getLogger(SearchLoader::class.java.simpleName, TelvoFenLoggerFactory.getInstance())
    }

    init {
        this.httpTransport = HttpTransport.getInterface()
    }

    override fun loadInBackground(): DataWrapper<List<Validation>> {

        var dataWrapper: DataWrapper<List<Validation>>

        // Catch order matters: the expired-token handler must come before the general Exception
        // handler, or an expired token would be reported as an error and no refresh would start.
        try {
            val validations: List<Validation> = this.loadValidations()
            dataWrapper = DataWrapper(validations)
        } catch (e: ExpiredAuthenticationTokenException) {
            // handle refresh, then restart this task
            LOG.debug("Expired token status received")

            // The callback resets this loader and starts it again, so the search is repeated from
            // the beginning.
            tokenRefresher.refresh(context, {
                this.reset()
                this.startLoading()
            })

            // return an empty DataWrapper since we don't have any data...but no error either
            dataWrapper = DataWrapper(emptyList(), null)
        } catch (e: Exception) {
            // Only the message is logged; the exception itself is kept in the returned wrapper.
            LOG.error(e.message)
            dataWrapper = DataWrapper(emptyList(), e)
        }

        return dataWrapper
    }

    @Throws(ConnectionException::class, WebServiceException::class, IOException::class,
            SQLException::class, JSONException::class)
    /**
     * Throws instead of catching, so all error handling, including the expired-token case, happens
     * in loadInBackground.
     */
    private fun loadValidations() : List<Validation> {
        // Stays empty if the search type matches none of the branches below.
        var validationList: List<Validation> = emptyList()
        LOG.info("Executing search loader for " + searchObject.searchType.toString())

        // MATTER, NARRATIVE, CLIENT and USERFIELDS share one request builder and the
        // SEARCH_VALIDATION method, and differ only in the parser applied to the response stream.
        // TIMEKEEPER uses its own request builder, method and parser.
        when (searchObject.searchType) {
            SearchObject.SearchType.MATTER -> {
                val json = JsonUtils.getSearchObjectRequestJson(searchObject)
                val httpResponse = searchTask(Methods.SEARCH_VALIDATION, json)
                validationList = ServiceManager.getSearchService()
                        .parseMatterSearchJson(httpResponse.getResponseStream())
            }

            SearchObject.SearchType.NARRATIVE -> {
                val json = JsonUtils.getSearchObjectRequestJson(searchObject)
                val httpResponse = searchTask(Methods.SEARCH_VALIDATION, json)
                validationList = ServiceManager.getSearchService()
                        .parseNarrativeSearchJson(httpResponse.getResponseStream())
            }

            SearchObject.SearchType.CLIENT -> {
                val json = JsonUtils.getSearchObjectRequestJson(searchObject)
                val httpResponse = searchTask(Methods.SEARCH_VALIDATION, json)
                validationList = ServiceManager.getSearchService()
                        .parseClientSearchJson(httpResponse.getResponseStream())
            }

            SearchObject.SearchType.USERFIELDS -> {
                val json = JsonUtils.getSearchObjectRequestJson(searchObject)
                val httpResponse = searchTask(Methods.SEARCH_VALIDATION, json)
                validationList = ServiceManager.getSearchService()
                        .parseUserFieldValueSearchJson(httpResponse.getResponseStream())
            }

            SearchObject.SearchType.TIMEKEEPER -> {
                val json = JsonUtils.getSearchTimekeeperRequest(searchObject)
                val httpResponse = searchTask(Methods.SEARCH_TIMEKEEPER, json)
                validationList = ServiceManager.getSearchService()
                        .parseTimekeeperSearchJson(httpResponse.getResponseStream())
            }
        }

        LOG.info("Search complete. Collection Size ${validationList.size}")

        return validationList
    }

    @Throws(JSONException::class, WebServiceException::class, ConnectionException::class)
    private fun searchTask(method: Methods, json: String): NetworkResponse {
        // Writes the whole request body to the debug log before it is sent.
        LOG.debug(json)
        return httpTransport.executeRequest(method, json)
    }
}

/*
 * Refreshes the saved login. It posts the stored refresh token to the IDM token endpoint named in
 * the saved login environment, stores the returned tokens and hands them to onSuccess. The public
 * refresh wraps the work with a sign-out action, so onFail always means clearing the registration
 * through SignOutUtil. Control runs from refresh to requestRefresh, which sends the request and
 * routes either the parsed body or the thrown exception to the process and handle helpers.
 * Everything runs on the caller's thread. One call may invoke onError, onSuccess and the sign-out
 * in several combinations, or none of them.
 */
package com.telvofen.time.web

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonIOException
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import com.telvofen.common.login.Entities.Environment
import com.telvofen.common.login.Entities.IDMConfig
import com.telvofen.common.login.Exceptions.UserUnauthorisedException
import com.telvofen.time.core.exception.ConnectionException
import com.telvofen.time.core.exception.ErrorParseException
import com.telvofen.time.core.exception.WebServiceException
import com.telvofen.time.core.provider.ServerCapabilitiesProvider
import com.telvofen.time.core.utils.TelvoFenLoggerFactory
import com.telvofen.time.core.utils.PreferencesManager
import com.telvofen.time.core.utils.UriUtil
import org.apache.log4j.Logger
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection

class TokenRefresher(
    private val httpTransport: IHttpTransport,
    private val preferencesManager: PreferencesManager,
    private val serverCapabilitiesProvider: ServerCapabilitiesProvider
) : ITokenRefresher {

    override fun refresh(context: Context, onSuccess: (Token) -> Unit, onError: (Exception) -> Unit) {
        // The trailing lambda is onFail: it logs and signs out. In this class it is the only path
        // that clears the registration.
        refresh(onSuccess, onError) {
            LOG.warn("Refresh token failed. Signing out...")
            SignOutUtil.clearRegistration(context, preferencesManager, serverCapabilitiesProvider)
        }
    }

    private fun refresh(onSuccess: (Token) -> Unit, onError: (Exception) -> Unit, onFail: () -> Unit) {
        val configString = preferencesManager.loginEnvironment
        // A malformed environment string makes Gson throw, and a null string makes it return null;
        // both leave config null.
        val config = try {
            Gson().fromJson(configString, Environment::class.java)
        } catch (e: Exception) {
            null
        }

        // Without an IDM config no request can be built, so the user is signed out without onError
        // being called.
        if (config?.idm_config == null) {
            LOG.error("IDM config is null")
            onFail()
        } else {
            LOG.info("Refreshing access token...")
            requestRefresh(config.idm_config, onSuccess, onError, onFail)
        }
    }

    private fun requestRefresh(
        idmConfig: IDMConfig,
        onSuccess: (Token) -> Unit,
        onError: (Exception) -> Unit,
        onFail: () -> Unit
    ) {
        // Declared outside the try so the catch blocks can log the body. When sendRequest itself
        // throws, it stays null and the null branch logs instead.
        var responseStream: InputStream? = null

        try {
            responseStream = sendRequest(idmConfig)
            val parser = JsonParser()
            val json = parser.parse(InputStreamReader(responseStream))

            if (json.isJsonObject) {
                val responseJson = json.asJsonObject
                processResponseJson(responseJson, onSuccess, onError, onFail)
            } else {
                // A body that is a JSON array or a bare value is rejected through the same syntax
                // path as text that cannot be parsed.
                throw JsonSyntaxException("$json is not a Json object")
            }
        } catch (e: JsonIOException) {
            // The parser has already read from this stream, so only the unread rest can be logged.
            if (responseStream != null)
                logWarnStream(responseStream)
            else
                LOG.warn("response stream is null", e)
            // An unreadable or non-object success body is fatal: onError runs, then sign-out.
            handleJsonExceptions(e, onError, onFail)

        } catch (e: JsonSyntaxException) {
            if (responseStream != null)
                logWarnStream(responseStream)
            else
                LOG.warn("response stream is null", e)
            handleJsonExceptions(e, onError, onFail)
        } catch (e: WebServiceException) {
            if (responseStream != null)
                logWarnStream(responseStream)
            else
                LOG.warn("response stream is null", e)
            // Error statuses are looked at further, because the error body may still carry tokens
            // or an OAuth error.
            handleWebServiceException(e, onSuccess, onError, onFail)
        } catch (e: ConnectionException) {
            // Connection failures are reported through onError and the user stays signed in.
            LOG.warn(e.message)
            onError(e)
        }
    }

    @Throws(ConnectionException::class, WebServiceException::class)
    private fun sendRequest(idmConfig: IDMConfig): InputStream {
        val refreshToken = preferencesManager.refreshToken
        // Form body of the standard OAuth 2.0 refresh-token grant, URL-encoded by UriUtil.
        val params = mapOf(
            "grant_type" to "refresh_token",
            "client_id" to idmConfig.client_id,
            "refresh_token" to refreshToken
        )
        val data = UriUtil.toUrlEncode(params)

        val response = httpTransport.executeRequest(Methods.RAW_POST, data, idmConfig.token_url)

        // The refresh token is filtered out, so only grant_type and client_id reach the log, along
        // with the status code.
        LOG.info(
            "Request to ${idmConfig.token_url}\n            " +
                    "Params: ${params.filterKeys { it != "refresh_token" }}\n            " +
                    "Status code: ${response.code}\n            "
        )

        return response.responseStream
    }

    private fun processResponseJson(
        responseJson: JsonObject,
        onSuccess: (Token) -> Unit,
        onError: (Exception) -> Unit,
        onFail: () -> Unit
    ) {
        // An error or error_description in a successful response signs the user out without
        // calling onError.
        if (hasUserUnauthorisedError(responseJson, onError)) {
            logErrorExtended(
                forceLogout = true,
                e = null,
                json = responseJson.toString()
            )
            onFail()
        } else {
            parseTokenFromSuccessResponse(responseJson, onSuccess, onError, onFail)
        }
    }

    @Throws(JsonIOException::class)
    private fun processErrorJson(
        errorJson: JsonObject?,
        e: WebServiceException,
        onSuccess: (Token) -> Unit,
        onError: (Exception) -> Unit,
        onFail: () -> Unit
    ) {
        // An error body naming an OAuth error signs out only on status 400. Other statuses, for
        // example 401 or 500, are logged and no callback runs.
        if (hasUserUnauthorisedError(errorJson, onError)) {
            when (e.statusCode) {
                HttpURLConnection.HTTP_BAD_REQUEST -> {
                    logErrorExtended(
                        forceLogout = true,
                        e = e,
                        json = "$errorJson"
                    )
                    onFail()
                }
                else -> {
                    logErrorExtended(
                        forceLogout = false,
                        e = e,
                        json = "$errorJson"
                    )
                }
            }
        } else parseTokenFromErrorResponse(
            errorJson,
            e,
            onSuccess,
            onError
        )
    }

    private fun handleJsonExceptions(
        e: Exception,
        onError: (Exception) -> Unit,
        onFail: () -> Unit
    ) {
        // forceLogout is only a log label here; the sign-out itself is the onFail call that
        // follows onError.
        logErrorExtended(
            forceLogout = true,
            e = e,
            json = ""
        )
        onError(e)
        onFail()
    }

    private fun handleWebServiceException(
        e: WebServiceException,
        onSuccess: (Token) -> Unit,
        onError: (Exception) -> Unit,
        onFail: () -> Unit
    ) {
        try {
            LOG.warn("Status code: ${e.statusCode}")
            val errorStream = e.errorStream
            // A missing error stream gives a null JSON, which parseTokenFromErrorResponse turns
            // into JsonIOException.
            val errorJson: JsonObject? = if (errorStream != null) {
                val parser = JsonParser()
                val json = parser.parse(InputStreamReader(errorStream))
                if (json.isJsonObject)
                    json.asJsonObject
                else
                    throw JsonSyntaxException("$json is not a Json object")
            } else
                null

            processErrorJson(errorJson, e, onSuccess, onError, onFail)

        } catch (e: JsonIOException) {
            // A JSON failure from the error body is only logged: neither onError nor onFail runs,
            // so the caller gets no callback.
            LOG.error(e.message, e)
        } catch (e: JsonSyntaxException) {
            LOG.error(e.message, e)
        }
    }

    private fun parseTokenFromSuccessResponse(
        responseJson: JsonObject,
        onSuccess: (Token) -> Unit,
        onError: (Exception) -> Unit,
        onFail: () -> Unit
    ) {
        val idToken = responseJson["id_token"]?.asString
        val refreshToken = responseJson["refresh_token"]?.asString
        val accessToken = responseJson["access_token"]?.asString
        // All three tokens must be non-empty. For example, a body with id_token and access_token
        // but no refresh_token signs the user out.
        if (idToken.isNullOrEmpty() || refreshToken.isNullOrEmpty() || accessToken.isNullOrEmpty()) {
            val e = UserUnauthorisedException(
                "Missing refresh token"
            )
            logErrorExtended(
                forceLogout = true,
                e = e,
                json = ""
            )
            onError(e)
            onFail()
        } else
            saveToken(idToken, refreshToken, onSuccess)
    }

    private fun parseTokenFromErrorResponse(
        errorJson: JsonObject?,
        e: WebServiceException,
        onSuccess: (Token) -> Unit,
        onError: (Exception) -> Unit
    ) {
        // Reached when hasUserUnauthorisedError returned false, which includes a null body. The
        // throw is caught in handleWebServiceException and only logged.
        if (errorJson == null)
            throw JsonIOException("Unable to read JSON")
        val idToken = errorJson["id_token"]?.asString
        val refreshToken = errorJson["refresh_token"]?.asString
        val accessToken = errorJson["access_token"]?.asString
        // Missing tokens here report the original WebServiceException through onError but leave
        // the user signed in.
        if (idToken.isNullOrEmpty() || refreshToken.isNullOrEmpty() || accessToken.isNullOrEmpty()) {
            logErrorExtended(
                forceLogout = false,
                e = e,
                json = errorJson.toString()
            )
            onError(e)
        } else
            saveToken(idToken, refreshToken, onSuccess)
    }

    private fun saveToken(idToken: String?, refreshToken: String?, onSuccess: (Token) -> Unit) {
        val newToken = Token(idToken, refreshToken)
        // putAccessToken receives the id token; access_token is only required to be non-empty and
        // is not stored.
        preferencesManager.putAccessToken(newToken.IdToken)
        preferencesManager.putRefreshToken(newToken.RefreshToken)
        LOG.info("Access token was successfully refreshed")
        onSuccess(newToken)
    }

    /**
     * Turns parseErrorJson's exceptions into a Boolean, where true means the JSON names an error.
     * An unexpected failure, such as an error field holding an object, calls onError and still
     * returns false. Token parsing then goes on and may report a second error.
     */
    private fun hasUserUnauthorisedError(json: JsonObject?, onError: (Exception) -> Unit): Boolean {
        if (json == null)
            return false

        return try {
            parseErrorJson(json)
            false
        } catch (e: UserUnauthorisedException) {
            true
        } catch (e: ErrorParseException) {
            false
        } catch (e: Exception) {
            logErrorExtended(
                forceLogout = false,
                e = e,
                json = json.toString()
            )
            onError(e)
            false
        }
    }

    // Always throws: UserUnauthorisedException if the JSON carries an error, ErrorParseException otherwise
    @Throws(UserUnauthorisedException::class, ErrorParseException::class, UnsupportedOperationException::class)
    private fun parseErrorJson(json: JsonObject) {

        // asString throws for an object or a JSON null value, which hasUserUnauthorisedError
        // treats as an unexpected failure.
        val error = json["error"]?.asString
        val errorDescription = json["error_description"]?.asString
        val errorUri = json["error_uri"]?.asString

        // Example: {"error":"invalid_grant"} gives the message "invalid_grant; null; null",
        // because missing fields print as null in the template.
        throw if (error.isNullOrEmpty() && errorDescription.isNullOrEmpty()) {
            ErrorParseException(json.toString())
        } else {
            UserUnauthorisedException(
                "$error; $errorDescription; $errorUri"
            )

        }
    }

    private fun logErrorExtended(forceLogout: Boolean, e: Exception?, json: String) {
        // Only the exception's message is included, so no stack trace is logged.
        LOG.error(
            "\n                Force logout: $forceLogout" +
                    "\\n\n                Error info (exception): ${e?.message}" +
                    "\\n\n                Error info (JSON): $json" +
                    "\\n\n                "
        )
    }

    /**
     * Reads the rest of the stream and joins the lines with no separator, so the body's line
     * breaks are lost and the stream is used up.
     */
    private fun logWarnStream(errorStream: InputStream) {
        val stringBuilder = StringBuilder()
        val reader = BufferedReader(InputStreamReader(errorStream))
        val lines = reader.readLines()
        for (line in lines)
            stringBuilder.append(line)
        stringBuilder.trimToSize()

        LOG.warn(stringBuilder)
    }

    companion object {
        val LOG: Logger =
            Logger.getLogger(TokenRefresher::class.java.simpleName, TelvoFenLoggerFactory.getInstance())
    }
}

/*
 * Maps an HTTP status code to an exception. The injected reason provider reads the headers to tell
 * an expired token apart from other unauthorized responses. Only status 200 returns normally;
 * every other code throws.
 */
package com.telvofen.time.web

import com.telvofen.time.core.exception.ExpiredAuthenticationTokenException
import com.telvofen.time.core.exception.InvalidValidationsException
import com.telvofen.time.core.exception.UnauthorizedAccessException
import com.telvofen.time.core.exception.WebServiceException
import com.telvofen.time.web.headers.IUnauthorizedReasonProvider
import java.io.InputStream
import java.net.HttpURLConnection

class ResponseStatusValidator(private val reasonProvider: IUnauthorizedReasonProvider) :
    IResponseStatusValidator {
    @Throws(WebServiceException::class)
    override fun validate(
        code: Int,
        message: String?,
        headers: Map<String, List<String>>,
        responseStream: InputStream?
    ) {
        // Other success codes such as 201 or 204 also fall to the else branch and throw
        // WebServiceException with the body stream.
        when (code) {
            HttpURLConnection.HTTP_OK -> {
            }
            HttpURLConnection.HTTP_FORBIDDEN -> throw UnauthorizedAccessException(message)
            430 -> throw InvalidValidationsException(message)

            HttpURLConnection.HTTP_UNAUTHORIZED -> {
                // For 401 an expired-token reason gives ExpiredAuthenticationTokenException with
                // the code; any other reason gives UnauthorizedAccessException.
                if (reasonProvider.isTokenExpiredReason(headers))
                    throw ExpiredAuthenticationTokenException(message, code)
                else
                    throw UnauthorizedAccessException(message)
            }
            else -> throw WebServiceException(message, code, responseStream)
        }
    }
}

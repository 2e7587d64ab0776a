/*
 * Contract that checks an HTTP response's status, headers and body, throwing WebServiceException
 * to reject it.
 */
package com.telvofen.time.web

import com.telvofen.time.core.exception.WebServiceException
import java.io.InputStream

interface IResponseStatusValidator {
    @Throws(WebServiceException::class)
    fun validate(code: Int, message: String?, headers: Map<String, List<String>>, responseStream: InputStream?)
}

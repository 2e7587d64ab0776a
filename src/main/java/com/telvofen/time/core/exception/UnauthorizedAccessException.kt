/*
 * Web service error that is always created with StatusCode.ERROR_AUTHORIZATION, which is 403.
 */
package com.telvofen.time.core.exception

import com.telvofen.time.core.entity.StatusCode

class UnauthorizedAccessException(s: String?) : WebServiceException(s, StatusCode.ERROR_AUTHORIZATION)

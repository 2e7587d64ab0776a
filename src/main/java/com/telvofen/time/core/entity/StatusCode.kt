package com.telvofen.time.core.entity

object StatusCode {
    const val HTTP_STATUS_OK = 200
    const val ERROR_UNAUTHORIZED = 401
    const val ERROR_AUTHORIZATION = 403
    //invalid validations code in the WebService
    const val ERROR_RELOAD_VALIDATIONS = 430
}

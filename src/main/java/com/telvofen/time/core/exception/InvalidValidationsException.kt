/*
 * Web service error whose status is fixed to 430, which StatusCode marks as the code for invalid
 * validations.
 */
package com.telvofen.time.core.exception

import com.telvofen.time.core.entity.StatusCode

class InvalidValidationsException(s: String?) : WebServiceException(s, StatusCode.ERROR_RELOAD_VALIDATIONS) {
    private companion object {
        const val serialVersionUID:Long = 4766378730469512909L
    }
}

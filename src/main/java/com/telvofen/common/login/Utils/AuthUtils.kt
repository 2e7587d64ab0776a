/*
 * Maps an AuthenticationType to the workflow action name: oauth2, idm and openidconnect get their
 * own names, and any other type falls back to "basicauth".
 */
package com.telvofen.common.login.Utils

import com.telvofen.common.login.Entities.AuthenticationType

object AuthUtils {
    @JvmStatic
    fun authTypeToAction(type: AuthenticationType): String {
        return when (type) {
            AuthenticationType.oauth2 -> {
                "oauth2"
            }
            AuthenticationType.idm -> {
                "idm"
            }
            AuthenticationType.openidconnect -> {
                "open-id"
            }
            else -> {
                "basicauth"
            }
        }
    }
}

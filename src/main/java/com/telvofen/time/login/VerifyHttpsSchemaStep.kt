/*
 * Login accepts a server URL only when the app flavor is BLACKBERRY_DYNAMICS or the URL starts
 * with https.
 */
package com.telvofen.time.login

import com.telvofen.common.login.Steps.VerifySchemaStep
import com.telvofen.time.core.analytics.AppFlavor

class VerifyHttpsSchemaStep(private val appFlavor: AppFlavor) : VerifySchemaStep() {
    override fun isProtocolSupported(serverUrl: String): Boolean {
        return appFlavor == AppFlavor.BLACKBERRY_DYNAMICS || serverUrl.startsWith("https")
    }
}

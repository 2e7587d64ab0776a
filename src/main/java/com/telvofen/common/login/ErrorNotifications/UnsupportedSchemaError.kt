/*
 * Reports a server URL whose scheme is not HTTPS by marking the result as an error and setting the
 * step to return to and a message.
 */
package com.telvofen.common.login.ErrorNotifications

import com.telvofen.common.login.ResultBundle.BundleBuilder
import com.telvofen.common.login.ResultBundle.IBundleResultCallback

class UnsupportedSchemaError(private val bundleBuilder: BundleBuilder, private val isSingleEnvironment:Boolean) {

    fun emit(callbacks: List<IBundleResultCallback>) {
        bundleBuilder.withError()
        bundleBuilder.withPreviousStep(if(isSingleEnvironment) "EnterAnotherEmail" else "ChooseAnotherEnvironment")
        bundleBuilder.with("message", "Invalid server URL. Scheme must be HTTPS.")
        // Emit runs last so the callbacks receive the bundle with all fields already set.
        bundleBuilder.emit(callbacks)
    }
}

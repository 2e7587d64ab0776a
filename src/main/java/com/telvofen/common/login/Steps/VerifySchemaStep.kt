/*
 * Verifies that the bundle's chosen environment has a supported server URL, then emits either a
 * success bundle carrying that environment and an auth action, or an unsupported-schema error.
 * Both outcomes go to every callback registered through addResultCallback.
 */
package com.telvofen.common.login.Steps

import com.telvofen.common.login.Entities.Environment
import com.telvofen.common.login.Entities.TelvofenDomain
import com.telvofen.common.login.ErrorNotifications.UnsupportedSchemaError
import com.telvofen.common.login.ResultBundle.BundleBuilder
import com.telvofen.common.login.ResultBundle.IBundleResultCallback
import com.telvofen.common.login.ResultBundle.IResultBundle
import com.telvofen.common.login.Utils.AuthUtils

open class VerifySchemaStep : IWorkflowStep {
    private val callbacks: MutableList<IBundleResultCallback> = mutableListOf()

    override fun addResultCallback(resultCallback: IBundleResultCallback) {
        this.callbacks.add(resultCallback)
    }

    /**
     * Expects an Environment under "environment" and a TelvofenDomain under "domain"; either cast
     * throws if the value is missing or has another type.
     */
    override fun execute(bundle: IResultBundle) {
        val environment = bundle["environment"] as Environment

        val domain = bundle["domain"] as TelvofenDomain
        val environments = domain
            .applications
            .flatMap { it.environments.asIterable() }

        // Counts environments across all applications, so two applications with one environment
        // each give false; the error uses this flag.
        val isSingleEnvironment = environments.count() == 1

        BundleBuilder().basedOn(bundle).also { builder ->
            if (this.isProtocolSupported(environment.server_url)) {
                builder
                    .withSuccess()
                    .withValue(environment)
                    .withAction(AuthUtils.authTypeToAction(environment.auth_type))
                    .emit(callbacks)
            } else {
                UnsupportedSchemaError(builder, isSingleEnvironment).emit(callbacks)
            }
        }
    }

    /**
     * Accepts every URL here; a subclass that returns false sends execute down the error branch.
     */
    open fun isProtocolSupported(serverUrl: String): Boolean {
        return true
    }
}

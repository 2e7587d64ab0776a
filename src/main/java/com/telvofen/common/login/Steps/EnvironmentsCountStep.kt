package com.telvofen.common.login.Steps

import com.telvofen.common.login.Entities.TelvofenDomain
import com.telvofen.common.login.ResultBundle.BundleBuilder
import com.telvofen.common.login.ResultBundle.IBundleResultCallback
import com.telvofen.common.login.ResultBundle.IResultBundle

class EnvironmentsCountStep : IWorkflowStep {
    private val resultCallbacks: MutableList<IBundleResultCallback> = mutableListOf()

    override fun addResultCallback(resultCallback: IBundleResultCallback) {
        resultCallbacks.add(resultCallback)
    }

    override fun execute(bundle: IResultBundle) {
        val cachedEnv: String? = bundle.getString("cached-environment")
        val domain = bundle["domain"] as TelvofenDomain
        // Environments of every application are flattened into one list, so the count spans all
        // applications.
        val environments = domain
            .applications
            .flatMap { it.environments.asIterable() }
        val backFromSSOScreen = bundle.getBoolean("back-from-sso-screen")

        // Any count other than exactly one, including zero, takes the plural route.
        val step = if (environments.count() == 1) "SingleEnvironment" else "PluralEnvironments"

        // if the `back-from-sso-screen` flag is true and the user only has one environment then we will not take them
        // back to the sso screen and we will emit a move-back action instead
        if (backFromSSOScreen && step == "SingleEnvironment") {
            // This bundle is not based on the incoming one, so the domain and cached environment
            // are not carried along with the move-back action.
            BundleBuilder()
                .withAction("move-back")
                .emit(resultCallbacks)

            return
        }

        BundleBuilder()
            .basedOn(bundle)
            .withAction(step)
            .with("environment", environments.singleOrNull())
            .with("cached-environment", cachedEnv)
            .emit(resultCallbacks)
    }
}

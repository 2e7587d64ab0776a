/*
 * Classifies which backend an environment uses, and each case carries a display label.
 */
package com.telvofen.time.core.analytics

import com.telvofen.common.login.Entities.AuthenticationType
import com.telvofen.common.login.Entities.Environment

enum class DeploymentBackend(val value: String) {
    ON_PREMISE("On-Prem"),
    TIME_CLOUD("Time Cloud"),
    TIME_EIGHT_FOR_CLOUD("Time 8");

    companion object {

        /**
         * The idm check runs first, so an idm environment named time-cloud-mobile still maps to
         * TIME_EIGHT_FOR_CLOUD. The name match ignores case, and any other environment falls back
         * to ON_PREMISE.
         */
        fun fromEnvironment(environment: Environment): DeploymentBackend =
            when {
                environment.auth_type == AuthenticationType.idm -> TIME_EIGHT_FOR_CLOUD
                environment.applicationName.equals("time-cloud-mobile", true) -> TIME_CLOUD
                else -> ON_PREMISE
            }
    }
}

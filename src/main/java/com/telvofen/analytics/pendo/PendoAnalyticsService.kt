/*
 * Implements the analytics contract by forwarding each call to the Pendo SDK. init starts the SDK
 * with no visitor, setUserInfo clears any current visitor before switching to the new one, and
 * track passes the event name and properties through unchanged.
 */
package com.telvofen.analytics.pendo

import android.app.Application
import sdk.pendo.io.Pendo

internal class PendoAnalyticsService : AnalyticsService {

    override fun init(application: Application, key: String) {
        Pendo.initSdkWithoutVisitor(application, key, null)
    }

    override fun setUserInfo(userInfo: UserInfo) {
        //Clear if already initialised
        clearUserInfo()
        Pendo.switchVisitor(
            userInfo.visitorId,
            userInfo.accountId,
            userInfo.visitorData.asMap(),
            userInfo.accountData.asMap()
        )
    }

    override fun clearUserInfo() {
        Pendo.clearVisitor()
    }

    override fun track(event: AnalyticsEvent) {
        Pendo.track(event.name, event.properties)
    }

}

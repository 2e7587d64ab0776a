/*
 * Declares the analytics contract: one-time setup, setting and clearing the visitor, and event
 * tracking.
 */
package com.telvofen.analytics.pendo

import android.app.Application

interface AnalyticsService {
    fun init(application: Application, key: String)
    fun setUserInfo(userInfo: UserInfo)
    fun clearUserInfo()

    fun track(event: AnalyticsEvent)
}

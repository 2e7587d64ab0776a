/*
 * Bundles the visitor and account identifiers and data that setUserInfo passes on.
 */
package com.telvofen.analytics.pendo

data class UserInfo(
    val visitorId: String,
    val accountId: String,
    val visitorData: MappedData,
    val accountData: MappedData
)

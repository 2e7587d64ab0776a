/*
 * Contract for refreshing a token and reporting the result through callbacks.
 */
package com.telvofen.time.web

import android.content.Context

interface ITokenRefresher {
    fun refresh(context: Context, onSuccess: (Token) -> Unit, onError: (Exception) -> Unit = { })
}

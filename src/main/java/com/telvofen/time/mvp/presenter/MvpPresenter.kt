/*
 * Presenter contract with one teardown call; AbstractPresenter's destroy clears its view.
 */
package com.telvofen.time.mvp.presenter

interface MvpPresenter {
    fun destroy()
}

package com.telvofen.time.mvp.view

import com.telvofen.time.mvp.presenter.MvpPresenter

/**
 * Interface that is used to communicate with the Presenter.
 * Defines methods that are used to pass logic method calls to View or to send notifications to View
 *
 * @param <P> Type of [MvpPresenter] that will manage this View's logic
 */
interface MvpView<P : MvpPresenter> {
    /**
     * Attaches [MvpPresenter] that will manage presentation's logic
     *
     * @param presenter [MvpPresenter] to be set
     */
    fun attachPresenter(presenter: P)
}

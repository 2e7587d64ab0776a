/*
 * Keeps the view for a presenter and drops it on destroy.
 */
package com.telvofen.time.mvp.presenter

import com.telvofen.time.mvp.view.MvpView

abstract class AbstractPresenter<V : MvpView<out MvpPresenter>>(contractView: V) : MvpPresenter {
    protected var view: V? = contractView

    override fun destroy() {
        // Afterwards, calls made as view?.… are skipped.
        view = null
    }
}

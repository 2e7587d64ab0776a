/*
 * Declares the view and presenter sides of smart-memo parsing for entry details. The presenter
 * builds a text analyzer, turns memo text into matches, and pushes the duration, client and matter
 * results to the view through the matching apply calls. In the implementation shown, initSmartMemo
 * must run before parseSmartMemo.
 */
package com.telvofen.time.mvp.contract

import com.telvofen.time.common.smartmemo.Match
import com.telvofen.time.common.smartmemo.TextAnalyzer
import com.telvofen.time.common.smartmemo.Validation
import com.telvofen.time.mvp.presenter.MvpPresenter
import com.telvofen.time.mvp.view.MvpView

/**
 * The private constructor means this class only groups the two interfaces and is never
 * instantiated.
 */
class EntryDetailsContract private constructor() {

    interface View : MvpView<Presenter> {
        fun applyDuration(match: Match?)
        fun applyClients(matches: List<Validation>)
        fun applyMatters(matches: List<Validation>)
    }

    interface Presenter : MvpPresenter {
        var textAnalyzer: TextAnalyzer
        var matches: List<Match>
        /**
         * Maps each validation with a formatted name back to its raw source validation.
         */
        var formattedClientsToRaw: Map<Validation, Validation>
        var formattedMattersToRaw: Map<Validation, Validation>
        var selectedSmartMemoClient: Validation?
        var selectedSmartMemoMatter: Validation?

        fun initSmartMemo()
        fun parseSmartMemo(text: String)
        fun applyDuration()
        fun applyClients()
        fun applyMatters()
    }
}

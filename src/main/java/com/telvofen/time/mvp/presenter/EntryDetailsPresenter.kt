/*
 * Handles smart-memo parsing. initSmartMemo loads clients and matters from the services, reformats
 * their names when Rekoop is in use, and builds a TextAnalyzer over them. parseSmartMemo then
 * analyzes the text, stores the matches, and pushes the last valid duration, the resolved clients
 * and the resolved matters to the view. initSmartMemo must run before parseSmartMemo.
 * selectedSmartMemoClient must be set whenever any client match exists.
 */
package com.telvofen.time.mvp.presenter

import com.telvofen.time.common.smartmemo.Match
import com.telvofen.time.common.smartmemo.TextAnalyzer
import com.telvofen.time.common.smartmemo.Validation
import com.telvofen.time.core.utils.PreferencesManager
import com.telvofen.time.mvp.contract.EntryDetailsContract
import com.telvofen.time.service.ServiceManager
import com.telvofen.time.ui.formatters.Formatter
import com.telvofen.time.ui.formatters.RekoopNameFormatter

class EntryDetailsPresenter(contractView: EntryDetailsContract.View,
                            private val preferencesManager: PreferencesManager)
    : AbstractPresenter<EntryDetailsContract.View>(contractView), EntryDetailsContract.Presenter {

    override lateinit var textAnalyzer: TextAnalyzer
    override lateinit var matches: List<Match>
    override lateinit var formattedClientsToRaw: Map<Validation, Validation>
    override lateinit var formattedMattersToRaw: Map<Validation, Validation>
    /**
     * This field is set only in the Rekoop branch of initSmartMemo.
     */
    private lateinit var rekoopNameFormatter: Formatter<in String, String>
    override var selectedSmartMemoClient: Validation? = null
    override var selectedSmartMemoMatter: Validation? = null

    override fun initSmartMemo() {
        // build the data structures which will assist in analyzing the smart memo text
        val rawClientsList = ServiceManager.getClientService().getClientsOrderedByEntryModifyDate("")?.map {
            Validation(it.name, it.identifier, "")
        } ?: return

        val rawMattersList = ServiceManager.getMatterService().getMattersWithClientResults(null, null)?.map {
            Validation(it.name, it.identifier, it.client.identifier)
        } ?: return

        textAnalyzer = when (preferencesManager.isUsingRekoop) {
            true -> {
                val clientFormatter = RekoopNameFormatter()
                // This is assigned before the maps are built because
                // constructMapOfFormattedAndRawValidations formats names through this field.
                rekoopNameFormatter = clientFormatter

                formattedClientsToRaw = constructMapOfFormattedAndRawValidations(rawClientsList)
                formattedMattersToRaw = constructMapOfFormattedAndRawValidations(rawMattersList)
                val formattedClientsList = formattedClientsToRaw.keys.toList()
                val formattedMattersList = formattedMattersToRaw.keys.toList()

                TextAnalyzer(formattedClientsList, formattedMattersList)
            }
            // Without Rekoop the analyzer works on raw names, and the formatted-to-raw maps stay
            // unassigned.
            false -> TextAnalyzer(rawClientsList, rawMattersList)
        }
    }

    override fun parseSmartMemo(text: String) {
        // Each call replaces the previous matches, then refreshes all three view results in turn.
        matches = textAnalyzer.analyzeText(text).asList()

        applyDuration()
        applyClients()
        applyMatters()
    }

    override fun applyDuration() {
        // Taking the last valid duration means a later duration in the text wins; the result is
        // null when there is none.
        val duration = matches.findLast { it.isValid && it.type == Match.Type.Duration }
        view?.applyDuration(duration)
    }

    override fun applyClients() {
        val clients = matches.filter { it.isValid && it.type == Match.Type.Client }
                .mapNotNull {
                    textAnalyzer.findClient(it.id)
                }
        view?.applyClients(clients)
    }

    override fun applyMatters() {
        // This check counts any client match, whether valid or not.
        val clientsExist = matches.any { it.type == Match.Type.Client }
        val matters = matches.filter { validest ->
            validest.isValid
                    && validest.type == Match.Type.Matter
                    && (if (clientsExist) validest.parentId == selectedSmartMemoClient!!.id else true)
        }.mapNotNull {
            textAnalyzer.findMatter(it.id, it.parentId)
        }
        view?.applyMatters(matters)
    }

    private fun constructMapOfFormattedAndRawValidations(rawValidationList: Iterable<Validation>)
            : Map<Validation, Validation> {
        val result = mutableMapOf<Validation, Validation>()
        rawValidationList.forEach {
            val formattedName = rekoopNameFormatter.format(it.name)
            // The key keeps the raw id and parentId under the formatted name. A key equal to an
            // earlier one replaces that earlier raw value.
            result[Validation(formattedName, it.id, it.parentId)] = it
        }
        return result
    }
}

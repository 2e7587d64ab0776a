package com.telvofen.time.ui.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import androidx.loader.app.LoaderManager
import com.google.android.material.chip.Chip
import com.telvofen.time.common.smartmemo.Validation
import com.telvofen.time.adapter.MatchedValidationAdapter
import com.telvofen.time.core.model.entity.Entry
import com.telvofen.time.core.translations.TranslationService
import com.telvofen.time.core.translations.Translations
import com.telvofen.time.loader.CapturedTimeTreeLoader
import com.telvofen.time.mvp.contract.EntryDetailsContract
import com.telvofen.time.ui.R
import com.telvofen.time.ui.model.NameDisplay
import java.util.Locale

@SuppressLint("ResourceAsColor")
class EntryDetailsFragment: EntryFormFragment(), TitledFragment,
        LoaderManager.LoaderCallbacks<CapturedTimeTreeLoader.CapturedTimeData>, EntryDetailsContract.View {

    private lateinit var presenter: EntryDetailsContract.Presenter;

    private var areMattersFoundPrimarily = false

    private var mattersListContainer: View? = null
    private var mattersList: ListView? = null
    private var clientMatchChip: Chip? = null
    private var matterMatchChip: Chip? = null

    private var clientsForMatters: MutableMap<Validation, Validation> = LinkedHashMap()

    private var memoFormView: View? = null

    lateinit var entry: Entry


    override fun applyMatters(matterMatches: MutableList<Validation>) {
        // Validation Chips for matched matters
        if (!matterMatches.isEmpty()) {
            // Set Matter
            if (presenter.selectedSmartMemoMatter == null || !matterMatches.contains(presenter.selectedSmartMemoMatter)) {
                // Keeps the user's earlier choice while it is still matched and falls back to the
                // first match otherwise, so the !! dereferences below never see null.
                presenter.selectedSmartMemoMatter = matterMatches.first()
            }
            // Chip template: Matter: Matter 1
            val chipCaption: String =
                TranslationService.getTranslation(Translations.ENTRY_MATTER_CAPTION) + ": " +
                        presenter.selectedSmartMemoMatter!!.name

            // Matter Item selection
            if (matterMatches.size > 1) {
                if (mattersList != null) {
                    mattersList?.setAdapter(
                        MatchedValidationAdapter(
                            context!!, preferencesManager, matterMatches, NameDisplay.getById(
                                preferencesManager.getNameDisplayId(
                                    NameDisplay.NAME_ID.id
                                )
                            ),
                            matterMatches.indexOf(presenter.selectedSmartMemoMatter!!),
                            idNameFormatter
                        )
                    )
                }
                // Set height by item count
                val params = mattersListContainer!!.layoutParams
                // Height is 2dp plus 48dp per row plus the dividers between rows. At a density of
                // 2 with three matters and 1px dividers: 4 + 3*96 + 2*1 = 294px.
                params.height = 2.0f.dpToPx()
                    .toInt() + matterMatches.size.times(48.0f
                        .dpToPx().toInt()) + memoFormView!!.findViewById<ListView>(R.id.matters_list).dividerHeight * (matterMatches.size
                        - 1)
                mattersListContainer?.layoutParams = params
            } else {
                mattersList!!.adapter = null
                val params = mattersListContainer!!.layoutParams
                // A single match needs no picker, so the list container collapses to zero size.
                // The params object is changed in place and is not reassigned to the view.
                params.height = 0
                params.width = 0
            }

            // Set Smart memo Matter title (caption)
            matterMatchChip?.text = chipCaption
            matterMatchChip?.visibility = View.VISIBLE
            applyStateToChip(matterMatchChip, matterMatches.size > 1)


            // if Client chip isn't visible
            if (clientMatchChip == null || clientMatchChip?.visibility != View.VISIBLE) {
                // Set only when the client chip was hidden, meaning the client is being derived
                // from the matter rather than matched in the memo text.
                areMattersFoundPrimarily = true
                val clients = presenter.textAnalyzer.clients
                // single() throws unless exactly one client in textAnalyzer.clients has an id
                // equal to each matter's parentId, so a matter with no client or two clients fails
                // here.
                clientsForMatters.putAll(
                        matterMatches.associateWith { m ->
                            clients.filter { c -> m.parentId == c.id }.single()
                        }
                )
                if (!clientsForMatters.isEmpty()) {
                    // Looks up the client of the matter chosen above, which is first in
                    // matterMatches unless the previous selection is still among the matches.
                    val client = clientsForMatters[presenter.selectedSmartMemoMatter!!]
                    if (client != null) {
                        presenter.selectedSmartMemoClient = client
                        applyInterfaceMemoChangesForClientChip(presenter.selectedSmartMemoClient!!.name, 0)
                    }
                }
            }
        } else {
            // Clears the selection so a matter from earlier text doesn't stay selected once the
            // text no longer matches it.
            presenter.selectedSmartMemoMatter = null
            matterMatchChip?.text = ""
            matterMatchChip?.visibility = View.GONE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only handles the result of the request started with code 777. Every result is still
        // passed on to super at the end.
        if (requestCode == 777) {
            // -1 is Activity.RESULT_OK. Cancelled or failed recognition leaves the memo unchanged.
            if (resultCode == -1) {
                // When the list is null or has no first element, spoken becomes "" and only the
                // separator may be appended.
                val results = data!!.getStringArrayListExtra("android.speech.extra.RESULTS")
                var spoken = results?.get(0) ?: ""

                // Make the first character uppercase
                if (spoken.isNotEmpty()) {
                    spoken = spoken.substring(0, 1).uppercase(Locale.getDefault()) + spoken.substring(1)
                }

                // Append spoken text to the memo input box text
                memoFormView?.findViewById<EditText?>(R.id.memoEditText)?.let {
                    // Add dot if text is not blank
                    var textInput = it.text.toString()
                    // Adds a separator only when the memo already has non-whitespace text, so
                    // dictating into an empty memo starts without a leading ". ".
                    if (!textInput.trim().isEmpty()) {
                        it.append(". ")
                    }

                    it.append(spoken)
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }
}

/*
 * Shows a filterable, selectable list of entry templates, one recycled row per template with
 * nickname, client, matter and narrative lines plus a selection checkbox. getView rebinds each row
 * by hiding every text line and showing only the fields that have text. When a search constraint
 * is set, it highlights matches in the nickname, client and matter lines. Checkbox changes are
 * passed to the base adapter's selection through the row position stored in the checkbox tag,
 * while a flag mutes the listener during binding.
 */
package com.telvofen.time.adapter

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import com.telvofen.time.R
import com.telvofen.time.core.model.entity.EntryTemplate
import com.telvofen.time.core.settings.SettingsService
import com.telvofen.time.core.utils.PreferencesManager
import com.telvofen.time.ui.formatters.IdNameFormatter
import com.telvofen.time.ui.model.NameDisplay

class TemplatesCursorAdapter(
    context: Context,
    preferencesManager: PreferencesManager,
    results: List<EntryTemplate>,
    private var constraint: String?
) : SelectableCursorAdapter<EntryTemplate>(context, results), CompoundButton.OnCheckedChangeListener {

    /**
     * Client and matter labels are built from identifier and name, using the stored name display
     * choice (NAME_ID when none is saved) and the ID validation regex from SettingsService.
     */
    private val idNameFormatter: IdNameFormatter = IdNameFormatter(
        preferencesManager.getNameDisplayId(NameDisplay.NAME_ID.id),
        SettingsService.validationIdRegex()
    )

    /**
     * Set only while getView assigns isChecked, so that programmatic state changes are not treated
     * as user selections.
     */
    private var mCheckedListenerDisabled: Boolean = false

    override fun getItem(position: Int): EntryTemplate? {
        return getResults()?.get(position)
    }

    override fun getItemId(position: Int): Long {
        // Row ids are positions, so an id points to a different template once the results change.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val result: View
        val holder: ViewHolder
        if (convertView == null) {
            result = LayoutInflater.from(context).inflate(R.layout.entry_template_item_layout, parent, false)
            holder = ViewHolder()
            holder.selectedCb = result.findViewById(R.id.entry_template_cb)
            // The adapter is the listener for every inflated checkbox; the row is identified later
            // through the checkbox tag, not by capturing a position.
            holder.selectedCb!!.setOnCheckedChangeListener(this)
            holder.nicknameTextView = result.findViewById(R.id.entry_template_nickname_tv)
            holder.clientTv = result.findViewById(R.id.entry_template_client_tv)
            holder.matterTv = result.findViewById(R.id.entry_template_matter_tv)
            holder.narrativeTextView = result.findViewById(R.id.entry_template_narrative_tv)
            result.tag = holder
        } else {
            result = convertView
            holder = result.tag as ViewHolder
        }

        val item = getItem(position)
        // Recycled rows keep the visibility of the template they showed before, so every line is
        // hidden first and only shown again through setOrHide.
        holder.clientTv!!.visibility = View.GONE
        holder.matterTv!!.visibility = View.GONE
        holder.nicknameTextView!!.visibility = View.GONE
        holder.narrativeTextView!!.visibility = View.GONE

        // A template with no nickname, client, matter or narrative text shows no lines at all,
        // only the checkbox in selection mode.
        if (item != null && (
                    !TextUtils.isEmpty(item.nickname) ||
                    item.client != null ||
                    item.matter != null ||
                    !TextUtils.isEmpty(item.narrative)
        )) {
            setOrHide(holder.nicknameTextView!!, item.nickname)
            setOrHide(holder.narrativeTextView!!, item.narrative)

            if (item.client != null) {
                setOrHide(holder.clientTv!!, idNameFormatter.format(item.client!!.identifier, item.client!!.name))
            }
            if (item.matter != null) {
                setOrHide(holder.matterTv!!, idNameFormatter.format(item.matter!!.identifier, item.matter!!.name))
            }

            // The narrative line is never highlighted; only lines that already hold text are
            // wrapped in spans.
            if (!TextUtils.isEmpty(constraint)) {
                if (!TextUtils.isEmpty(holder.nicknameTextView!!.text)) {
                    holder.nicknameTextView!!.text = getSpannableText(
                        holder.nicknameTextView!!.text.toString(),
                        constraint!!
                    )
                }
                if (!TextUtils.isEmpty(holder.clientTv!!.text)) {
                    holder.clientTv!!.text = getSpannableText(
                        holder.clientTv!!.text.toString(),
                        constraint!!
                    )
                }
                if (!TextUtils.isEmpty(holder.matterTv!!.text)) {
                    holder.matterTv!!.text = getSpannableText(
                        holder.matterTv!!.text.toString(),
                        constraint!!
                    )
                }
            }
        }

        // The tag is rewritten on every bind because the checkbox may be reused for another
        // position.
        holder.selectedCb!!.tag = position
        mCheckedListenerDisabled = true
        // Without the flag, setting isChecked here would call onCheckedChanged and write the
        // recycled state back through setItemSelection.
        holder.selectedCb!!.isChecked = isItemChecked(position)
        mCheckedListenerDisabled = false

        holder.selectedCb!!.visibility = if (isSelectionMode) View.VISIBLE else View.GONE
        return result
    }

    /**
     * Blank or whitespace-only text hides the view and keeps its old text; the return value shows
     * whether the line is visible.
     */
    private fun setOrHide(view: TextView, text: CharSequence?): Boolean {
        return if (!text.isNullOrBlank()) {
            view.text = text
            view.visibility = View.VISIBLE
            true
        } else {
            view.visibility = View.GONE
            false
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (!mCheckedListenerDisabled) {
            val `object` = buttonView.tag
            // The tag is always the Int position set in getView.
            val index = `object` as Int
            setItemSelection(index, isChecked)
        }
    }

    // Colors the whole text with the search color and every case-insensitive match of searchText black.
    private fun getSpannableText(fullText: String, searchText: String): Spannable {
        val spannableString = SpannableString(fullText)
        var pos = 0
        // Both strings are lowercased with the default locale so that indexOf matches without
        // regard to case.
        val fullTextLower = fullText.lowercase(java.util.Locale.getDefault())
        val searchTextLower = searchText.lowercase(java.util.Locale.getDefault())

        spannableString.setSpan(
            ForegroundColorSpan(context.resources.getColor(R.color.validation_list_search_color)), pos,
            spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        var hasNext = true
        while (hasNext) {
            // For "Acme Corp" and "c", the search finds 1, then 5, giving black spans at [1,2) and
            // [5,6); pos moves past each match, so matches never overlap.
            pos = fullTextLower.indexOf(searchTextLower, pos)
            if (pos != -1 && pos < fullTextLower.length) {
                spannableString.setSpan(
                    ForegroundColorSpan(Color.BLACK), pos, pos + searchTextLower.length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
                pos += searchTextLower.length
            } else hasNext = false
        }

        return spannableString
    }

    /**
     * Stores the constraint before replacing the results, so rows drawn for the new results
     * highlight the new term.
     */
    fun setResults(results: List<EntryTemplate>, constraint: String) {
        this.constraint = constraint
        setResults(results)
    }

    override fun close() {
        // Clears the results and redraws only when results are present; a second call does
        // nothing.
        if (getResults() != null) {
            setResults(null)
            notifyDataSetChanged()
        }
    }

    /**
     * Caches the row's child views in the row tag so that getView does not repeat findViewById for
     * recycled rows.
     */
    private class ViewHolder {
        var nicknameTextView: TextView? = null
        var narrativeTextView: TextView? = null
        var clientTv: TextView? = null
        var matterTv: TextView? = null
        var selectedCb: CheckBox? = null
    }

}

/*
 * Turns a list of Narrative results into list rows, each with a caption, note details, an owner
 * label and a selection checkbox. getView inflates a row or reuses one through ViewHolder, fills
 * in the texts and, when a filter constraint is set, highlights matches through getSpannableText.
 * When the user toggles a checkbox, onCheckedChanged passes the row position stored in the
 * checkbox tag to the selection kept by SelectableCursorAdapter. The mCheckedListenerDisabled flag
 * keeps these user toggles apart from the checked states getView sets itself. setResults and close
 * replace the list being shown and trigger a redraw.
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
import com.telvofen.time.core.model.entity.Narrative
import com.telvofen.time.core.settings.SettingsService
import com.telvofen.time.core.translations.TranslationService
import com.telvofen.time.core.translations.Translations
import com.telvofen.time.core.utils.NarrativeUtils
import com.telvofen.time.core.utils.PreferencesManager

/**
 * The constraint passed in is the starting filter text, and rows are highlighted against it
 * whenever it is non-empty.
 */
class NarrativeCursorAdapter(context: Context, preferencesManager: PreferencesManager, results: List<Narrative>, private var constraint: String?) : SelectableCursorAdapter<Narrative>(context, results), CompoundButton.OnCheckedChangeListener {
    /**
     * Both ids are read once, at construction, and decide for each narrative its owner label and
     * whether its checkbox is enabled.
     */
    private val timekeeperId: String = preferencesManager.getTimekeeperId()
    private val operatorId: String = preferencesManager.getOperatorId()

    /**
     * getView sets this before it changes a checkbox and clears it afterwards; onCheckedChanged
     * reads it.
     */
    private var mCheckedListenerDisabled = false

    override fun getCount(): Int {
        // A null result list counts as empty, which is the case after close().
        return getResults()?.size ?: 0
    }

    override fun getItem(position: Int): Narrative? {
        return getResults()?.get(position)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        val holder: ViewHolder
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_item_narratives, parent, false)

            holder = ViewHolder()
            // The listener is attached only when a row is inflated, so recycled rows rely on the
            // position tag set further down to report the right row.
            holder.selectedCb = view!!.findViewById<View>(R.id.narrative_list_cb) as CheckBox
            holder.selectedCb!!.setOnCheckedChangeListener(this)
            holder.captionTv = view.findViewById<View>(R.id.narrative_list_caption_tv) as TextView
            holder.detailsTv = view.findViewById<View>(R.id.narrative_list_details_tv) as TextView
            // The setting is applied only when a row is first inflated: details stay on one line
            // unless returns are allowed.
            holder.detailsTv!!.setSingleLine(!SettingsService.allowReturns())

            holder.ownerTv = view.findViewById<View>(R.id.narrative_list_owner_tv) as TextView

            view.tag = holder
        } else {
            holder = view.tag as ViewHolder
        }
        val item = getItem(position)
        var details = ""
        if (item != null) {
            // The label reads personal when this timekeeper and operator may select the narrative,
            // and system otherwise.
            holder.ownerTv?.setText(if (NarrativeUtils.isNarrativeSelectable(timekeeperId, operatorId, item))
                TranslationService.getTranslation(Translations.PERSONAL_NC)
            else
                TranslationService.getTranslation(Translations.SYSTEM_NC))

            if (item.note != null) {
                // The match ignores case, so "a<BR>b" is shown on two lines.
                details = item.note.replace("(?i)<br>".toRegex(), "\n")
            }
            // Highlighting runs only for a non-empty constraint, so getSpannableText is never
            // given an empty query from here.
            if (!TextUtils.isEmpty(constraint)) {
                holder.captionTv?.setText(getSpannableText(item.identifier, constraint))
                holder.detailsTv?.setText(getSpannableText(details, constraint))
            } else {
                holder.captionTv?.setText(item.identifier)
                holder.detailsTv?.setText(details)
            }
        } else {
            holder.captionTv?.setText("")
            holder.detailsTv?.setText("")
        }

        // The position is stored in the tag so the shared listener knows which row changed.
        holder.selectedCb?.tag = position
        // Keep programmatic check changes from being reported as user selection
        mCheckedListenerDisabled = true
        holder.selectedCb?.setChecked(isItemChecked(position))
        holder.selectedCb?.isEnabled = NarrativeUtils.isNarrativeSelectable(timekeeperId, operatorId, item)
        mCheckedListenerDisabled = false
        // Visibility follows selection mode; a hidden checkbox keeps its checked state.
        holder.selectedCb?.setVisibility(if (isSelectionMode) View.VISIBLE else View.GONE)

        return view!!
    }

    // Dims the whole text and paints case-insensitive matches of the query black
    private fun getSpannableText(text: String?, query: String?): Spannable {
        val text = if (text == null) "" else text
        val query = if (query == null) "" else query

        val spannable = SpannableString(text)
        spannable.setSpan(ForegroundColorSpan(context.resources.getColor(R.color.validation_list_search_color)), 0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        var fromIndex = text.indexOf(query, 0, true)
        while (fromIndex != -1 && fromIndex < text.length) {
            spannable.setSpan(ForegroundColorSpan(Color.BLACK), fromIndex, fromIndex + query.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            fromIndex = text.indexOf(query, fromIndex + query.length, true)
        }
        return spannable
    }

    /**
     * The constraint is stored on every call, but the list is swapped and redrawn only when it
     * differs by equals; with an equal list, the new constraint shows at the next redraw.
     */
    fun setResults(results: List<Narrative>, constraint: String?) {
        this.constraint = constraint
        if (getResults() != results) {
            setResults(results)
            notifyDataSetChanged()
        }
    }

    /**
     * Dropping the results makes getCount report zero; if they are already null, nothing happens.
     */
    override fun close() {
        if (getResults() != null) {
            setResults(null)
            notifyDataSetChanged()
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (!mCheckedListenerDisabled) {
            // The change goes through setItemSelection so that action mode listeners see it too.
            setItemSelection(buttonView.tag as Int, isChecked)
        }
    }

    /**
     * Ids are row positions, so they change whenever the results change.
     */
    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    /**
     * Caches each row's view lookups so recycled rows skip findViewById.
     */
    private class ViewHolder {
        internal var captionTv: TextView? = null
        internal var detailsTv: TextView? = null
        internal var ownerTv: TextView? = null
        internal var selectedCb: CheckBox? = null
    }
}

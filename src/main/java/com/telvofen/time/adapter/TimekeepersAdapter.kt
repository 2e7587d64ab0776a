/*
 * Backs a two-group expandable list: recently used validations, filtered by a text constraint, and
 * search results added from outside. The constructor runs filter once so the first group matches
 * the initial constraint. setRecentlyUsed filters again, but a caller who assigns constraint
 * directly must call filter and then notifyDataSetChanged, because recentlyUsedSearch only changes
 * inside filter. Rows are recycled through holders stored in view tags. Each child shows its name
 * and identifier, with every case-insensitive match of the constraint colored.
 */
package com.telvofen.time.adapter

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.telvofen.time.R
import com.telvofen.time.core.model.entity.Validation
import com.telvofen.time.core.translations.TranslationService
import com.telvofen.time.core.translations.Translations
import java.io.Serializable
import java.util.Locale

class TimekeepersAdapter(
    private val context: Context,
    private var recentlyUsedOriginal: List<Validation>,
    private val searchItems: MutableList<Validation>,
    var constraint: String
) : BaseExpandableListAdapter() {

    /**
     * The order of these titles sets the group indexes: position 0 is the recently used group and
     * position 1 is the search results group.
     */
    private val groupNames: Array<String> = arrayOf(
        TranslationService.getTranslation(Translations.RECENTLY_USED),
        TranslationService.getTranslation(Translations.SEARCH_RESULTS)
    )

    // Recently used items matching the current constraint
    private var recentlyUsedSearch: List<Validation> = emptyList()

    /**
     * recentlyUsedSearch starts empty, so without this call the first group shows no rows until
     * setRecentlyUsed runs.
     */
    init {
        filter()
    }

    class SearchItemsHolder(var searchItems: List<Validation>) : Serializable {
        companion object {
            private const val serialVersionUID = -2041865804099159307L
        }
    }

    /**
     * The holder stores the adapter's own list object, not a copy, so later adds or clears on the
     * adapter show up in it.
     */
    fun getSearchItemsHolder(): SearchItemsHolder {
        return SearchItemsHolder(searchItems)
    }

    override fun getGroupCount(): Int {
        return groupNames.size
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        // Any position other than RECENTLY_USED_GROUP falls through to the search results.
        return if (groupPosition == RECENTLY_USED_GROUP) {
            recentlyUsedSearch.size
        } else {
            searchItems.size
        }
    }

    override fun getGroup(groupPosition: Int): Any {
        return if (groupPosition == RECENTLY_USED_GROUP) {
            recentlyUsedSearch
        } else {
            searchItems
        }
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Validation {
        return if (groupPosition == RECENTLY_USED_GROUP) {
            recentlyUsedSearch[childPosition]
        } else {
            searchItems[childPosition]
        }
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        val rowView = createGroupViewHolder(convertView, parent)
        val holder = rowView.tag as GroupViewHolder
        holder.tvGroupName?.text = groupNames[groupPosition]
        return rowView
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
        val rowView = createChildViewHolder(convertView, parent)
        bindTimekeeper(rowView.tag as ChildViewHolder, groupPosition, childPosition)
        return rowView
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    /**
     * An item is skipped if it is already a search result or is anywhere in the unfiltered recent
     * list, using Validation equality. The check reads this.searchItems, which is not updated
     * until the second loop, so an item that appears twice in one call is added twice.
     */
    fun addSearchItems(searchItems: List<Validation>) {
        val itemsToAdd = mutableListOf<Validation>()
        for (item in searchItems) {
            if (!this.searchItems.contains(item) && !recentlyUsedOriginal.contains(item)) {
                itemsToAdd.add(item)
            }
        }
        for (item in itemsToAdd) {
            this.searchItems.add(item)
        }
        notifyDataSetChanged()
    }

    /**
     * This calls notifyDataSetChanged, so the list stops showing the old rows right away.
     */
    fun clearSearchItems() {
        searchItems.clear()
        notifyDataSetChanged()
    }

    fun setRecentlyUsed(recentlyUsed: List<Validation>) {
        // The copy keeps later changes to the caller's list from altering this adapter's data.
        this.recentlyUsedOriginal = recentlyUsed.toMutableList()
        filter()
        notifyDataSetChanged()
    }

    fun filter() {
        // An empty constraint keeps every recent item. Otherwise an item matches when its
        // identifier or non-null name contains the constraint, ignoring case. For example,
        // constraint "ab" matches identifier "XAB1", and for a null name only the identifier is
        // tested.
        recentlyUsedSearch = if (constraint.isEmpty()) {
            recentlyUsedOriginal.toMutableList()
        } else {
            val result = mutableListOf<Validation>()
            for (timekeeper in recentlyUsedOriginal) {
                val identifier = timekeeper.identifier
                val name = timekeeper.name
                if (identifier.contains(constraint, ignoreCase = true)
                    || (name?.contains(constraint, ignoreCase = true) == true)
                ) {
                    result.add(timekeeper)
                }
            }
            result
        }
    }

    private fun createGroupViewHolder(convertView: View?, parent: ViewGroup): View {
        // A recycled row already carries the holder tag set when it was inflated, so the caller's
        // tag cast succeeds.
        return convertView?.also {
            val holder = it.tag as GroupViewHolder
        } ?: run {
            val layoutInflater = LayoutInflater.from(context)
            val view = layoutInflater.inflate(R.layout.list_item_timekeeper_group, parent, false)
            val viewHolder = GroupViewHolder().apply {
                tvGroupName = view.findViewById(R.id.name)
            }
            view.tag = viewHolder
            view
        }
    }

    private fun createChildViewHolder(convertView: View?, parent: ViewGroup): View {
        return convertView?.also {
            val holder = it.tag as ChildViewHolder
        } ?: run {
            val layoutInflater = LayoutInflater.from(context)
            val view = layoutInflater.inflate(R.layout.list_item_timekeeper, parent, false)
            val viewHolder = ChildViewHolder().apply {
                tvChildTimekeeper = view.findViewById(R.id.tv_timekeeper)
            }
            view.tag = viewHolder
            view
        }
    }

    private fun bindTimekeeper(holder: ChildViewHolder, groupPosition: Int, childPosition: Int) {
        // Rows in the recent group come from the filtered list, and all other rows are indexed
        // directly into searchItems.
        val current: Validation = if (groupPosition == RECENTLY_USED_GROUP) {
            getChild(groupPosition, childPosition)
        } else {
            searchItems[childPosition]
        }
        // A null name leaves a leading space. For example, identifier "42" with no name gives "
        // (42)".
        val timekeeperText = "${current.name ?: ""} (${current.identifier})"
        var timekeeperString: CharSequence = timekeeperText
        if (constraint.isNotEmpty()) {
            timekeeperString = getSpannableText(timekeeperText, constraint)
        }
        holder.tvChildTimekeeper?.text = timekeeperString
    }

    /**
     * Both strings are lowercased with the default locale for matching, but the spans are applied
     * to the original text, so its casing is kept.
     */
    private fun getSpannableText(text: String, constraint: String): Spannable {
        val textLowerCase = text.lowercase(Locale.getDefault())
        val constraintLowerCase = constraint.lowercase(Locale.getDefault())
        val colorNormal = ContextCompat.getColor(context, R.color.validation_list_search_color)
        val colorHighlighted = ContextCompat.getColor(context, R.color.login_progress_bar)
        val spannable: Spannable = SpannableString(text)
        // The whole text gets the normal color first. Highlight spans added later cover it on the
        // matched ranges.
        spannable.setSpan(ForegroundColorSpan(colorNormal), 0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val constraintLength = constraintLowerCase.length
        var revisedIndexStart = 0
        // Trace with text "Anna (ANA1)" and constraint "an": the lowercase text is "anna (ana1)".
        // Matches are found at 0, then at 6 when searching from 2, and none when searching from 8.
        // The highlighted ranges are [0,2) and [6,8).
        var indexStart = textLowerCase.indexOf(constraintLowerCase)
        while ((indexStart != -1) && (indexStart < textLowerCase.length)) {
            spannable.setSpan(ForegroundColorSpan(colorHighlighted), indexStart, indexStart + constraintLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // The search resumes after the whole match, so overlapping matches are not highlighted
            // separately. For text "aaa" and constraint "aa", only [0,2) is colored.
            revisedIndexStart = indexStart + constraintLength
            indexStart = textLowerCase.indexOf(constraintLowerCase, revisedIndexStart)
        }
        return spannable
    }

    private class GroupViewHolder {
        var tvGroupName: TextView? = null
    }

    private class ChildViewHolder {
        var tvChildTimekeeper: TextView? = null
    }

    companion object {
        /**
         * RECENTLY_USED_GROUP is the index compared in each group branch. It must stay equal to
         * the position of the recently used title in groupNames.
         */
        var RECENTLY_USED_GROUP = 0
        var SEARCH_RESULTS_GROUP = 1
    }
}

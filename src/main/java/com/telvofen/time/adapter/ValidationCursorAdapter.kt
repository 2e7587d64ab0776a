/*
 * Feeds an expandable list with two fixed groups: recently used validations at position
 * RECENTLY_USED_GROUP and search results at every other position. Child rows show the identifier
 * and name from idNameFormatter, highlight matches of constraint, and show a check icon when the
 * row's primary key equals selectedValidationPk, ignoring case. Assigning either list redraws the
 * list, and the searchItems setter also filters the new list, keeping searchItemsPks in step with
 * it. Row views are reused through holders stored in each view's tag.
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
import android.widget.BaseExpandableListAdapter
import android.widget.TextView
import com.telvofen.time.R
import com.telvofen.time.core.model.entity.Validation
import com.telvofen.time.core.settings.SettingsService
import com.telvofen.time.core.utils.PreferencesManager
import com.telvofen.time.service.BaseValidationService
import com.telvofen.time.ui.formatters.IdNameFormatter
import com.telvofen.time.ui.icon.IconicFontDrawable
import com.telvofen.time.ui.icon.Icons
import com.telvofen.time.ui.model.NameDisplay
import java.io.Serializable
import java.util.Locale

open class ValidationCursorAdapter(
    context: Context,
    service: BaseValidationService,
    groupNames: Array<String>,
    selectedValidationPk: String?,
    recentlyUsedItems: MutableList<Validation>,
    constraint: String,
    searchItems: MutableList<Validation>
) : BaseExpandableListAdapter() {
    protected var context: Context = context

    protected var service: BaseValidationService = service

    protected var groupNames: Array<String> = groupNames

    protected var selectedValidationPk: String? = selectedValidationPk

    var constraint: String = constraint

    val preferencesManager = PreferencesManager(context)

    /**
     * Stores the given list object itself and redraws; no filtering is applied here, unlike
     * searchItems.
     */
    var recentlyUsedItems: MutableList<Validation> = recentlyUsedItems
        set(recentlyUsedItems) {
            field = recentlyUsedItems
            notifyDataSetChanged()
        }

    // Keeps only items not already known to the service and drops duplicates
    var searchItems: MutableList<Validation> = searchItems
        set(searchItems) {
            // Cleared first so that keys from the previous list cannot block items of the new one.
            searchItemsPks.clear()
            val newSearchItems: MutableList<Validation> = ArrayList()
            for (item in searchItems) {
                // Drops any item whose key the service reports through idExists, and every repeat
                // of a key already taken from this list, so [A, B, A] becomes [A, B].
                if (!service.idExists(item.primaryKey) && !searchItemsPks.contains(item.primaryKey)) {
                    newSearchItems.add(item)
                    searchItemsPks.add(item.primaryKey)
                }
            }
            field = newSearchItems
            notifyDataSetChanged()
        }

    /**
     * Seeded in init from the constructor's list, which is stored as given, without the service or
     * duplicate checks the setter applies.
     */
    private val searchItemsPks: MutableSet<String> = HashSet(searchItems.size)

    private var selectedColor: Int


    init {
        // collect primary keys of the initial search items
        for (item in searchItems) {
            searchItemsPks.add(item.primaryKey)
        }
        // Read once, then used to tint the check icon of every inflated child row.
        selectedColor = this.context.resources.getColor(R.color.blue_h2)
    }

    /**
     * Built after init runs, from the saved name display preference (NAME_ID when unset) and the
     * validation id pattern from SettingsService.
     */
    protected val idNameFormatter: IdNameFormatter = IdNameFormatter(
        preferencesManager.getNameDisplayId(NameDisplay.NAME_ID.id),
        SettingsService.validationIdRegex()
    )


    /**
     * The holder refers to the current search list rather than a copy.
     */
    fun getSearchItemsHolder(): SearchItemsHolder<Validation> {
        return SearchItemsHolder(searchItems)
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        // Any position other than RECENTLY_USED_GROUP is treated as the search group.
        return (if (groupPosition == RECENTLY_USED_GROUP) recentlyUsedItems else searchItems).size
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    override fun getGroup(groupPosition: Int): Any {
        return if (groupPosition == RECENTLY_USED_GROUP) recentlyUsedItems else searchItems
    }

    override fun getGroupCount(): Int {
        // Fixed at two, so groupNames must have at least two entries or getGroupView fails on
        // position 1.
        return 2
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getGroupView(
        groupPosition: Int,
        isExpanded: Boolean,
        convertView: View?,
        parent: ViewGroup
    ): View {
        var result = convertView
        val viewHolder: GroupViewHolder
        if (result == null) {
            viewHolder = GroupViewHolder()

            result = LayoutInflater.from(context).inflate(
                R.layout.list_item_validation_group,
                parent, false
            )

            viewHolder.tvGroupName = result.findViewById(R.id.name)
            result.tag = viewHolder
        } else {
            // A reused view already carries its holder in the tag, which avoids repeated
            // findViewById calls.
            viewHolder = result.tag as GroupViewHolder
        }

        viewHolder.tvGroupName!!.text = groupNames[groupPosition]
        return result
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        return if (groupPosition == RECENTLY_USED_GROUP) recentlyUsedItems[childPosition] else searchItems[childPosition]
    }

    override fun getChildView(
        groupPosition: Int, childPosition: Int, isLastChild: Boolean,
        convertView: View?, parent: ViewGroup
    ): View {
        var result = convertView
        val viewHolder: ChildViewHolder
        if (result == null) {
            result = LayoutInflater.from(context).inflate(
                R.layout.list_item_validation_child,
                parent, false
            )
            viewHolder = ChildViewHolder()
            // Only newly inflated rows get their views looked up and a check drawable; reused rows
            // keep theirs.
            setViewHolderData(viewHolder, result)
            result.tag = viewHolder
        } else {
            viewHolder = result.tag as ChildViewHolder
        }

        val validation: Validation? =
            if (groupPosition == RECENTLY_USED_GROUP) getChild(groupPosition, childPosition) as Validation else searchItems[childPosition]

        if (validation != null) {
            // With an empty constraint the plain formatted text is shown; otherwise matches are
            // highlighted by getSpannableText.
            viewHolder.tvValidation.text =
                if (!TextUtils.isEmpty(constraint)) getSpannableText(
                    idNameFormatter.format(
                        validation.identifier, validation.name
                    ), constraint
                ) else idNameFormatter.format(validation.identifier, validation.name)
        } else {
            viewHolder.tvValidation.text = ""
        }

        // The check is shown only when both keys are present and equal ignoring case; otherwise
        // the recycled row's check is hidden.
        viewHolder.checked.visibility = if (validation != null &&
            selectedValidationPk != null &&
            selectedValidationPk.equals(validation.primaryKey, true)
        )
            View.VISIBLE
        else
            View.GONE

        return result
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    protected fun setViewHolderData(
        viewHolder: ChildViewHolder,
        convertView: View
    ): ChildViewHolder {
        viewHolder.tvValidation = convertView.findViewById(R.id.tv_validation)
        viewHolder.checked = convertView.findViewById(R.id.checked)
        val icon = IconicFontDrawable(context)
        icon.setIcon(Icons.CHECK)
        icon.setIconColor(selectedColor)
        viewHolder.checked.background = icon

        return viewHolder
    }

    /**
     * Colours the whole text with the search colour, then paints each case-insensitive match of
     * constraint black. For example, with text "AB-12 Abc" and constraint "ab", the lowercased
     * text "ab-12 abc" matches at 0 and 6, giving black spans 0-2 and 6-8. A null s throws at the
     * !! below.
     */
    protected fun getSpannableText(s: String?, constraint: String): Spannable {
        val spannableString = SpannableString(s)
        val lowerCaseSpaceTitle = s!!.lowercase(Locale.getDefault())
        spannableString.setSpan(
            ForegroundColorSpan(
                context.resources.getColor(R.color.validation_list_search_color)
            ),
            0, spannableString.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        if (!TextUtils.isEmpty(constraint)) {
            val lowerCaseConstraint = constraint.lowercase(Locale.getDefault())
            var index = lowerCaseSpaceTitle.indexOf(lowerCaseConstraint)
            while (index != -1 && index < lowerCaseSpaceTitle.length) {
                spannableString.setSpan(
                    ForegroundColorSpan(Color.BLACK),
                    index,
                    index + lowerCaseConstraint.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                // Searching resumes after the end of the match, so matches never overlap: "aa" in
                // "aaa" colours only 0-2.
                index = lowerCaseSpaceTitle.indexOf(
                    lowerCaseConstraint, index + lowerCaseConstraint.length
                )
            }
        }
        return spannableString
    }

    /**
     * Empties the two held lists in place, together with the key set, so a later search assignment
     * starts with no remembered keys.
     */
    fun clearSearchItems() {
        searchItems.clear()
        recentlyUsedItems.clear()
        searchItemsPks.clear()
        notifyDataSetChanged()
    }

    private class GroupViewHolder {
        internal var tvGroupName: TextView? = null
    }

    protected open class ChildViewHolder {
        internal lateinit var tvValidation: TextView
        internal lateinit var checked: View
    }

    /**
     * Serializable wrapper for a list of search items, usable where a single Serializable value is
     * needed.
     */
    class SearchItemsHolder<X> (searchItems: List<X>) : Serializable {
        var searchItems: List<X>

        init {
            this.searchItems = searchItems
        }

        companion object {
            private const val serialVersionUID = -2041865804099159307L
        }
    }

    companion object {
        /**
         * Group positions used for the list mapping; only RECENTLY_USED_GROUP is compared in this
         * adapter.
         */
        var RECENTLY_USED_GROUP: Int = 0
        var SEARCH_RESULTS_GROUP: Int = 1
    }
}

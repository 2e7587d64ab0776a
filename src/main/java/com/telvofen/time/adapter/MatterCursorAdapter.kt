/*
 * Shows matters in an expandable list on top of ValidationCursorAdapter. The recent and search
 * lists are passed up as validation lists. getChildView reuses the base child row setup and adds a
 * client line. When a filter constraint is set, the matter and client texts are highlighted
 * against it; otherwise they are plain formatted text. A check mark appears on the matter whose
 * primary key equals selectedValidationPk.
 */
package com.telvofen.time.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.telvofen.time.R
import com.telvofen.time.core.model.entity.Matter
import com.telvofen.time.core.model.entity.Validation
import com.telvofen.time.service.BaseValidationService

class MatterCursorAdapter(
    context: Context,
    service: BaseValidationService,
    groupNames: Array<String>,
    recentlyUsedItems: List<Matter?>,
    searchItems: List<Matter?>,
    selectedValidationPk: String,
    constraint: String
) : ValidationCursorAdapter(
    context,
    service,
    groupNames,
    selectedValidationPk,
    recentlyUsedItems as MutableList<Validation>,
    constraint,
    searchItems as MutableList<Validation>
) {
    override fun getChildView(
        groupPosition: Int, childPosition: Int, isLastChild: Boolean,
        view: View?, viewGroup: ViewGroup
    ): View {
        var view = view
        var viewHolder: MatterChildViewHolder
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_item_matters, viewGroup, false)
            viewHolder = MatterChildViewHolder()
            // The base fields are filled from the inflated view first, then the matter-only client
            // view is added.
            setViewHolderData(viewHolder, view!!)
            viewHolder.tvClient = view.findViewById<View>(R.id.tv_client) as TextView
            view.tag = viewHolder
        } else {
            viewHolder = view.tag as MatterChildViewHolder
        }
        // A null child leads to both texts being emptied and the check mark hidden.
        val matter = getChild(groupPosition, childPosition) as Matter?
        if (matter != null) {
            // TextUtils.isEmpty is true for a null or empty constraint, so both cases take the
            // plain branch.
            if (!TextUtils.isEmpty(constraint)) {
                viewHolder.tvValidation?.text = getSpannableText(idNameFormatter.format(matter.identifier, matter.name), constraint)
                // A matter without a client gets an empty client line; otherwise the client's
                // identifier and name are highlighted too.
                viewHolder.tvClient?.text = if (matter.client == null) "" else getSpannableText(idNameFormatter.format(matter.client!!.identifier, matter.client!!.name), constraint)
            } else {
                viewHolder.tvValidation?.text = idNameFormatter.format(matter.identifier, matter.name)
                viewHolder.tvClient?.text = idNameFormatter.format(matter.client)
            }
        } else {
            viewHolder.tvValidation?.text = ""
            viewHolder.tvClient?.text = ""
        }
        // GONE on every non-matching row keeps a recycled row from showing a mark it carried for
        // another matter.
        viewHolder.checked?.visibility =((if (matter != null && selectedValidationPk != null
                && selectedValidationPk == matter.primaryKey) View.VISIBLE else View.GONE))

        return view!!
    }

    /**
     * Adds the client text view to the base child holder fields that setViewHolderData fills.
     */
    private class MatterChildViewHolder : ChildViewHolder() {
        internal var tvClient: TextView? = null
    }
}

/*
 * Shows a list of validations, each row with a name and id text built from nameDisplay.format and
 * a check mark. Only the row whose position equals currentPosition shows the mark.
 * setCurrentPosition moves the mark and redraws the list. Rows are inflated only when none is
 * recycled, and their views are kept in a ViewHolder on the tag.
 */
package com.telvofen.time.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.telvofen.time.R
import com.telvofen.time.common.smartmemo.Validation
import com.telvofen.time.core.utils.PreferencesManager
import com.telvofen.time.ui.formatters.IdNameFormatter
import com.telvofen.time.ui.icon.IconicFontDrawable
import com.telvofen.time.ui.icon.Icons
import com.telvofen.time.ui.model.NameDisplay

class MatchedValidationAdapter(context: Context,
                               private val preferencesManager: PreferencesManager,
                               private val data: List<Validation>,
                               private val nameDisplay: NameDisplay,
                               private var currentPosition: Int,
                               private val idNameFormatter: IdNameFormatter) :
        ArrayAdapter<Validation>(context, 0, 0, data) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val convertView = convertView ?: LayoutInflater.from(context).inflate(R.layout.matched_validation_row,
                parent, false)
        // A freshly inflated row has no tag, so the safe cast yields null and a new holder is
        // built and stored.
        var viewHolder: ViewHolder? = convertView?.tag as? ViewHolder
        if (viewHolder == null) {
            viewHolder = ViewHolder()
            viewHolder.row = convertView.findViewById<View>(R.id.row) as TextView?
            viewHolder.checkMark= convertView.findViewById(R.id.checkMark)
            convertView.tag = viewHolder
        }
        // Reads the constructor's list directly, so data and the adapter's own item list must stay
        // the same.
        val validation = data[position]
        // With Rekoop, keep only the id part of the formatter's bracketed output
        viewHolder.row?.text = String.format(
                nameDisplay.format,
                validation.name,
                if (preferencesManager.isUsingRekoop) idNameFormatter.format(validation.id, null).substring(2).trimEnd(')') else validation.id
        )
        // A new check drawable is built for every bind; its color comes from resources each time.
        val drawable = IconicFontDrawable(context)
        drawable.setIcon(Icons.CHECK)
        drawable.setIconColor(context.resources.getColor(R.color.blue_h2))
        viewHolder.checkMark!!.background = drawable
        // INVISIBLE keeps the mark's space in the layout, so unmarked rows line up with the marked
        // one.
        viewHolder.checkMark!!.visibility = if (position == currentPosition) View.VISIBLE else View.INVISIBLE
        return convertView
    }

    /**
     * A position outside the list's range marks no row, since getView compares it with each row
     * position.
     */
    fun setCurrentPosition(currentPosition: Int) {
        this.currentPosition = currentPosition
        notifyDataSetChanged()
    }

    inner class ViewHolder {
        var row: TextView? = null
        var checkMark: View? = null
    }
}

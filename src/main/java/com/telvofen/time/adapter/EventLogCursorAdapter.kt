/*
 * Feeds a list view with event log entries, one row per entry showing the local date-time, the
 * description, and a level label and icon colored by level. The entries sit in a nullable field
 * that is set at construction, replaced by setResults and cleared by close. Each change calls
 * notifyDataSetChanged, so the list re-reads getCount and getView. getView inflates a row only
 * when no recycled row is given and keeps its child views in a ViewHolder on the row's tag. The
 * three level colors are read from resources once, in init.
 */
package com.telvofen.time.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.telvofen.time.R
import com.telvofen.time.core.model.entity.EventLog
import com.telvofen.time.core.model.entity.EventLog.LogType
import com.telvofen.time.core.translations.TranslationService
import com.telvofen.time.core.translations.Translations
import com.telvofen.time.core.utils.DateUtils
import com.telvofen.time.ui.icon.IconicFontDrawable
import com.telvofen.time.ui.icon.Icons

class EventLogCursorAdapter(private val context: Context, results: List<EventLog>) : BaseAdapter() {
    /**
     * Null after close(), which makes getCount return 0 and getItem return null until setResults
     * supplies a list again.
     */
    private var results: List<EventLog>?
    private val infoColor: Int
    private val warningColor: Int
    private val errorColor: Int
    override fun getCount(): Int {
        return if (results == null) 0 else results!!.size
    }

    override fun getItem(i: Int): EventLog? {
        // The index goes straight to the list with no bounds check, so callers must pass positions
        // below getCount.
        return if (results == null) null else results!![i]
    }

    /**
     * The row id is just the position, so ids do not follow an entry when setResults reorders or
     * replaces the list.
     */
    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    fun setResults(results: List<EventLog>) {
        // This is List equality, so a new list holding equal entries in the same order is ignored
        // and no refresh happens.
        if (this.results != results) {
            this.results = results
            notifyDataSetChanged()
        }
    }

    fun close() {
        // Repeat calls do nothing; only the first one after a list was set notifies the view.
        if (results != null) {
            results = null
            notifyDataSetChanged()
        }
    }

    override fun getView(i: Int, view: View?, viewGroup: ViewGroup): View {
        var view = view
        var viewHolder: ViewHolder
        // A null view means the list has no row to recycle, so a new one is inflated and its child
        // lookups are cached once.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_item_event_log, viewGroup, false)
            viewHolder = ViewHolder()
            viewHolder.typeIcon = view!!.findViewById<View>(R.id.event_log_type_icon) as ImageView
            viewHolder.dateTv = view.findViewById<View>(R.id.event_log_date) as TextView
            viewHolder.descriptionTv = view.findViewById<View>(R.id.event_log_description) as TextView
            viewHolder.typeTv = view.findViewById<View>(R.id.event_log_type) as TextView
            view.tag = viewHolder
        } else {
            // A recycled row already carries its holder, so no findViewById calls are repeated.
            viewHolder = view.tag as ViewHolder
        }
        // This is null only when results was cleared by close while the list still asks for a row.
        val log = getItem(i)
        if (log != null) {
            viewHolder.dateTv!!.text = DateUtils.getDateTimeInLocalFormat(log.date)
            viewHolder.descriptionTv!!.text = log.description
            var iconicDrawable: IconicFontDrawable = IconicFontDrawable(context)
            val type = log.type
            if (type != null) {
                // Each known level colors both the date and the label, sets the translated label,
                // and sets an icon drawn in that same color as the ImageView background.
                when (type) {
                    LogType.INFO -> {
                        viewHolder.dateTv?.setTextColor(infoColor)
                        viewHolder.typeTv?.setTextColor(infoColor)
                        viewHolder.typeTv?.text = TranslationService.getTranslation(Translations.EVENT_LOG_LEVEL_INFO)
                        iconicDrawable.setIcon(Icons.INFO)
                        iconicDrawable.setIconColor(infoColor)
                        viewHolder.typeIcon?.background = iconicDrawable
                        return view
                    }
                    LogType.WARNING -> {
                        viewHolder.dateTv?.setTextColor(warningColor)
                        viewHolder.typeTv?.setTextColor(warningColor)
                        viewHolder.typeTv?.text = TranslationService.getTranslation(Translations.EVENT_LOG_LEVEL_WARNING)
                        iconicDrawable.setIcon(Icons.WARNING)
                        iconicDrawable.setIconColor(warningColor)
                        viewHolder.typeIcon?.background = iconicDrawable
                        return view
                    }
                    LogType.ERROR -> {
                        viewHolder.dateTv?.setTextColor(errorColor)
                        viewHolder.typeTv?.setTextColor(errorColor)
                        viewHolder.typeTv?.text = TranslationService.getTranslation(Translations.EVENT_LOG_LEVEL_ERROR)
                        iconicDrawable.setIcon(Icons.ERROR)
                        iconicDrawable.setIconColor(errorColor)
                        viewHolder.typeIcon?.background = iconicDrawable
                        return view
                    }
                    else -> {
                        // A level outside INFO, WARNING and ERROR gets black text, an empty label
                        // and the icon hidden.
                        viewHolder.dateTv?.setTextColor(Color.BLACK)
                        viewHolder.typeTv?.setTextColor(Color.BLACK)
                        viewHolder.typeTv?.text = ""
                        viewHolder.typeIcon?.visibility = View.GONE
                        return view
                    }
                }
            } else {
                // An entry with no type is shown the same way as an unknown level.
                viewHolder.dateTv?.setTextColor(Color.BLACK)
                viewHolder.typeTv?.setTextColor(Color.BLACK)
                viewHolder.typeTv?.text = ""
                viewHolder.typeIcon?.visibility = View.GONE
                return view
            }
        } else {
            // With no entry, the three texts are emptied so a recycled row shows no old text;
            // colors and icon are left as they were.
            viewHolder.dateTv?.text = ""
            viewHolder.descriptionTv?.text = ""
            viewHolder.typeTv?.text = ""
            return view
        }
    }

    /**
     * Holds the four child views of one row so getView can rebind them without new lookups.
     */
    private class ViewHolder {
        internal var typeIcon: ImageView? = null
        internal var dateTv: TextView? = null
        internal var descriptionTv: TextView? = null
        internal var typeTv: TextView? = null
    }

    /**
     * Colors are resolved here once so getView does not read resources for every row.
     */
    init {
        this.results = results
        infoColor = context.resources.getColor(R.color.info_level)
        warningColor = context.resources.getColor(R.color.warning_level)
        errorColor = context.resources.getColor(R.color.error_level)
    }
}

/*
 * Supplies the rows of a home-screen collection widget that lists today's entries, as fetched from
 * the entry service with the stored filter. onCreate loads the list and onDataSetChanged reloads
 * it. getCount and getViewAt both read that same list, so the rows follow the last load. Each row
 * shows client, matter, narrative, a status-colored amount, the work date and a marker icon.
 * Colors and icon sizes are read once in init.
 */
package com.telvofen.time.widget.factory

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import com.telvofen.time.R
import com.telvofen.time.core.model.entity.Color
import com.telvofen.time.core.model.entity.Entry
import com.telvofen.time.core.settings.SettingsService
import com.telvofen.time.core.translations.TranslationService
import com.telvofen.time.core.translations.Translations
import com.telvofen.time.core.utils.DateUtils
import com.telvofen.time.core.utils.PreferencesManager
import com.telvofen.time.service.ServiceManager
import com.telvofen.time.ui.icon.Icon
import com.telvofen.time.ui.icon.IconicFontDrawable
import com.telvofen.time.ui.icon.Icons
import com.telvofen.time.ui.model.NameDisplay
import com.telvofen.time.ui.utils.CustomColorService

import org.joda.time.LocalDate

class EntriesListWidgetViewsFactory(private val context: Context, private val preferencesManager: PreferencesManager) : RemoteViewsService.RemoteViewsFactory {
    /**
     * Stays null until onCreate runs, and getCount reports 0 while it is null.
     */
    private var results: List<Entry>? = null
    //ClientMatter format
    private val validationFormat = NameDisplay.getById(
            preferencesManager.getNameDisplayId(NameDisplay.NAME_ID.id)).format
    /**
     * These values are fixed when the factory is built, so later color or resource changes only
     * appear in a new factory.
     */
    private val unreleasedColor: Int
    private val releasedColor: Int
    private val convertedColor: Int
    private val runningTimerIconColor: Int
    /**
     * Used for both sides of the square marker bitmap.
     */
    private val runningTimerIconWidth: Float
    private val runningTimerIconPadding: Float
    override fun onCreate() {
        this.results = ServiceManager.getEntryService().getEntriesByDateResults(LocalDate.now(), preferencesManager.filter)
    }

    override fun onDataSetChanged() {
        // LocalDate.now() is evaluated on every reload, so the first reload after midnight shows
        // the new day's entries.
        this.results = ServiceManager.getEntryService().getEntriesByDateResults(LocalDate.now(), preferencesManager.filter)
    }

    override fun onDestroy() {

    }

    override fun getCount(): Int {
        return if (results != null) results!!.size else 0
    }

    override fun getViewAt(position: Int): RemoteViews {
        val item = RemoteViews(context.packageName, R.layout.entry_widget_layout)
        // Assumes position lies within the list from the last load, because the non-null assertion
        // throws otherwise.
        val entry = getEntryAtPosition(position)!!
        try {
            // If the fragment class cannot be found, the trace is printed and the row is still
            // drawn, but without click data.
            setOnClickIntent(context, item, entry)
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        }

        // The format receives the name, or an empty string if there is none, followed by the
        // identifier, and a missing client leaves the text blank.
        item.setTextViewText(R.id.entry_client_tv, if (entry.client != null) String.format(validationFormat, if (entry.client.name != null) entry.client.name else "", entry.client.identifier) else "")
        item.setTextViewText(R.id.entry_matter_tv, if (entry.matter != null) String.format(validationFormat, if (entry.matter.name != null) entry.matter.name else "", entry.matter.identifier) else "")
        item.setTextViewText(R.id.entry_narrative_tv, entry.narrative ?: "")
        // The amount is formatted for the current display time mode and then followed by the
        // translated short hour unit.
        item.setTextViewText(R.id.entry_total_tv, DateUtils.getDateStringFromLong(entry.amount, SettingsService.getDisplayTimeMode()) + " " + TranslationService.getTranslation(Translations.HOUR_SHORT))
        var color = unreleasedColor
        // Converted outranks released, so an entry flagged as both gets convertedColor.
        if (entry.isConverted) color = convertedColor else if (entry.isReleased) color = releasedColor
        item.setTextColor(R.id.entry_total_tv, color)
        // %td gives a two-digit day, so a work date of March 5 becomes "05" followed by the
        // translated short name of month 3.
        item.setTextViewText(R.id.entry_work_date_tv, String.format("%td %s", entry.workDate.toDate(), TranslationService.getShortMonthTranslation(entry.workDate.monthOfYear)))
        setMarkerIcon(entry, item)
        return item

    }

    /**
     * An open interval shows the stopwatch, otherwise conflicted comes before unsynchronized, and
     * a null bitmap clears the marker.
     */
    private fun setMarkerIcon(entry: Entry?, item: RemoteViews) {
        if (entry != null) {
            if (entry.openedInterval != null) {
                setMarkerFontIcon(item, Icons.STOP_WATCH)
            } else {
                if (entry.isConflicted) {
                    item.setImageViewResource(R.id.entry_marker, R.drawable.status_conflict)
                } else if (!entry.isSynchronized) {
                    item.setImageViewResource(R.id.entry_marker, R.drawable.status_notsynchronized)
                } else {
                    item.setImageViewBitmap(R.id.entry_marker, null)
                }
            }
        } else {
            item.setImageViewBitmap(R.id.entry_marker, null)
        }
    }

    private fun setMarkerFontIcon(item: RemoteViews, icon: Icon) {
        val iconicFontDrawable = IconicFontDrawable(context)
        iconicFontDrawable.setIcon(icon)
        iconicFontDrawable.setIconColor(runningTimerIconColor)
        item.setImageViewBitmap(R.id.entry_marker, getBitmapFromDrawable(iconicFontDrawable))
    }

    /**
     * RemoteViews cannot carry a Drawable, so the drawable is rendered into a square ARGB bitmap.
     * Its side is the icon width truncated to an Int, for example 24.6 becomes 24.
     */
    fun getBitmapFromDrawable(drawable: Drawable): Bitmap {
        val width = runningTimerIconWidth.toInt()
        val bmp = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bmp
    }

    @Throws(ClassNotFoundException::class)
    private fun setOnClickIntent(context: Context, item: RemoteViews, entry: Entry) {
        val intent = Intent()
        // Current millis plus the entry id give each bound row's intent a distinct action.
        intent.action = System.currentTimeMillis().toString() + entry.id
        intent.putExtra("fragment", Class.forName("com.telvofen.time.ui.fragment.EntryDetailsFragment"))
        intent.putExtra("entry", entry)
        // A fill-in intent only takes effect when merged with a pending-intent template set on the
        // collection view.
        item.setOnClickFillInIntent(R.id.entry_layout, intent)
    }

    /**
     * Returning null lets the widget host use its default loading view.
     */
    override fun getLoadingView(): RemoteViews? {
        return null
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    /**
     * IDs are plain positions, which is why hasStableIds is false.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    /**
     * Returns null before the first load, and an out-of-range position throws.
     */
    private fun getEntryAtPosition(position: Int): Entry? {
        return if (results != null) {
            results!![position]
        } else {
            null
        }
    }

    init {
        val res = context.resources
        unreleasedColor = CustomColorService.getInstance().getColor(Color.ColorTarget.UNRELEASED)
        releasedColor = CustomColorService.getInstance().getColor(Color.ColorTarget.RELEASED)
        convertedColor = CustomColorService.getInstance().getColor(Color.ColorTarget.CONVERTED)
        runningTimerIconColor = res.getColor(R.color.entry_runing_timer_icon_color)
        runningTimerIconWidth = res.getDimension(R.dimen.runing_timer_icon_width)
        runningTimerIconPadding = res.getDimension(R.dimen.runing_timer_icon_padding)
    }
}

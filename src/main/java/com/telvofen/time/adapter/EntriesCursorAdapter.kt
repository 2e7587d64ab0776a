/*
 * Binds time entries to list rows that show client, matter, narrative, total time, a status color
 * and status icons, on top of the selectable adapter's checked-item state. Rows are recycled
 * through a ViewHolder kept in the view tag. Each bind writes the position into the checkbox tag,
 * so the single listener installed per inflated view reports the row that view currently shows.
 * The custom colors and the reference time for running timers are captured in setResults and
 * reused for every row until the next call. setDataCategory switches the color scheme between
 * entry status and billable type.
 */
package com.telvofen.time.adapter

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView

import com.github.johnkil.print.PrintView
import com.telvofen.time.R
import com.telvofen.time.core.model.entity.Billable
import com.telvofen.time.core.model.entity.Color
import com.telvofen.time.core.model.entity.Entry
import com.telvofen.time.core.model.entity.GenericEntry
import com.telvofen.time.core.provider.ServerCapabilitiesProvider
import com.telvofen.time.core.settings.SettingsService
import com.telvofen.time.core.translations.TranslationService
import com.telvofen.time.core.translations.Translations
import com.telvofen.time.core.utils.DateUtils
import com.telvofen.time.core.utils.IntervalsUtils
import com.telvofen.time.core.utils.PreferencesManager
import com.telvofen.time.core.utils.RoundingUtils
import com.telvofen.time.service.ServiceManager
import com.telvofen.time.ui.formatters.IdNameFormatter
import com.telvofen.time.ui.model.NameDisplay
import com.telvofen.time.ui.utils.CustomColorService
import com.telvofen.time.utils.EntryUtils

import org.joda.time.DateTime

class EntriesCursorAdapter<E : GenericEntry> : SelectableCursorAdapter<E> {

    /* ====================================================================================

     Variables

     ==================================================================================== */

    private var results: List<E>? = null
    private val res: Resources
    private val idNameFormatter: IdNameFormatter
    /**
     * Read once from server capabilities at construction and passed to the interval total
     * calculation for every running entry.
     */
    private val isSingleInterval: Boolean
    /**
     * Changed only through setDataCategory, which redraws the list.
     */
    private var dataCategory: Int = 0
    /**
     * Set around the programmatic isChecked call in getView so the checkbox listener does not
     * write the rebinding back into the selection state.
     */
    private var mCheckedListenerDisabled: Boolean = false

    /**
     * Cached color values filled by updateColors; unreleasedColor is also the fallback when no
     * other color rule applies.
     */
    private var unreleasedColor: Int = 0
    private var temporaryColor: Int = 0
    private var releasedColor: Int = 0
    private var convertedColor: Int = 0
    private var billableColor: Int = 0
    private var nonbillableColor: Int = 0
    private var probonoColor: Int = 0

    private val runningTimerIconWidth: Float
    private val runningTimerIconPadding: Float
    /**
     * The reference instant for running timers, so every row bound between two setResults calls
     * measures elapsed time against the same moment.
     */
    private lateinit var startTime: DateTime

    /* ====================================================================================

     Constructors

     ==================================================================================== */

    constructor(
        context: Context,
        preferencesManager: PreferencesManager,
        serverCapabilitiesProvider: ServerCapabilitiesProvider,
        results: List<E>?
    ) : super(
        context,
        results
    ) {
        // Assigned directly so this class's own results field, which getResults and therefore
        // getCount read, holds the list once construction finishes.
        this.results = results

        startTime = DateTime.now()

        // The !! throws if capabilities data is not available yet, so this adapter can only be
        // built after that data has loaded.
        isSingleInterval = serverCapabilitiesProvider.getServerCapabilitiesData()!!.isSingleInterval
        updateColors()

        res = context.resources
        runningTimerIconWidth = res.getDimension(R.dimen.runing_timer_icon_width)
        runningTimerIconPadding = res.getDimension(R.dimen.runing_timer_icon_padding)
        idNameFormatter = IdNameFormatter(
            preferencesManager.getNameDisplayId(NameDisplay.NAME_ID.id),
            SettingsService.validationIdRegex()
        )
    }

    /**
     * These overrides expose this class's own list, so the base count and close logic work on it.
     */
    public override fun getResults(): List<E>? {
        return results
    }

    public override fun setResults(results: List<E>?) {
        // The time and colors are refreshed on every call, even when the same list is passed and
        // no notification follows, so the next redraw picks up new values.
        startTime = DateTime.now()
        updateColors()
        if (this.results !== results) {
            this.results = results
            notifyDataSetChanged()
        }
    }

    /**
     * Returns null when there is no list; a position outside the list throws from the list index.
     */
    override fun getItem(position: Int): E? {
        val results = getResults()
        return if (results != null) results[position] else null
    }

    /**
     * Every row's color depends on the category, so the whole list is redrawn.
     */
    fun setDataCategory(dataCategory: Int) {
        this.dataCategory = dataCategory
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        val viewHolder: ViewHolder
        // Child views are looked up only for a newly inflated row; a recycled row reuses the
        // holder stored in its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_entries, parent, false)

            viewHolder = ViewHolder()
            viewHolder.entryLayout = convertView!!.findViewById<View>(R.id.entry_layout) as LinearLayout
            viewHolder.entryChecked = convertView.findViewById<View>(R.id.entry_checked) as CheckBox
            viewHolder.statusColorDivider = convertView.findViewById(R.id.status_color_divider)

            // The listener is installed once per inflated view. It reads the position from the tag
            // set on each bind rather than capturing it, because the view is reused for other
            // positions.
            viewHolder.entryChecked!!.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    if (!mCheckedListenerDisabled) {
                        val checkedPosition = buttonView.tag as Int
                        setItemSelection(checkedPosition, isChecked)
                    }
                }
            })
            viewHolder.entryStatusIcon = convertView.findViewById<View>(R.id.entry_status_icon) as PrintView
            viewHolder.entryClient = convertView.findViewById<View>(R.id.entry_client_tv) as TextView
            viewHolder.entryMatter = convertView.findViewById<View>(R.id.entry_matter_tv) as TextView
            viewHolder.entryNarrative = convertView.findViewById<View>(R.id.entry_narrative_tv) as TextView
            viewHolder.entryTotal = convertView.findViewById<View>(R.id.entry_total_tv) as TextView
            viewHolder.entryTimerIcon = convertView.findViewById<View>(R.id.entry_timer_icon) as PrintView
            viewHolder.entrySyncIcon = convertView.findViewById<View>(R.id.entry_sync_icon) as PrintView

            convertView.tag = viewHolder
        } else {
            viewHolder = convertView.tag as ViewHolder
        }

        // Updated on every bind, before the checked state is restored, so the listener always
        // addresses the position this view currently shows.
        viewHolder.entryChecked!!.tag = position

        // The cast throws if the item is a GenericEntry that is not an Entry.
        val entry = getItem(position) as Entry?

        if (entry == null) {
            // For an empty slot, every field is cleared so nothing from a recycled row remains
            // visible.
            viewHolder.entryStatusIcon!!.visibility = View.GONE
            viewHolder.entryClient!!.text = ""
            viewHolder.entryMatter!!.text = ""
            viewHolder.entryNarrative!!.text = ""
            viewHolder.entryTotal!!.text = ""
            viewHolder.statusColorDivider!!.setBackgroundColor(unreleasedColor)
            viewHolder.entryTotal!!.setTextColor(unreleasedColor)
            viewHolder.entryTimerIcon!!.visibility = View.GONE
            viewHolder.entrySyncIcon!!.visibility = View.GONE
        } else {

            // The listener is suppressed while the stored checked state is restored; otherwise
            // setting isChecked would call setItemSelection during binding.
            mCheckedListenerDisabled = true
            viewHolder.entryChecked!!.isChecked = isItemChecked(position)
            mCheckedListenerDisabled = false
            viewHolder.entryChecked!!.visibility = if (isSelectionMode) View.VISIBLE else View.GONE

            if (entry.getClient() != null) {
                viewHolder.entryClient!!.text = idNameFormatter.format(entry.getClient().getIdentifier(),
                    entry.getClient().name
                )
            } else {
                viewHolder.entryClient!!.text = ""
            }

            if (entry.getMatter() != null) {
                viewHolder.entryMatter!!.text = idNameFormatter.format(entry.getMatter().getIdentifier(),
                    entry.getMatter().name
                )
            } else {
                viewHolder.entryMatter!!.text = ""
            }

            // <br> tags in any letter case, such as <BR> or <br>, become line breaks; a null
            // narrative clears the text.
            viewHolder.entryNarrative!!.text = if (entry.getNarrative() != null) entry.getNarrative().replace(
                "(?i)<br>".toRegex(),
                "\n"
            ) else null

            // A running entry gets its amount recomputed on each bind. Validations are refreshed
            // first so rounding uses current rules. Then the manual adjustment plus the interval
            // total up to startTime is rounded and written back into the entry itself.
            if (entry.getOpenedInterval() != null) {
                ServiceManager.getEntryService().refreshEntryValidations(entry)
                val validations = ServiceManager.getUserFieldsService().getEntryValidations(entry)
                entry.amount = RoundingUtils.roundTime(
                    validations,
                    entry.manualAdjustment + IntervalsUtils.getTotalTimeForEntryIntervals(
                        startTime,
                        entry.intervals, isSingleInterval
                    )
                )
            }

            // The total is the amount formatted in the configured display time mode, followed by
            // the translated short hour label.
            viewHolder.entryTotal!!.text =
                DateUtils.getDateStringFromLong(entry.getAmount(), SettingsService.getDisplayTimeMode()) + " " +
                        TranslationService.getTranslation(Translations.HOUR_SHORT)

            // Color precedence starts from unreleased, temporary validations override that, and
            // the category rule may override again. In category 0, a converted entry with
            // temporary validations gets convertedColor. In category 0, an entry that is neither
            // converted nor released but has temporary validations keeps temporaryColor. In any
            // other category, a NON_BILLABLE entry gets nonbillableColor whatever its validations.
            var timerIconColor = unreleasedColor

            if (EntryUtils.isEntryContainsTemporaryValidations(entry)) {
                timerIconColor = temporaryColor
            }

            // Category 0 colors by entry status, any other by billable type
            if (dataCategory == 0) {
                if (entry.isConverted) { // Converted
                    timerIconColor = convertedColor
                } else if (entry.isReleased) { // Released
                    timerIconColor = releasedColor
                }
            } else {
                // OTHER maps to probonoColor, and any type other than NON_BILLABLE or OTHER falls
                // through to billableColor.
                val type = Billable.getBillableTypeForEntry(entry)
                timerIconColor = if (type == Billable.BillableType.NON_BILLABLE) {
                    nonbillableColor
                } else if (type == Billable.BillableType.OTHER) {
                    probonoColor
                } else {
                    billableColor
                }
            }
            viewHolder.entryTotal!!.setTextColor(timerIconColor)
            viewHolder.statusColorDivider!!.setBackgroundColor(timerIconColor)

            val isTimerOn = entry.getOpenedInterval() != null

            // A conflict takes priority. Otherwise the icon shows in the status text color only
            // for a stopped entry whose memo is not valid enough and that is not both releasable
            // and synchronized. For example, a stopped, synchronized but non-releasable entry with
            // a weak memo shows it.
            if (entry.isConflicted) {
                viewHolder.entryStatusIcon!!.visibility = View.VISIBLE
                viewHolder.entryStatusIcon!!.setIconColorRes(R.color.primaryIndigo)
            } else if ((!EntryUtils.isMemoValidEnough(entry) && !(entry.isReleasable && entry.isSynchronized)) && !isTimerOn) {
                viewHolder.entryStatusIcon!!.visibility = View.VISIBLE
                viewHolder.entryStatusIcon!!.setIconColorRes(R.color.entry_status_text)
            } else {
                viewHolder.entryStatusIcon!!.visibility = View.GONE
            }

            // One color drives the total text, the divider, the timer icon and the sync icon.
            val colorState = ColorStateList.valueOf(timerIconColor)

            viewHolder.entryTimerIcon!!.visibility = if (isTimerOn) View.VISIBLE else View.GONE
            viewHolder.entryTimerIcon!!.setIconColor(colorState)

            // The sync icon is visible exactly when the entry is not synchronized.
            viewHolder.entrySyncIcon!!.visibility = if (entry.isSynchronized()) View.GONE else View.VISIBLE
            viewHolder.entrySyncIcon!!.setIconColor(colorState)
        }

        // This is non-null: the view was either inflated above or passed in by the list.
        return convertView!!
    }

    /* ====================================================================================

     Helpers

     ==================================================================================== */

    private fun updateColors() {
        // Colors are read fresh from the custom color service on each call, so changed colors
        // appear after the next setResults.
        val customColorService = CustomColorService.getInstance()
        unreleasedColor = customColorService.getColor(Color.ColorTarget.UNRELEASED)
        temporaryColor = customColorService.getColor(Color.ColorTarget.TEMPORARY)
        releasedColor = customColorService.getColor(Color.ColorTarget.RELEASED)
        convertedColor = customColorService.getColor(Color.ColorTarget.CONVERTED)
        billableColor = customColorService.getColor(Color.ColorTarget.BILLABLE)
        nonbillableColor = customColorService.getColor(Color.ColorTarget.NONBILLABLE)
        probonoColor = customColorService.getColor(Color.ColorTarget.OTHER)
    }

    /* ====================================================================================

        Inner classes

     ==================================================================================== */

    private class ViewHolder {
        /**
         * Holder fields are assigned once when the row is inflated and stay non-null from then on,
         * which is what the !! uses in getView rely on.
         */
        internal var entryLayout: LinearLayout? = null
        internal var entryClient: TextView? = null
        internal var entryMatter: TextView? = null
        internal var entryNarrative: TextView? = null
        internal var entryTotal: TextView? = null
        internal var entryChecked: CheckBox? = null
        internal var entryStatusIcon: PrintView? = null
        internal var statusColorDivider: View? = null
        internal var entryTimerIcon: PrintView? = null
        internal var entrySyncIcon: PrintView? = null
    }
}

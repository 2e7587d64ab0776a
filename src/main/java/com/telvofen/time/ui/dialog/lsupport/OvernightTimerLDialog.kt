/*
 * Shows a dialog for an entry whose timer is still running. The dialog's title gives the start
 * date and time in the device's zone, and its body shows the client and matter names and the
 * elapsed time. Each button posts an OvernightTimerEvent with its index and the entry on the
 * default EventBus, so a subscriber elsewhere handles the choice. The entry must be set before the
 * fragment is created and survives recreation through the saved state bundle. Once the content
 * view exists, update can replace the entry.
 */
package com.telvofen.time.ui.dialog.lsupport

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.telvofen.time.core.model.entity.Entry
import com.telvofen.time.core.settings.SettingsService
import com.telvofen.time.core.translations.TranslationService
import com.telvofen.time.core.translations.Translations
import com.telvofen.time.core.utils.DateUtils
import com.telvofen.time.core.utils.TelvoFenLoggerFactory
import com.telvofen.time.ui.R
import com.telvofen.time.ui.event.OvernightTimerEvent
import com.telvofen.time.ui.formatters.IdNameFormatter
import com.telvofen.time.ui.model.NameDisplay
import org.apache.log4j.Logger
import org.greenrobot.eventbus.EventBus
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

class OvernightTimerLDialog : LDialogFragment() {

    override fun getButtonCaption(which: Int): String? {
        return when (which) {
            0 ->
                TranslationService.getTranslation(Translations.STOP_TIMER_IN_PAST)
            1 ->
                TranslationService.getTranslation(Translations.STOP_TIMER_NOW)
            2 ->
                TranslationService.getTranslation(Translations.LEAVE_TIMER_RUNNING)
            else -> null
        }
    }

    /**
     * Three buttons appear only with Rekoop and a workDate of yesterday. Without Rekoop, yesterday
     * gives two. Any other work date gives one. Needs entry to be set.
     */
    override fun getTotalButtons(): Int {
        return when {
            preferencesManager.isUsingRekoop() ->
                if (DateUtils.isYesterday(entry!!.workDate)) 3 else 1
            else ->
                if (DateUtils.isYesterday(entry!!.workDate)) 2 else 1
        }
    }

    override fun getButtonListener(which: Int): DialogInterface.OnClickListener? {
        return when (which) {
            // Button 0 posts its event but leaves the dialog open. Buttons 1 and 2 also dismiss
            // it.
            0 -> DialogInterface.OnClickListener { dialog, button ->
                EventBus.getDefault().post(OvernightTimerEvent(0, entry))
            }
            1 -> DialogInterface.OnClickListener { dialog, button ->
                EventBus.getDefault().post(OvernightTimerEvent(1, entry))
                dismiss()
            }
            2 -> DialogInterface.OnClickListener { dialog, button ->
                EventBus.getDefault().post(OvernightTimerEvent(2, entry))
                dismiss()
            }
            else -> null
        }
    }

    /**
     * Must be assigned before onCreate, which dereferences it. After recreation, the value saved
     * in onSaveInstanceState replaces it.
     */
    var entry: Entry? = null

    /**
     * Built in onCreate from the user's name display setting, falling back to NAME_ID, and the
     * validation id pattern.
     */
    private var idNameFormatter : IdNameFormatter? =null
    private var startTimeInLocal : DateTime? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A restored instance takes its entry from the bundle, overriding any value set on the new
        // fragment. The cast needs the saved value to be a non-null Entry.
        savedInstanceState?.let {
            entry = it.getSerializable(ARG_ENTRY) as Entry
        }

        idNameFormatter = IdNameFormatter(preferencesManager.getNameDisplayId( NameDisplay.NAME_ID.id),SettingsService.validationIdRegex())

        // Kept in the device's zone so that both the title and the elapsed time use local time.
        startTimeInLocal = entry!!.openedInterval.startTime.withZone(DateTimeZone.getDefault())

        setTitle(TranslationService.getTranslation(
            Translations.TIMER_RUNNING_SINCE,
            DateUtils.getDateCaption(
                startTimeInLocal!!.toLocalDate(),
                DateUtils.getDateInLocalFormat(startTimeInLocal!!.toLocalDate())
            ),
            DateUtils.getTimeInLocalFormat(startTimeInLocal!!.toLocalTime())
        ))
        // Without Rekoop, back presses and outside taps don't close the dialog. getContentView
        // also turns cancelation off on any dialog that already exists.
        if(!preferencesManager.isUsingRekoop()) {
            isCancelable = false
        }
    }

    override fun onResume() {
        super.onResume()
        if (entry == null) {
            LOG.error("Entry is null!")
            dismissAllowingStateLoss()
        }
    }

    /**
     * Clicks are handled by the listeners from getButtonListener.
     */
    override fun onButtonClicked(which: Int, dialogInterface: DialogInterface) {
    }

    private var client: TextView? = null
    private var matter: TextView? = null
    private var timePassed: TextView? = null

    override fun getContentView(): View {
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_overnight_timer, null, false)

        dialog?.apply {
            setCancelable(false)
        }

        client = view.findViewById(R.id.entry_client)
        matter = view.findViewById(R.id.entry_matter)
        timePassed = view.findViewById(R.id.entry_time_passed)

        // Client and matter views are shown only when the entry has a client. A matter without a
        // client stays hidden.
        entry!!.client?.apply {
            client!!.visibility = View.VISIBLE
            client!!.text =
                    idNameFormatter!!.format(this.identifier,this.name)
            entry!!.matter?.apply {
                matter!!.visibility = View.VISIBLE
                matter!!.text =
                        idNameFormatter!!.format(this.identifier,this.name)
            }
        }
        // Computed once, when the view is built. Only update refreshes it.
        timePassed!!.text =
            DateUtils.getDifferenceBetweenTwoDateTime(startTimeInLocal, DateTime.now())
        return view
    }

    override fun onSaveInstanceState(bundle: Bundle) {
        super.onSaveInstanceState(bundle)
        // Stored under the same key that onCreate reads back.
        bundle.putSerializable(ARG_ENTRY, entry)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Needs getContentView to have run first, because the client, matter and elapsed-time views
     * are dereferenced. A missing client clears both texts, and a missing matter clears only the
     * matter text.
     */
    fun update(entry: Entry) {
        this.entry = entry
        val start = entry.openedInterval.startTime.withZone(DateTimeZone.getDefault())
        startTimeInLocal = start
        dialog?.apply {

            // As in onCreate, the title uses the start time converted to the local zone.
            setTitle(TranslationService.getTranslation(
                Translations.TIMER_RUNNING_SINCE,
                DateUtils.getDateCaption(start.toLocalDate(), DateUtils.getDateInLocalFormat(start.toLocalDate())),
                DateUtils.getTimeInLocalFormat(start.toLocalTime())
            ))
        }
        if (entry.client != null) {
            client!!.text = idNameFormatter!!.format(entry.client.identifier,entry.client.name)
            if(entry.matter != null) {
                matter!!.text = idNameFormatter!!.format(entry.matter.identifier,entry.matter.name)
            }else{
                matter!!.text=""
            }
        } else {
            client!!.text = ""
            matter!!.text = ""
        }
        // Elapsed time is measured from the new entry's start.
        timePassed!!.text = DateUtils.getDifferenceBetweenTwoDateTime(startTimeInLocal, DateTime.now())
    }



    companion object {
        val TAG: String = OvernightTimerLDialog::class.java.name

        /**
         * Records the error when the dialog resumes without an entry, just before it dismisses
         * itself.
         */
        val LOG: Logger = Logger.getLogger(OvernightTimerLDialog::class.java.simpleName, TelvoFenLoggerFactory.getInstance())

        private const val ARG_ENTRY = "entry"
    }
}

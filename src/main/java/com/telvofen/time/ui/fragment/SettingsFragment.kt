/*
 * Builds the settings screen: it inflates a fixed layout, fills each preference row with a
 * translated caption and its current value from PreferencesManager, and wires rows to open other
 * screens in SingleFragmentActivity, start an export, compose a feedback email or toggle stored
 * flags. PreferencesManager and the server-capabilities provider are created in onCreate and must
 * exist before onViewCreated reads them. The name-display text is kept in step by three routes: a
 * ListBasedDialog whose buttons store or discard a choice, an EventBus PreferenceEvent handler
 * that rewrites the row on the main thread, and the saved-instance bundle that restores the shown
 * text after recreation. onStart refreshes the timekeeper, PIN and captured-time rows, so changes
 * made on the screens opened from here show on return.
 */
package com.telvofen.time.ui.fragment

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.telvofen.time.R
import com.telvofen.time.activity.SingleFragmentActivity
import com.telvofen.time.core.provider.ServerCapabilitiesDataProvider
import com.telvofen.time.core.provider.ServerCapabilitiesProvider
import com.telvofen.time.core.settings.SettingsService
import com.telvofen.time.core.translations.TranslationService.getTranslation
import com.telvofen.time.core.translations.Translations
import com.telvofen.time.core.utils.ApiUtils
import com.telvofen.time.core.utils.DeviceUtils
import com.telvofen.time.core.utils.PreferencesManager
import com.telvofen.time.ui.dialog.lsupport.LDialogFragment
import com.telvofen.time.ui.dialog.lsupport.ListBasedDialog
import com.telvofen.time.ui.event.PreferenceEvent
import com.telvofen.time.ui.utils.DataPackageDialogs
import com.telvofen.time.ui.model.NameDisplay
import com.telvofen.time.ui.view.SectionHeader
import com.telvofen.time.ui.view.SecureTextView
import com.telvofen.time.ui.view.preferences.PreferenceBoolean
import com.telvofen.time.ui.view.preferences.PreferenceString
import com.telvofen.time.util.SupportEmailFromSettingsProvider
import com.telvofen.time.widget.provider.CreateMemoWidgetProvider

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.joda.time.LocalDate

class SettingsFragment : BaseFragment() {

    private val supportEmailProvider: SupportEmailFromSettingsProvider = SupportEmailFromSettingsProvider()

    /**
     * Internal so that DatabaseSettingsTapListener can increment and reset it. It is not put in
     * the saved-instance bundle, so a recreated fragment starts again at zero.
     */
    internal var counter = 0
    /**
     * Both lateinit fields are assigned in onCreate. Any access before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var preferencesManager: PreferencesManager
    private lateinit var serverCapabilitiesProvider: ServerCapabilitiesProvider

    override fun getTitle(): String {
        return getTranslation(Translations.MENU_SETTINGS)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferencesManager = PreferencesManager(activity)

        // Built on the PreferencesManager instance created just above, so it must stay after that
        // assignment.
        serverCapabilitiesProvider = ServerCapabilitiesDataProvider(preferencesManager)

        // Lambdas cannot be stored in a Bundle. For that reason, a name-display dialog the
        // FragmentManager restores after recreation comes back without this fragment's adapter and
        // button handlers. The dialog is looked up by the tag it was shown under in onViewCreated,
        // and both are attached again.
        savedInstanceState?.also {
            val nameDisplayDialog = requireActivity().supportFragmentManager.findFragmentByTag(LDialogFragment.TAG.NAME_DISPLAY_DIALOG.name) as ListBasedDialog?

            nameDisplayDialog?.also {
                val adapter = NameDisplay.getValues()
                val prefAdapter = ListBasedDialog.PrefAdapter(activity, adapter)
                // The stored id is read with NAME_ID's id as the argument, the same call used for
                // every read of this preference in this class.
                prefAdapter.setSelected(preferencesManager.getNameDisplayId(NameDisplay.NAME_ID.id))
                it.setAdapter(prefAdapter)
                setListenersForNameDisplayDialog(it)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A new dialog is built on each tap, and the preselected entry is the currently stored id.
        // It is shown under the tag that onCreate searches for.
        requireView().findViewById<View>(R.id.prefValidationDisplay).setOnClickListener {
            val dialog = ListBasedDialog()
            dialog.setTitle(getTranslation(Translations.NAME_DISPLAY))

            val adapter = NameDisplay.getValues()
            val prefAdapter = ListBasedDialog.PrefAdapter(activity, adapter)
            prefAdapter.setSelected(preferencesManager.getNameDisplayId(NameDisplay.NAME_ID.id))
            dialog.setAdapter(prefAdapter)
            setListenersForNameDisplayDialog(dialog)

            dialog.show(requireActivity().supportFragmentManager, LDialogFragment.TAG.NAME_DISPLAY_DIALOG.name)
        }

        // When the server reports a single timekeeper, the row gets no listener and is not
        // clickable. Otherwise, tapping it opens TimekeeperCursorFragment. isClickable is set in
        // both branches so the row never keeps a stale state.
        if (serverCapabilitiesProvider.getServerCapabilitiesData()!!.isSingleTimeKeeper) {
            requireView().findViewById<PreferenceString>(R.id.prefTimekeeper).isClickable = false
        } else {
            requireView().findViewById<PreferenceString>(R.id.prefTimekeeper).isClickable = true
            requireView().findViewById<PreferenceString>(R.id.prefTimekeeper).setOnClickListener {
                activity?.also {
                    val intent = Intent(activity, SingleFragmentActivity::class.java)
                    intent.putExtra("fragment", TimekeeperCursorFragment::class.java)
                    it.startActivity(intent)
                }
            }
        }

        // onStart runs this too, so on first display the captured-time row is set up twice. Each
        // run sets visibility, value and listener afresh.
        showCaptureTimeSetting()

        initValues(savedInstanceState)
    }

    /**
     * Sets the caption and value of every row and attaches the click handlers. savedInstanceState
     * only decides where the name-display text comes from.
     */
    private fun initValues(savedInstanceState: Bundle?) {
        requireView().findViewById<SectionHeader>(R.id.generalSettingsCaption).setText(getTranslation(Translations.GENERAL_SETTINGS))
        requireView().findViewById<SectionHeader>(R.id.advancedSettingsCaption).setText(getTranslation(Translations.ADVANCED_SETTINGS))
        val prefValidationDisplay = requireView().findViewById<PreferenceString>(R.id.prefValidationDisplay)
        prefValidationDisplay.setCaption(getTranslation(Translations.NAME_DISPLAY))
        val nameDisplayValue: String?

        if (savedInstanceState != null) {
            nameDisplayValue = savedInstanceState.getString(ARG_NAME_DISPLAY)
        } else {
            nameDisplayValue = NameDisplay.getById(preferencesManager.getNameDisplayId(NameDisplay.NAME_ID.id)).getName()
        }
        prefValidationDisplay.value = nameDisplayValue

        val prefServerUrl = requireView().findViewById<PreferenceString>(R.id.prefServerUrl)
        prefServerUrl.setCaption(getTranslation(Translations.SETTINGS_SERVER_URL))
        prefServerUrl.value = ApiUtils.getBaseUrl(preferencesManager.baseUrl)

        val prefDatabaseAlias = requireView().findViewById<PreferenceString>(R.id.prefDatabaseAlias)
        prefDatabaseAlias.setCaption(getTranslation(Translations.SETTINGS_DATABASE_ALIAS))
        prefDatabaseAlias.value = preferencesManager.databaseAlias
        // Alias and operator are display-only rows: they get no listener and are marked
        // non-clickable.
        prefDatabaseAlias.isClickable = false

        val prefOperator = requireView().findViewById<PreferenceString>(R.id.prefOperator)
        prefOperator.setCaption(getTranslation(Translations.SETTINGS_OPERATOR))
        prefOperator.value = preferencesManager.operatorId
        prefOperator.isClickable = false

        val prefTimekeeper = requireView().findViewById<PreferenceString>(R.id.prefTimekeeper)
        prefTimekeeper.setCaption(getTranslation(Translations.SETTINGS_TIMEKEEPER))
        // This value is also written in onStart, so a timekeeper picked on the screen opened from
        // this row shows when the user comes back.
        prefTimekeeper.value = preferencesManager.timekeeperId

        val prefPassCode = requireView().findViewById<PreferenceString>(R.id.prefPassCode)
        prefPassCode.setCaption(getTranslation(Translations.PIN_CODE))
        // The row only shows whether a PIN exists, never the PIN itself. TextUtils.isEmpty treats
        // both null and "" as no PIN.
        prefPassCode.value = if (!TextUtils.isEmpty(preferencesManager.passCode))
            getTranslation(Translations.PIN_ENABLED)
        else
            getTranslation(Translations.PIN_DISABLED)
        prefPassCode.setOnClickListener {
            activity?.also {
                val intent = Intent(activity, SingleFragmentActivity::class.java)
                // The target screen is chosen when the row is tapped, not when it is built. A PIN
                // set or cleared on another screen since then therefore routes to the matching
                // fragment.
                val fragmentClass = if (!TextUtils.isEmpty(preferencesManager.passCode))
                    SettingsEnterPassCodeFragment::class.java
                else
                    SettingsPassCodeFragment::class.java
                intent.putExtra("fragment", fragmentClass)
                it.startActivity(intent)
            }
        }

        val prefStatus = requireView().findViewById<PreferenceString>(R.id.prefStatus)
        prefStatus.setCaption(getTranslation(Translations.MENU_STATUS))
        prefStatus.setOnClickListener {
            activity?.also {
                val intent = Intent(activity, SingleFragmentActivity::class.java)
                intent.putExtra("fragment", StatusFragment::class.java)
                it.startActivity(intent)
            }
        }

        val prefEventLog = requireView().findViewById<PreferenceString>(R.id.prefEventLog)
        prefEventLog.setCaption(getTranslation(Translations.SETTINGS_EVENT_LOG))
        prefEventLog.setOnClickListener {
            activity?.also {
                val intent = Intent(activity, SingleFragmentActivity::class.java)
                intent.putExtra("fragment", EventLogListFragment::class.java)
                it.startActivity(intent)
            }
        }

        val prefExport = requireView().findViewById<PreferenceString>(R.id.prefExportPendingEntries)
        prefExport.setCaption(getTranslation(Translations.SETTINGS_EXPORT_PENDING_ENTRIES))
        prefExport.setOnClickListener { DataPackageDialogs.startExport(requireActivity()) }

        val prefFeedback = requireView().findViewById<PreferenceString>(R.id.prefFeedback)
        prefFeedback.setCaption(getTranslation(Translations.MENU_FEEDBACK))
        prefFeedback.setOnClickListener {
            // ACTION_SENDTO with a mailto: URI restricts handlers to email apps. The body adds app
            // version, device description and Android release for troubleshooting.
            val emailIntent = Intent(Intent.ACTION_SENDTO,
                    Uri.parse("mailto:" + supportEmailProvider.provide()))
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback for Time Android")
            val message = "The following information is included for troubleshooting purposes:\n" +
                    "Version: " + DeviceUtils.getInstance().versionName +
                    "\nDevice: " + DeviceUtils.getInstance().deviceDescription +
                    "\nOS version: " + Build.VERSION.RELEASE +
                    "\nDistribution: GooglePlay"
            emailIntent.putExtra(Intent.EXTRA_TEXT, message)
            // Wrapping the intent in a chooser shows the app picker with a translated title
            // instead of opening a default mail app.
            startActivity(Intent.createChooser(emailIntent, getTranslation(Translations.SELECT_APPLICATION)))
        }

        val prefShowHintsAgain = requireView().findViewById<PreferenceString>(R.id.prefShowHintsAgain)
        prefShowHintsAgain.setCaption(getTranslation(Translations.SETTINGS_SHOW_HINTS_AGAIN))
        prefShowHintsAgain.setOnClickListener {
            // The toast is the only visible response to this tap, because no row on this screen
            // changes.
            preferencesManager.clearHighlights()
            Toast.makeText(activity, getTranslation(Translations.SETTINGS_HINTS_WILL_BE_SHOWN_AGAIN), Toast.LENGTH_SHORT).show()
        }

        val prefMemoMode =
                requireView().findViewById<PreferenceBoolean>(R.id.prefMemoMode)

        prefMemoMode.setCaption(
                getTranslation(Translations.ENTRY_CREATION_MODE)
        )

        prefMemoMode.value =
                preferencesManager.memoMode

        // The label is set from the stored flag here and replaced in the change listener below.
        // Both places pick between the same memo and entry translations.
        prefMemoMode.setValueLabel(
                if (preferencesManager.memoMode)
                    getTranslation(Translations.ENTRY_CREATION_MODE_MEMO)
                else
                    getTranslation(Translations.ENTRY_CREATION_MODE_ENTRY)
        )

        // Stores the new mode first, then relabels the row, then asks any placed create-memo
        // widgets to update so they can pick up the mode.
        prefMemoMode.setOnCheckedChangeListener { _, isChecked ->

            preferencesManager.putMemoMode(isChecked)

            // The row is looked up again rather than using the prefMemoMode captured above; both
            // refer to the same view.
            requireView().run {

                findViewById<PreferenceBoolean>(R.id.prefMemoMode).setValueLabel(
                        if (isChecked)
                            getTranslation(Translations.ENTRY_CREATION_MODE_MEMO)
                        else
                            getTranslation(Translations.ENTRY_CREATION_MODE_ENTRY)
                )
            }

            val manager = AppWidgetManager.getInstance(activity)

            // getAppWidgetIds returns the ids of every placed instance of
            // CreateMemoWidgetProvider. With none placed, the array is empty and no broadcast is
            // sent.
            val ids = manager.getAppWidgetIds(
                    ComponentName(
                            activity!!,
                            CreateMemoWidgetProvider::class.java
                    )
            )

            if (ids.isNotEmpty()) {

                activity?.sendBroadcast(
                        Intent(
                                activity,
                                CreateMemoWidgetProvider::class.java
                        ).apply {
                            // This is an explicit broadcast to the provider with the standard
                            // update action. The ids travel under the key "widget_ids", so the
                            // receiving code must read that exact key.
                            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                            putExtra("widget_ids", ids)
                        }
                )
            }
        }

        val versionTv = requireView().findViewById<SecureTextView>(R.id.versionTv)
        // The year in the caption comes from a fixed millisecond timestamp rather than the current
        // date, so it is the same on every day the app runs.
        versionTv.text = getTranslation(Translations.VERSION_CAPTION,
            LocalDate(1660316232016L).year.toString(),
            preferencesManager.getAppVersion(activity)
        )
        // Each tap on the version text feeds the counter kept in this fragment.
        versionTv.setOnClickListener(DatabaseSettingsTapListener(this))
    }

    /**
     * EventBus delivers this on the main thread, so touching views here is allowed. Only
     * NAME_DISPLAY events are handled, and their data must be an Int id for the cast and
     * NameDisplay.getById to work.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun on(event: PreferenceEvent) {
        if (event.type == PreferenceEvent.Type.NAME_DISPLAY) {
            val nameDisplayView = requireView().findViewById<PreferenceString>(R.id.prefValidationDisplay)
            nameDisplayView.value = NameDisplay.getById(event.data as Int).getName()
        }
    }

    /**
     * Going back from a screen started through SingleFragmentActivity restarts this fragment
     * without rebuilding its view. These rows are therefore rewritten here from the stored
     * preferences. requireView holds because the view exists from onViewCreated until
     * onDestroyView.
     */
    override fun onStart() {
        super.onStart()
        val prefTimekeeper = requireView().findViewById<PreferenceString>(R.id.prefTimekeeper)
        prefTimekeeper.value = preferencesManager.timekeeperId
        val passCode = requireView().findViewById<PreferenceString>(R.id.prefPassCode)
        passCode.value = if (!TextUtils.isEmpty(preferencesManager.passCode))
            getTranslation(Translations.PIN_ENABLED)
        else
            getTranslation(Translations.PIN_DISABLED)
        showCaptureTimeSetting()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        val prefValidationDisplay = requireView().findViewById<PreferenceString>(R.id.prefValidationDisplay)
        // Saves the displayed text rather than the stored id, so initValues restores exactly what
        // was on screen, including a row reverted by the dialog's negative button.
        outState.putString(ARG_NAME_DISPLAY, prefValidationDisplay.value)
    }

    /**
     * Opts this fragment into EventBus delivery, on which on(PreferenceEvent) relies.
     */
    override fun useEventBus(): Boolean {
        return true
    }

    /**
     * The positive button stores the adapter's selected id and closes, leaving the row text to the
     * NAME_DISPLAY event handler. The negative button discards the pick and rewrites the row from
     * the stored id.
     */
    private fun setListenersForNameDisplayDialog(nameDisplayDialog: ListBasedDialog) {
        nameDisplayDialog.setPositiveListener { dialog, _ ->
            preferencesManager.putNameDisplayId(nameDisplayDialog.adapter.selected)
            dialog.dismiss()
        }

        nameDisplayDialog.setNegativeListener { dialog, _ ->
            val nameDisplayView = requireView().findViewById<PreferenceString>(R.id.prefValidationDisplay)
            nameDisplayView.value = NameDisplay.getById(preferencesManager.getNameDisplayId(NameDisplay.NAME_ID.id)).getName()
            dialog.dismiss()
        }
    }

    /**
     * Shows or hides the captured-time switch and its separator together, as SettingsService
     * decides. When shown, the switch value and listener are reassigned on every call from
     * onViewCreated and onStart.
     */
    private fun showCaptureTimeSetting() {
        if (SettingsService.showCaptureForTimekeeper()) {
            val prefShowCapturedTime = requireView().findViewById<PreferenceBoolean>(R.id.prefShowCapturedTime)
            prefShowCapturedTime.visibility = View.VISIBLE
            val showCaptureTimeSeparator = requireView().findViewById<View>(R.id.showCaptureTimeSeparator)
            showCaptureTimeSeparator.visibility = View.VISIBLE
            prefShowCapturedTime.setCaption(getTranslation(Translations.SETTINGS_SHOW_CAPTURED_TIME))
            prefShowCapturedTime.value = preferencesManager.showCapturedTime()
            prefShowCapturedTime.setOnCheckedChangeListener { _, isChecked ->
                preferencesManager.putShowCapturedTime(isChecked)
                // Besides storing the flag, this passes it straight to TimesheetEntryListFragment
                // through a static call.
                TimesheetEntryListFragment.setCaptureOpened(isChecked)
            }
        } else {
            val prefShowCapturedTime = requireView().findViewById<PreferenceBoolean>(R.id.prefShowCapturedTime)
            prefShowCapturedTime.visibility = View.GONE
            val showCaptureTimeSeparator = requireView().findViewById<View>(R.id.showCaptureTimeSeparator)
            showCaptureTimeSeparator.visibility = View.GONE
        }
    }

    companion object {
        /**
         * Bundle key written in onSaveInstanceState and read in initValues.
         */
        const val ARG_NAME_DISPLAY = "name_display"
    }
}

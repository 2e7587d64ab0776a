/*
 * Acts as the main screen after sign-in, with a navigation drawer whose items swap fragments into
 * a content frame. It also reacts to event bus and sync notifications by refreshing the conflict
 * and pending-sync badges and by checking for timers still open from earlier days. onCreate wires
 * the views and picks the starting drawer item from saved state or preferences. It then reattaches
 * listeners to dialogs the fragment manager recreated and asks for confirmation when a server
 * address arrives in the intent extras. Sign-out, address change and entry discard all run a
 * CleanDataTask, and when its callback reports the data cleaned they start LoginActivity and
 * finish this activity.
 */
package com.telvofen.time.activity

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import android.widget.LinearLayout

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.telvofen.time.R
import com.telvofen.time.app.AppListenerFactory
import com.telvofen.time.async.CleanDataTask
import com.telvofen.time.base.AppStateListener
import com.telvofen.time.config.BuildConfigWrapper
import com.telvofen.time.core.entity.ServerData
import com.telvofen.time.core.model.entity.Entry
import com.telvofen.time.core.settings.SettingsService
import com.telvofen.time.core.translations.TranslationService
import com.telvofen.time.core.translations.Translations
import com.telvofen.time.core.utils.AccountUtils
import com.telvofen.time.core.utils.DeviceUtils
import com.telvofen.time.core.utils.TelvoFenLoggerFactory
import com.telvofen.time.events.EventsHandlerBuilder
import com.telvofen.time.receiver.TimeReceiver
import com.telvofen.time.service.EntryService
import com.telvofen.time.service.ServiceManager
import com.telvofen.time.service.impl.OvernightTimersService
import com.telvofen.time.service.impl.TimerService
import com.telvofen.time.synchronization.SyncWorker
import com.telvofen.time.synchronization.SyncWorkerScheduler
import com.telvofen.time.ui.dialog.lsupport.LDialogFragment
import com.telvofen.time.ui.dialog.lsupport.OvernightTimerLDialog
import com.telvofen.time.ui.utils.DataPackageDialogs
import com.telvofen.time.ui.dialog.lsupport.WarningDialog
import com.telvofen.time.ui.dialog.lsupport.YesNoDialog
import com.telvofen.time.ui.event.CloseActivityEvent
import com.telvofen.time.ui.event.NotificationsEvent
import com.telvofen.time.ui.event.OvernightTimerEvent
import com.telvofen.time.ui.event.synchronization.SynchronizationCompleteEvent
import com.telvofen.time.ui.fragment.BaseFragment
import com.telvofen.time.ui.fragment.ConflictDetailsFragment
import com.telvofen.time.ui.fragment.ConflictsListFragment
import com.telvofen.time.ui.fragment.DashboardFragment
import com.telvofen.time.ui.fragment.SettingsFragment
import com.telvofen.time.ui.fragment.StopTimerInPastFragment
import com.telvofen.time.ui.fragment.TimeSaverFragment
import com.telvofen.time.ui.fragment.TimesheetFragment
import com.telvofen.time.ui.view.NavigationDrawerView
import com.telvofen.time.ui.view.NavigationMenuItem
import com.telvofen.time.viewmodel.EntryViewModel

import fr.castorflex.android.circularprogressbar.CircularProgressBar

import org.apache.log4j.Logger
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : BaseActivity(), NavigationDrawerView.NavigationDrawerClickListener {
    private var drawerLayout: DrawerLayout? = null
    private var toggle: ActionBarDrawerToggle? = null
    /**
     * Ordinal of the drawer item now shown, or -1 before any item is shown. It is saved in the
     * instance state and compared in selectMenuItemManually so that choosing the current item
     * again does not reload its fragment.
     */
    private var selectedItem: Int = -1
    var slidingMenuView: NavigationDrawerView? = null
    var tabsLayout:LinearLayout? = null
    var toolbar: Toolbar? = null
    /**
     * Server address taken from the intent extras or from the saved state. The confirm callbacks
     * read it with !!, so their listeners are attached only on paths where this field was just
     * filled.
     */
    internal var serverData: ServerData? = null
    private val deviceInfo = DeviceUtils.getInstance()
    private val buildConfig = BuildConfigWrapper()
    private var listener: AppStateListener? = null
    private var handlerBuilder: EventsHandlerBuilder? = null
    private var timeReceiver: TimeReceiver? = null
    /**
     * Gates the clean-up in the SynchronizationCompleteEvent handler. The negative button of the
     * restored discard dialog sets it to false.
     */
    private var updatingUrlInProgress = false

    /**
     * Maps the fragment name stored in preferences back to its enum constant with valueOf. Any
     * exception, such as an unknown or missing name, yields DASHBOARD. For example, a stored
     * "TIMESHEET" gives TIMESHEET, and "FOO" gives DASHBOARD.
     */
    private val selectedFragment: NavigationMenuItem
        get() {
            try {
                val selectedFragment = preferencesManager.selectedFragement
                return NavigationMenuItem.valueOf(selectedFragment)
            } catch (e: Exception) {
                return NavigationMenuItem.DASHBOARD
            }

        }

    public override fun onCreate(savedInstanceState: Bundle?) {
        // Fetched before super.onCreate so that onInit can run once the layout is set. The same
        // factory call repeats further down.
        listener = AppListenerFactory.getLoginActivityListener(this)
        // The orientation is requested before super.onCreate. Devices that are not dual-panel are
        // locked to portrait.
        if (!deviceInfo.isDualPanel()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        super.onCreate(savedInstanceState)
        // resolveTimers runs again each time a sync finishes, so overnight-timer dialogs reflect
        // the entries the sync brought in.
        SyncWorkerScheduler.observeSyncFinished(this, this, true) { resolveTimers() }

        // NewInstanceFactory.create builds a new EntryViewModel on every onCreate, not one kept by
        // the activity's ViewModelStore.
        val viewModel = ViewModelProvider.NewInstanceFactory().create(EntryViewModel::class.java)
        viewModel.loadEntriesWithOpenedIntervals()
        // Once no entry has an open interval, any overnight-timer dialog left on screen is
        // removed. The !! means this observer expects a non-null collection.
        viewModel.entriesWithOpenedIntervals.observe(this, object : Observer<Collection<Entry?>?> {
            override fun onChanged(entries: Collection<Entry?>?) {
                if (entries!!.isEmpty()) {
                    removeOvernightTimerDialog();
                }
            }
        })

        // FLAG_SECURE keeps the window out of screenshots and screen recording whenever screen
        // sharing is disabled in settings.
        if (!SettingsService.isScreenShareEnabled()) {
            window.setFlags(FLAG_SECURE, FLAG_SECURE)
        }

        setContentView(R.layout.layout_main_activity)
        if (listener != null) {
            listener!!.onInit()
        }

        // On recreation, this restores the drawer selection that onSaveInstanceState stored.
        if (savedInstanceState != null) {
            selectedItem = savedInstanceState.getInt(ARG_MENU_SELECTED_ITEM)
        }

        listener = AppListenerFactory.getLoginActivityListener(this)

        toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        tabsLayout = findViewById<LinearLayout>(R.id.tabs_layout)

        circularProgressBar = findViewById<View>(R.id.circular_pb) as CircularProgressBar
        drawerLayout = findViewById<View>(R.id.drawer_layout) as DrawerLayout
        slidingMenuView = findViewById<View>(R.id.drawer_container) as NavigationDrawerView

        // The toggle links the toolbar's home icon to the drawer. Its indicator state is synced in
        // onPostCreate, after the view state has been restored.
        toggle = ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close)
        toggle!!.isDrawerIndicatorEnabled = true
        drawerLayout!!.setDrawerListener(toggle)
        // Must come after slidingMenuView is found, because initMenu dereferences it with !!.
        initMenu()

        // A saved index is used as a position in NavigationMenuItem.getMenuItems(), and without
        // one the preference-backed item is used. When the item at that index has that ordinal,
        // selectMenuItemManually treats it as already selected and leaves the fragment the
        // fragment manager restored in place.
        val startingFragment: NavigationMenuItem = if (selectedItem >= 0)
            NavigationMenuItem.getMenuItems()[selectedItem]
        else selectedFragment

        onNavigationMenuItemSelected(startingFragment)

        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // this activity instance.
        timeReceiver = TimeReceiver()
        registerReceiver(timeReceiver, TimeReceiver.INTENT_FILTER)

        enableColorForStatus(R.id.main_container)
        // Fragments restored by the fragment manager lose their anonymous click listeners, so they
        // are reattached before any new dialog is shown.
        restoreDialogs()
        processNewUrlAndDb(savedInstanceState)
        // A data package opened with the app (an export's attachment) is offered for import.
        if (savedInstanceState == null) intent.data?.let { DataPackageDialogs.startImport(this, it) }
        // The handlers built here are unregistered in onDestroy through handlerBuilder.
        val eventBus = EventBus.getDefault()
        handlerBuilder = EventsHandlerBuilder(eventBus, this)
        handlerBuilder!!.build()

        LOG.info("Main activity created")
    }

    /**
     * Reads a ServerData from the intent extras and removes the extra, so later reads of this
     * intent no longer see it. If a confirm dialog with the CONFIRM_URL_UPDATE tag already exists,
     * only its listener is reattached. Otherwise a new dialog is shown, but only for a valid
     * address. When the extras held no address, the one saved in the instance state is used
     * instead, again reattaching the listener to a restored dialog.
     */
    private fun processNewUrlAndDb(savedInstanceState: Bundle?) {
        val oldInstance: Intent = this.intent
        val extras = oldInstance.extras
        if (extras != null) {
            serverData = (extras.getParcelable(ARG_SERVER_ADDRESS))
            if (serverData != null) {
                val intent: Intent = this.intent
                intent.removeExtra(ARG_SERVER_ADDRESS)

                // A restored dialog takes precedence, so a recreation does not stack a second
                // confirmation on top of the first.
                val yesNoDialog = supportFragmentManager.findFragmentByTag(LDialogFragment.TAG.CONFIRM_URL_UPDATE.name) as YesNoDialog?
                if (yesNoDialog != null) {
                    yesNoDialog.setPositiveListener(signOutAndChangeListener)
                } else if (serverData != null && serverData!!.isValid()) {
                    val yesNoDialog = YesNoDialog()
                    yesNoDialog.setMessage(TranslationService.getTranslation(Translations.UPDATE_URL_CONFIRMATION))
                    yesNoDialog.setPositiveCaption(TranslationService.getTranslation(Translations.SIGN_OUT_AND_CHANGE))
                    yesNoDialog.setNegativeCaption(TranslationService.getTranslation(Translations.BTN_CANCEL_CAPTION))
                    yesNoDialog.setPositiveListener(signOutAndChangeListener)
                    // showAllowingStateLoss lets the dialog appear even if the state has already
                    // been saved.
                    yesNoDialog.showAllowingStateLoss(supportFragmentManager, LDialogFragment.TAG.CONFIRM_URL_UPDATE.name)
                }
            }
        }
        // Runs only when the extras gave no address, for example on recreation after the extra was
        // removed.
        if (serverData == null && savedInstanceState != null) {
            serverData = (savedInstanceState.getParcelable(ARG_SERVER_ADDRESS))
            val restoredDialog = supportFragmentManager.findFragmentByTag(LDialogFragment.TAG.CONFIRM_URL_UPDATE.name) as YesNoDialog?
            if (serverData != null && restoredDialog != null) {
                restoredDialog.setPositiveListener(signOutAndChangeListener)
            }
        }
    }

    /**
     * Confirms the address change. It dismisses the dialog and runs CleanDataTask, and only in its
     * completion callback does it store the new base URL. It then stores the database alias when
     * one is present, clears the using-Rekoop flag, opens LoginActivity with the ServerData and
     * the "log-out" flag, resets the SyncWorker flags and finishes.
     */
    private val signOutAndChangeListener = object : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface?, i: Int) {
            di!!.dismiss()

            CleanDataTask(this@MainActivity, supportFragmentManager, preferencesManager, serverCapabilitiesProvider, object : CleanDataTask.CleanDataTaskCallback {
                override fun onDataCleaned() {
                    // serverData must be set here; this listener is attached only when serverData
                    // was read from the intent extras or the saved instance state.
                    preferencesManager.putBaseUrl(this@MainActivity.serverData!!.getUrl())
                    // An empty alias is not written, so the alias already in preferences stays as
                    // it is.
                    if (!TextUtils.isEmpty(this@MainActivity.serverData!!.getDbAlias())) {
                        preferencesManager.putDatabaseAlias(serverData!!.getDbAlias())
                    }
                    preferencesManager.putUsingRekoop(false)
                    startActivity(Intent(this@MainActivity, LoginActivity::class.java).putExtra("ServerData", serverData).putExtra("log-out", true));
                    SyncWorker.resetFlags();
                    finish()
                }
            }).execute()

        }
    }

    public override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Done after super.onPostCreate so that the drawer icon matches the restored open or
        // closed state.
        toggle!!.syncState()
    }

    public override fun onResume() {
        super.onResume()
        if (listener != null) {
            listener!!.onResume()
        }
        // Re-checks open timers on every return to the foreground, since the date may have changed
        // while the activity was away.
        resolveTimers()
    }

    public override fun onDestroy() {
        // Undoes the two registrations made in onCreate. handlerBuilder is assumed non-null
        // because onCreate always sets it.
        unregisterReceiver(timeReceiver)
        handlerBuilder!!.unregister()
        super.onDestroy()
    }

    /**
     * Fills the drawer from current data. The conflicts item is removed when the count is zero and
     * otherwise shows the count. The timesheet badge comes from updateSyncCount, and the
     * operator's account picture and name are applied only when present.
     */
    private fun initMenu() {
        slidingMenuView!!.setNavigationDrawerClickListener(this)
        slidingMenuView!!.setSelectedItem(selectedItem)

        val count: Long = ServiceManager.getEntryService().getConflictedEntriesCount()
        if (count == 0L) {
            slidingMenuView!!.removeSlidingMenuItem(NavigationMenuItem.CONFLICTS)
        } else {
            // value is stored on the enum constant itself, so the count is shared by every user of
            // NavigationMenuItem.CONFLICTS, not only by this activity.
            NavigationMenuItem.CONFLICTS.value = count.toString()
            slidingMenuView!!.updateSlidingMenuItem(NavigationMenuItem.CONFLICTS)
        }

        updateSyncCount()
        slidingMenuView!!.updateSlidingMenu()

        val accountHolder = AccountUtils.getAccountHolder(this, preferencesManager.operatorId)
        val imageUri = accountHolder.pictureUri
        if (imageUri != null) {
            slidingMenuView!!.setAccountPictureUri(imageUri)
        }
        if (!TextUtils.isEmpty(accountHolder.name)) {
            slidingMenuView!!.setAccountName(accountHolder.name)
        }

    }

    override fun onBackPressed() {
        // Back first closes an open drawer and only otherwise falls through to the default back
        // behaviour.
        if (drawerLayout!!.isDrawerOpen(Gravity.START)) {
            drawerLayout!!.closeDrawer(Gravity.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handles the toolbar's home button by opening the drawer and consuming the event.
        if (item.itemId == android.R.id.home) {
            drawerLayout!!.openDrawer(Gravity.START)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onNavigationMenuItemSelected(slidingMenuItem: NavigationMenuItem): Boolean {
        return selectMenuItemManually(slidingMenuItem, null)
    }

    /**
     * Builds the fragment for the chosen item and swaps it in only when that item is not already
     * selected. LOGOUT makes no fragment and only shows a sign-out confirmation, so it returns
     * false. For example, choosing TIMESHEET twice commits once and returns true, then returns
     * false on the second choice, and both paths close the drawer.
     */
    fun selectMenuItemManually(slidingMenuItem: NavigationMenuItem, arguments: Bundle?): Boolean {
        var fragment: BaseFragment? = null
        when (slidingMenuItem) {
            NavigationMenuItem.DASHBOARD -> fragment = Fragment.instantiate(this,
                    DashboardFragment::class.java.name) as DashboardFragment
            NavigationMenuItem.TIMESHEET -> fragment = Fragment.instantiate(this,
                    TimesheetFragment::class.java.name) as TimesheetFragment
            NavigationMenuItem.TIMERS -> fragment = Fragment.instantiate(this,
                    TimeSaverFragment::class.java.name) as TimeSaverFragment
            NavigationMenuItem.CONFLICTS -> fragment = Fragment.instantiate(this,
                    ConflictsListFragment::class.java.name) as ConflictsListFragment
            NavigationMenuItem.SETTINGS -> fragment = Fragment.instantiate(this,
                    SettingsFragment::class.java.name) as SettingsFragment
            // The confirmation uses the CONFIRM_CLEAN_TASK tag, which restoreDialogs looks up to
            // reattach cleanAndLogout after a recreation.
            NavigationMenuItem.LOGOUT -> {
                val yesNoDialog = YesNoDialog()
                yesNoDialog.setTitle(TranslationService.getTranslation(Translations.MENU_SIGN_OUT))
                yesNoDialog.setMessage(TranslationService.getTranslation(Translations.SIGN_OUT_MESSAGE))
                yesNoDialog.setPositiveCaption(TranslationService.getTranslation(Translations.MENU_SIGN_OUT))
                yesNoDialog.setNegativeCaption(TranslationService.getTranslation(Translations.BTN_CANCEL_CAPTION))
                yesNoDialog.setPositiveListener(object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        if (dialog != null) {
                            dialog.dismiss()
                        }
                        cleanAndLogout()
                    }
                })
                yesNoDialog.showAllowingStateLoss(supportFragmentManager, LDialogFragment.TAG.CONFIRM_CLEAN_TASK.name)
            }
        }

        // selectedItem is updated before the transaction, so a nested call with the same item
        // during executePendingTransactions would be ignored.
        if (fragment != null && selectedItem != slidingMenuItem.ordinal) {
            selectedItem = slidingMenuItem.ordinal
            slidingMenuView!!.setSelectedItem(selectedItem)
            fragment.arguments = arguments
            // Fragments in standard navigation mode get an empty tabs area, and other fragments
            // keep the tabs they place there.
            if (fragment.navigationModeStandard()) {
                tabsLayout?.removeAllViews()
            }
            val fragmentManager = supportFragmentManager.beginTransaction()
            fragmentManager.replace(R.id.content_frame, fragment, fragment.tag)
            // commitAllowingStateLoss lets the swap run after onSaveInstanceState.
            // executePendingTransactions then applies it at once instead of on a later frame.
            fragmentManager.commitAllowingStateLoss()
            supportFragmentManager.executePendingTransactions()
            drawerLayout!!.closeDrawer(Gravity.START)
            // The item is stored with toString(), and selectedFragment reads it back with valueOf.
            // This is how a fresh launch without saved state reopens the last screen.
            preferencesManager.putSelectedFragment(slidingMenuItem.toString())
            return true
        } else {
            drawerLayout!!.closeDrawer(Gravity.START)
            return false
        }
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val menuVisible = drawerLayout!!.isDrawerOpen(Gravity.START)
        outState.putInt(ARG_MENU_SELECTED_ITEM, selectedItem)
        outState.putBoolean(ARG_IS_MENU_VISIBLE, menuVisible)
        // serverData is saved so that processNewUrlAndDb can reattach the confirm listener after a
        // recreation, once the extra is gone.
        outState.putParcelable(ARG_SERVER_ADDRESS, serverData)
    }

    /**
     * A notification may change open timers, conflicts and unsynced entries, so all three are
     * refreshed in that order.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun on(event: NotificationsEvent) {
        super.on(event)
        resolveTimers()
        updateConflicts()
        updateSyncCount()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun on(event: SynchronizationCompleteEvent) {
        // Cleans data and returns to login only when an address update is pending and the sync
        // reported success. Any other completion is ignored.
        if (updatingUrlInProgress && event.succeed()) {

            CleanDataTask(this, supportFragmentManager, preferencesManager, serverCapabilitiesProvider, object : CleanDataTask.CleanDataTaskCallback {
                override fun onDataCleaned() {
                    startActivity(Intent(this@MainActivity, LoginActivity::class.java));
                    finish()
                }
            }).execute()
        }
    }

    /**
     * First closes extra open intervals according to the server's single-interval capability. When
     * overnight work is not allowed and some entry from a past day still has an open interval, the
     * first such entry gets the overnight dialog. A dialog already showing that same entry id is
     * updated in place. A dialog for a different entry is removed, CloseActivityEvent is posted,
     * and a new dialog is shown. In all other cases the dialog is removed and CloseActivityEvent
     * is posted.
     */
    private fun resolveTimers() {
        // The !! requires server capabilities to be loaded before any path calls this method.
        val value: Boolean = serverCapabilitiesProvider.getServerCapabilitiesData()!!.isSingleInterval
        TimerService.getTimerService().closeAllOpenedIntervalsExceptOne(value)
        val entryService: EntryService = ServiceManager.getEntryService()
        val entriesWithOpenedIntervalForPastDays: List<Entry> = entryService.getEntriesWithOpenedIntervalForPastDays()
        if (!SettingsService.workOvernightAllowed()) {
            if (!entriesWithOpenedIntervalForPastDays.isEmpty()) {
                val entry = entriesWithOpenedIntervalForPastDays[0]
                val overnightTimerLDialog: OvernightTimerLDialog? = supportFragmentManager.findFragmentByTag(OvernightTimerLDialog.TAG) as OvernightTimerLDialog?
                if (overnightTimerLDialog != null && entry.getId() == overnightTimerLDialog.entry!!.getId()) {
                    overnightTimerLDialog.update(entry)
                    return
                }

                if (overnightTimerLDialog != null) {
                    supportFragmentManager.beginTransaction().remove(overnightTimerLDialog).commitAllowingStateLoss()
                    EventBus.getDefault().post(CloseActivityEvent())
                }

                val overnightTimerFragment = OvernightTimerLDialog()
                overnightTimerFragment.entry = (entry)
                overnightTimerFragment.showAllowingStateLoss(supportFragmentManager, OvernightTimerLDialog.TAG)

                return
            }
        }

        // Reached when overnight work is allowed or no past-day entry has an open interval, so no
        // overnight dialog should remain.
        removeOvernightTimerDialog()
        EventBus.getDefault().post(CloseActivityEvent())
    }

    /**
     * Returns the commit identifier from commitAllowingStateLoss, or null when no dialog with that
     * tag was found.
     */
    private fun removeOvernightTimerDialog(): Int? {
        val overnightTimerLDialog: OvernightTimerLDialog? = supportFragmentManager.findFragmentByTag(OvernightTimerLDialog.TAG) as OvernightTimerLDialog?
        if (overnightTimerLDialog != null) {
            return supportFragmentManager.beginTransaction().remove(overnightTimerLDialog).commitAllowingStateLoss()
        }
        return null
    }

    /**
     * Updates the conflicts badge and shows the conflicts dialog at most once per run of nonzero
     * counts. A zero count re-arms the showConflictsDialog flag, and the first nonzero count shows
     * the dialog and clears it. For example, counts of 2, 3, 0, 1 show the dialog for 2 and again
     * for 1, but not for 3.
     */
    private fun updateConflicts() {
        val count: Long = ServiceManager.getEntryService().getConflictedEntriesCount()
        if (count == 0L) {
            preferencesManager.putShowConflictsDialog(true)
            NavigationMenuItem.CONFLICTS.value = "0"
            slidingMenuView!!.removeSlidingMenuItem(NavigationMenuItem.CONFLICTS)
        } else {
            if (!TextUtils.isEmpty(NavigationMenuItem.CONFLICTS.value)) {
                val prevCount = Integer.parseInt(NavigationMenuItem.CONFLICTS.value)
            }
            NavigationMenuItem.CONFLICTS.value = count.toString()
            slidingMenuView!!.updateSlidingMenuItem(NavigationMenuItem.CONFLICTS)

            if (preferencesManager.showConflictsDialog()) {
                preferencesManager.putShowConflictsDialog(false)
                val dialog = YesNoDialog()
                dialog.setPositiveCaption(TranslationService.getTranslation(Translations.BTN_RESOLVE_CAPTION))
                dialog.setNegativeCaption(TranslationService.getTranslation(Translations.BTN_RESOLVE_LATER_CAPTION))

                val message: String
                // The singular message takes no argument, while the plural one is formatted with
                // the count.
                if (count == 1L) {
                    message = TranslationService.getTranslation(Translations.SINGLE_CONFLICT_DIALOG_MESSAGE)
                } else {
                    message = TranslationService.getTranslation(Translations.MULTIPLE_CONFLICTS_DIALOG_MESSAGE, count)
                }

                dialog.setMessage(message)
                dialog.setPositiveListener(object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface?, i: Int) {
                        if (di != null) {
                            di.dismiss()
                        }
                        // count is the value captured when the dialog was built. A single conflict
                        // opens its details directly, and several open the conflicts list.
                        if (count == 1L) {
                            val intent = Intent(this@MainActivity, SingleFragmentActivity::class.java)
                            val entryService: EntryService = ServiceManager.getEntryService()
                            // The local entry is the first conflicted entry, and its server
                            // counterpart is looked up by the same id. Both travel as extras to
                            // ConflictDetailsFragment inside SingleFragmentActivity.
                            val entry = entryService.getConflictedEntries()[0] as Entry

                            intent.putExtra("fragment",
                                    ConflictDetailsFragment::class.java)

                            val entryService2: EntryService = ServiceManager.getEntryService()
                            val serverEntry: Entry = entryService2.getConflictedEntry(entry.getId())

                            intent.putExtra("serverEntry", serverEntry)
                            intent.putExtra("localEntry", entry)
                            dialog.startActivity(intent)
                        } else {
                            onNavigationMenuItemSelected(NavigationMenuItem.CONFLICTS)
                        }
                    }
                })
                dialog.showAllowingStateLoss(supportFragmentManager, LDialogFragment.TAG.NOTIFICATION_CONFLICTS_DIALOG.name)
            }
        }
    }

    /**
     * Shows the number of entries waiting for sync on the TIMESHEET item. Zero is stored as an
     * empty string rather than "0", and the whole drawer is then redrawn.
     */
    private fun updateSyncCount() {
        val item: NavigationMenuItem = NavigationMenuItem.TIMESHEET
        val count: Long = ServiceManager.getEntryService().getEntriesForSyncCount()
        item.value = if (count == 0L) "" else count.toString()
        slidingMenuView!!.updateSlidingMenu()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun on(event: OvernightTimerEvent) {
        val value = serverCapabilitiesProvider.getServerCapabilitiesData()!!.isSingleInterval
        when (event.code) {
            0 -> {
                val intent = Intent(this, SingleFragmentActivity::class.java)
                intent.putExtra("fragment", StopTimerInPastFragment::class.java)
                intent.putExtra("entry", event.entry)
                startActivity(intent)
            }
            1 -> {
                val entry = event.entry
                val msgList = OvernightTimersService.stopTimerNow(entry.getId(), value)
                overnightTimerEvent(msgList)
            }
            2 -> {
                val entry = event.entry
                val msgList = OvernightTimersService.leaveTimerRunning(this, entry.getId(),
                        preferencesManager.operatorId, value)
                overnightTimerEvent(msgList)
            }
        }
    }

    /**
     * When stopping or keeping a timer produced messages, they are joined with ", " into a single
     * warning about the day's maximum hours, using the singular or plural translation by list
     * size. For example, two messages "A" and "B" give "A, B" and the plural text. A one-time sync
     * is scheduled whether or not a warning was shown.
     */
    private fun overnightTimerEvent(msgList: List<String>) {
        if (!msgList.isEmpty()) {
            val value = serverCapabilitiesProvider.getServerCapabilitiesData()!!.isSingleInterval
            val message: String
            if (msgList.size == 1) {
                message = TranslationService.getTranslationOvernightTimerDayMaxEntry(value,
                        SettingsService.getDayMaxHours(), TextUtils.join(", ", msgList))
            } else {
                message = TranslationService.getTranslationOvernightTimerDayMaxEntries(value,
                        SettingsService.getDayMaxHours(), TextUtils.join(", ", msgList))
            }

            WarningDialog.showWarningDialog(supportFragmentManager, message,
                    LDialogFragment.TAG.ENTRY_AMOUNT_CORRECTED_DIALOG.name)
        }
        SyncWorkerScheduler.scheduleOneTimeSync(this, preferencesManager, 1)
    }

    /**
     * Reattaches listeners to dialogs the fragment manager recreated, since anonymous listeners
     * are not restored with them. A restored conflicts dialog always opens the conflicts list,
     * even for a single conflict. The import dialogs are dismissed instead of restored.
     */
    private fun restoreDialogs() {
        val conflictDialog: YesNoDialog? = supportFragmentManager.findFragmentByTag(LDialogFragment.TAG.NOTIFICATION_CONFLICTS_DIALOG.name) as YesNoDialog?
        if (conflictDialog != null) {
            conflictDialog.setPositiveListener(object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface?, p1: Int) {
                    di!!.dismiss()
                    onNavigationMenuItemSelected(NavigationMenuItem.CONFLICTS)
                }
            })
        }

        val logOutDialog: YesNoDialog? = supportFragmentManager.findFragmentByTag(LDialogFragment.TAG.CONFIRM_CLEAN_TASK.name) as YesNoDialog?
        if (logOutDialog != null) {
            logOutDialog.setPositiveListener(object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface?, p1: Int) {
                    di!!.dismiss()
                    cleanAndLogout()
                }
            })
        }

        // The positive button cleans data and then stores the saved server address and optional
        // alias before opening LoginActivity with the "log-out" flag. The negative button only
        // clears updatingUrlInProgress.
        val discardUnsyncedEntriesDialog: YesNoDialog? = supportFragmentManager.findFragmentByTag(LDialogFragment.TAG.CONFIRM_DISCARD_ENTRIES.name) as YesNoDialog?
        if (discardUnsyncedEntriesDialog != null) {
            discardUnsyncedEntriesDialog.setPositiveListener(object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface?, i: Int) {
                    di!!.dismiss()
                    CleanDataTask(this@MainActivity, supportFragmentManager, preferencesManager, serverCapabilitiesProvider, object : CleanDataTask.CleanDataTaskCallback {
                        override fun onDataCleaned() {
                            preferencesManager.putBaseUrl(this@MainActivity.serverData!!.getUrl())
                            if (!TextUtils.isEmpty(this@MainActivity.serverData!!.getDbAlias())) {
                                preferencesManager.putDatabaseAlias(serverData!!.getDbAlias())
                            }

                            preferencesManager.putUsingRekoop(false)

                            startActivity(Intent(this@MainActivity, LoginActivity::class.java).putExtra("log-out", true))
                            finish()
                        }
                    }).execute()
                }
            })
            discardUnsyncedEntriesDialog.setNegativeListener(object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface?, i: Int) {
                    di!!.dismiss()
                    updatingUrlInProgress = false
                }
            })
        }

        // These import dialogs are closed after a recreation instead of having their callbacks
        // reattached.
        findDialogFragmentByTagAndDismissIfExists(LDialogFragment.TAG.PENDING_ENTRIES_BLOCK_IMPORT.name)
        findDialogFragmentByTagAndDismissIfExists(LDialogFragment.TAG.IMPORT_PASSCODE.name)
        findDialogFragmentByTagAndDismissIfExists(LDialogFragment.TAG.IMPORT_CONFIRMATION.name)
        findDialogFragmentByTagAndDismissIfExists(LDialogFragment.TAG.IMPORT_FINISHED.name)
        findDialogFragmentByTagAndDismissIfExists(LDialogFragment.TAG.IMPORT_EXTRACTING_ERROR.name)
        findDialogFragmentByTagAndDismissIfExists(LDialogFragment.TAG.IMPORT_TIMEKEEPER_MISMATCH_ERROR.name)

    }

    /**
     * Looks up the tag and dismisses the fragment if one is found, and does nothing when no
     * fragment has that tag.
     */
    private fun findDialogFragmentByTagAndDismissIfExists(tag: String?) {
        val fragment: DialogFragment? = supportFragmentManager.findFragmentByTag(tag) as LDialogFragment?
        fragment?.dismiss()
    }

    companion object {
        /**
         * Keys for the instance state Bundle. ARG_SERVER_ADDRESS is also the intent extra that
         * processNewUrlAndDb reads.
         */
        private const val ARG_MENU_SELECTED_ITEM = "menu_item"
        private const val ARG_IS_MENU_VISIBLE = "menu_visible"
        const val ARG_SERVER_ADDRESS = "server_address"
        private val LOG = Logger.getLogger(MainActivity::class.java.simpleName, TelvoFenLoggerFactory.getInstance())
    }

    /**
     * Shared by the sign-out dialog and its restored copy. After cleaning it opens LoginActivity
     * with the "log-out" flag and finishes this activity.
     */
    private fun cleanAndLogout() {
        CleanDataTask(this, supportFragmentManager, preferencesManager, serverCapabilitiesProvider, object : CleanDataTask.CleanDataTaskCallback {
            override fun onDataCleaned() {
                startActivity(Intent(this@MainActivity, LoginActivity::class.java).putExtra("log-out", true))
                finish()
            }
        }).execute()
    }
}

/*
 * Drives the signed-in app end to end under Robolectric against a test time server, checking each
 * way a user or the system starts a synchronization: pull to refresh, conflict resolution,
 * scheduled work, captured items, a failing server, the status screen, sign-out with restore, and
 * a server-side rebuild or refusal. JUnit builds the class anew for each test, so every test gets
 * its own SignedInApp, whose server, database and prefs it reads directly, and stop closes it
 * afterwards. Tests first change server or device state, then run a UI action inside app.sync, and
 * only then assert on device tables, screens or server records.
 */
package com.telvofen.time.synchronization

import android.content.Intent
import android.os.Looper
import android.widget.ListView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkSpec
import com.telvofen.time.R
import com.telvofen.time.TelvofenTimeApp
import com.telvofen.time.activity.LoginActivity
import com.telvofen.time.activity.MainActivity
import com.telvofen.time.activity.SingleFragmentActivity
import com.telvofen.time.core.model.DataFilter
import com.telvofen.time.core.settings.SettingsService
import com.telvofen.time.core.translations.TranslationService
import com.telvofen.time.core.translations.Translations
import com.telvofen.time.core.utils.DateUtils
import com.telvofen.time.service.ServiceManager
import com.telvofen.time.testing.SignedInApp
import com.telvofen.time.testing.SignedInApp.Companion.click
import com.telvofen.time.testing.SignedInApp.Companion.shown
import com.telvofen.time.testing.SignedInApp.Companion.waitFor
import com.telvofen.time.ui.dialog.lsupport.LDialogFragment
import com.telvofen.time.ui.dialog.lsupport.YesNoDialog
import com.telvofen.time.ui.view.ConflictsView
import com.telvofen.time.ui.view.NavigationMenuItem
import com.telvofen.time.ui.view.preferences.PreferenceString
import kotlin.concurrent.thread
import org.joda.time.DateTime
import org.joda.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = TelvofenTimeApp::class)
class SyncJobsTest {
    private val app = SignedInApp()
    /**
     * These are getters rather than stored values, so each read goes through the current app's
     * server and the current entry service.
     */
    private val server get() = app.servers.time
    private val entries get() = ServiceManager.getEntryService()

    @After
    fun stop() = app.close()

    /**
     * single fails the test when the server holds no record or more than one record with that id,
     * so every lookup also checks uniqueness.
     */
    private fun serverEntry(id: String) = server.entries().single { it.path("id").asText() == id }

    /**
     * True when the empty-list placeholder is visible; used to see that entries deleted on the
     * server leave the day's list.
     */
    private fun MainActivity.noEntriesShown() = shown(R.id.no_entries_view)

    @Test
    fun pull_to_refresh_sends_the_device_entries_and_brings_the_server_changes_and_deletions() {
        // This entry exists before the main screen opens, and the assertion right after main()
        // expects it on the server already, so opening the app is expected to send it.
        val first = app.newEntry("Drafted the lease")
        val main = app.main()
        assertEquals("Drafted the lease", serverEntry(first.id).path("narrative").asText())
        val entry = app.newEntry("Called the client")
        // The refresh runs inside app.sync, and the assertions that follow read the results of
        // that sync.
        with(app) { sync { main.pullToRefresh() } }
        assertEquals("Called the client", serverEntry(entry.id).path("narrative").asText())
        assertTrue(entries.getEntryById(entry.id).isSynchronized)

        // The server changes one entry's text and several validation kinds; the null name given to
        // CALL is expected below to remove that narrative code, leaving DRAFT and MEET.
        server.changeEntry(entry.id, "narrative", "Met the client")
        server.changeValidation("cl", "C1", "Acme Holdings", null)
        server.changeValidation("nc", "CALL", null, null)
        server.changeValidation("nc", "MEET", "Meeting", null)
        server.changeValidation("u1", "T2", "Client meeting", "TASK")
        // The setting arrives as the string "14" and is expected back as the integer 14.
        server.changeValidation("settings", "mobiletimeentrydays", "14", null)
        with(app) { sync { main.pullToRefresh() } }
        assertEquals("Met the client", entries.getEntryById(entry.id).narrative)
        assertEquals("Acme Holdings", app.db.clientDAO.queryForId("C1").name)
        assertEquals(listOf("DRAFT", "MEET"), app.db.narrativeDAO.queryForAll().map { it.identifier }.sorted())
        assertTrue(app.db.userFieldValueDAO.queryForAll().any { it.name == "Client meeting" })
        assertEquals(14, SettingsService.getMobileTimEntryDays())

        assertFalse(main.noEntriesShown())
        // Both entries are flagged deleted on the server, so after the next sync today's list is
        // empty and the placeholder shows.
        server.changeEntry(first.id, "deleted", true)
        server.changeEntry(entry.id, "deleted", true)
        with(app) { sync { main.pullToRefresh() } }
        assertEquals(listOf<Any>(), entries.getEntriesByDateResults(LocalDate.now(), DataFilter()))
        assertTrue(main.noEntriesShown())
    }

    @Test
    fun entries_changed_on_both_sides_are_listed_as_conflicts_and_the_chosen_version_is_sent() {
        val kept = app.newEntry("Drafted the lease")
        val dropped = app.newEntry("Called the client", matter = "M2")
        val main = app.main()
        server.changeEntry(kept.id, "narrative", "Server: reviewed the lease")
        server.changeEntry(dropped.id, "narrative", "Server: met the client")
        // Changed on the device as stored there since the first sync (with the server's reference).
        for ((entry, narrative) in listOf(kept to "Device: drafted the lease", dropped to "Device: called the client")) {
            // Each device edit must save, so both entries differ on both sides before the refresh
            // runs.
            assertTrue(entries.saveEntry(entries.getEntryById(entry.id).also { it.narrative = narrative }, null, false))
        }
        with(app) { sync { main.pullToRefresh() } }
        // Two conflicts are expected, one for each entry edited on both sides.
        assertEquals(2L, entries.conflictedEntriesCount)

        main.onNavigationMenuItemSelected(NavigationMenuItem.CONFLICTS)
        fun list() = main.findViewById<ListView>(R.id.conflicted_entries_lv)
        // The list fills asynchronously, so the wait checks both that it is visible and that both
        // conflicts are loaded before any row is clicked.
        waitFor("the conflicts list") { main.shown(R.id.conflicted_entries_lv) && list().adapter.count == 2 }
        fun resolve(id: String, button: Int) {
            val list = list()
            // The row is found by entry id rather than by position, because the list's order is
            // not asserted here.
            val position = (0 until list.adapter.count).single { (list.adapter.getItem(it) as com.telvofen.time.core.model.entity.Entry).id == id }
            shadowOf(list).performItemClick(position)
            // The click starts a details activity; Robolectric only records its intent, so the
            // activity is built and set up by hand from it.
            val intent: Intent = shadowOf(main).nextStartedActivity
            val details = Robolectric.buildActivity(SingleFragmentActivity::class.java, intent).setup().get()
            // The count is treated as 0 while the view or its adapter is missing, so the wait
            // keeps polling until rows appear.
            waitFor("the conflict's rows") { details.findViewById<ConflictsView>(R.id.conflicted_entries_details_lv)?.adapter?.count ?: 0 > 0 }
            with(app) { sync { details.click(button) } }
        }
        // Keeping the device version must send it to the server, while taking the server version
        // must overwrite the device text.
        resolve(kept.id, R.id.btnUseLocal)
        resolve(dropped.id, R.id.btnUseServer)
        // Polled because the server update can land after the button click returns.
        waitFor("both versions on the server") {
            serverEntry(kept.id).path("narrative").asText() == "Device: drafted the lease" &&
                serverEntry(dropped.id).path("narrative").asText() == "Server: met the client"
        }
        assertEquals(0L, entries.conflictedEntriesCount)
        assertEquals("Server: met the client", entries.getEntryById(dropped.id).narrative)
        assertFalse(entries.getEntryById(kept.id).isConflicted)
    }

    @Test
    fun the_open_app_keeps_a_periodic_sync_at_the_poll_interval_which_ran_at_its_start() {
        app.main()
        // Reads the unique periodic work enqueued once the main screen opens; single requires
        // exactly one such work item.
        val work = WorkManager.getInstance(app.context).getWorkInfosForUniqueWork("Sync23").get().single()
        var spec: WorkSpec? = null
        // The WorkSpec is read from WorkManager's own database on a background thread, and the
        // thread is joined before spec is used.
        thread { spec = WorkManagerImpl.getInstance(app.context).workDatabase.workSpecDao().getWorkSpec(work.id.toString()) }.join()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        // The interval is stored in milliseconds, so it must equal the poll seconds times 1000;
        // for example, 900 seconds gives 900000.
        assertEquals(SettingsService.getPollSeconds() * 1000L, spec!!.intervalDuration)
        // A positive period start shows the periodic work's period has already begun.
        assertTrue(spec!!.periodStartTime > 0)
    }

    @Test
    fun an_opened_screen_syncs_at_once_only_when_the_last_sync_is_older_than_the_poll_interval_or_ahead_of_the_clock() {
        app.main()
        // Collects the ids of one-time work under its unique name, so a newly enqueued sync shows
        // up as a new id.
        fun oneTimeSyncs() = WorkManager.getInstance(app.context).getWorkInfosForUniqueWork("Sync31").get().map { it.id }.toSet()
        fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val before = oneTimeSyncs()
        // A sync ten seconds ago is within the poll interval, so opening another screen must
        // enqueue nothing new.
        app.prefs.putLastSyncDate(System.currentTimeMillis() - 10_000)
        open()
        // Idling the main looper lets anything posted while the activity started run before the
        // sets are compared.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(before, oneTimeSyncs())
        // One hour back is older than the interval, and one minute ahead is later than the clock;
        // both cases must enqueue a new one-time sync.
        for (last in listOf(System.currentTimeMillis() - 3600_000, System.currentTimeMillis() + 60_000)) {
            app.prefs.putLastSyncDate(last)
            val syncs = oneTimeSyncs()
            with(app) { sync { open() } }
            // The set difference is non-empty only when a work id appeared that was not there
            // before opening.
            assertTrue((oneTimeSyncs() - syncs).isNotEmpty())
        }
    }

    @Test
    fun captured_items_and_contacts_reach_the_device_and_its_exclusions_reach_the_server() {
        // The captured item carries source id mail-7 and contact id 42; once the app opens, both
        // the proposed entry and that contact's name are expected on the device.
        server.capture("TK1", """{"uid":"{P1}","client":"C1","matter":"M1","narrative":"E-mail to Bob","sourceid":"mail-7",
            "eventtypeid":2,"eventtype":"Email","contactid":42}""")
        val main = app.main()
        val proposed = app.db.proposedEntryDAO.queryForId("{P1}")
        assertEquals("E-mail to Bob", proposed.narrative)
        assertEquals("Bob Client", app.db.contactDAO.getContactNameById(42))

        // The exclusion is made on the device only; the following sync must send it by its source
        // id and mark the server's proposed entry excluded.
        ServiceManager.getProposedEntryService().excludeCapturedEntries(listOf(proposed), false, app.prefs.timekeeperId)
        with(app) { sync { main.pullToRefresh() } }
        assertEquals("mail-7", server.exclusions().single().path("exclusionstring").asText())
        assertEquals(1, app.db.exclusionDAO.queryForAll().single().exclusionId)
        assertTrue(server.proposedEntries().single().path("isexcluded").asBoolean())
        assertTrue(app.db.proposedEntryDAO.queryForId("{P1}").isSynchronized)
    }

    @Test
    fun a_pull_to_refresh_the_server_fails_shows_the_error_and_when_the_app_last_synced() {
        val main = app.main()
        // The last sync time is taken before the failure, because it must both appear in the toast
        // and stay unchanged.
        val lastSync = app.prefs.lastSyncDate
        server.failWith = 500
        with(app) { sync { main.pullToRefresh() } }
        // The expected toast is the translated sync error, a newline, then the message built from
        // the last successful sync time.
        assertEquals(TranslationService.getTranslation(Translations.SERVER_SYNC_ERROR) + "\n" + DateUtils.getLastSyncTimeMessage(lastSync),
            ShadowToast.getTextOfLatestToast().toString())
        assertEquals(lastSync, app.prefs.lastSyncDate)
    }

    @Test
    fun the_status_screen_shows_the_database_counts_and_the_last_sync() {
        // One entry is sent when the app opens and one is created after, which gives 2 entries
        // with 1 pending.
        app.newEntry("Sent at the start")
        val main = app.main()
        app.newEntry("Not sent yet")
        main.onNavigationMenuItemSelected(NavigationMenuItem.SETTINGS)
        waitFor("the settings") { main.shown(R.id.prefStatus) }
        main.click(R.id.prefStatus)
        val status = Robolectric.buildActivity(SingleFragmentActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        fun value(id: Int) = status.findViewById<PreferenceString>(id).value
        // The counts load asynchronously, so the wait polls on the entry count before the other
        // values are read.
        waitFor("the counts") { value(R.id.entries_count) == "2" }
        assertEquals("1", value(R.id.pending_entries_count))
        assertEquals("1", value(R.id.clients_count))
        assertEquals("1", value(R.id.matters_count))
        assertEquals(DateUtils.getDateTimeInLocalFormat(DateTime(app.prefs.lastSyncDate)), value(R.id.last_synchronization))
        assertEquals("900", value(R.id.poll_seconds))
    }

    @Test
    fun unsynced_entries_are_kept_at_sign_out_and_restored_and_sent_at_the_next_login() {
        val main = app.main()
        val entry = app.newEntry("Written before signing out")
        main.onNavigationMenuItemSelected(NavigationMenuItem.LOGOUT)
        // The confirmation dialog is looked up by its tag and may not exist yet, hence the
        // nullable cast.
        fun confirm() = main.supportFragmentManager.findFragmentByTag(LDialogFragment.TAG.CONFIRM_CLEAN_TASK.name) as YesNoDialog?
        waitFor("the question") { confirm() != null }
        // Button 1 of the dialog must accept the click; the expected result is a sign-out leading
        // to the login screen.
        assertTrue(confirm()!!.getButton(1).performClick())
        waitFor("the login screen") { shadowOf(main).nextStartedActivity?.component?.className == LoginActivity::class.java.name }
        assertFalse(app.prefs.isLoggedIn)
        // After sign-out the local entry table is empty, and the unsent entry has not reached the
        // server.
        assertEquals(0L, app.db.entryDAO.countOf())
        assertTrue(server.entries().none { it.path("id").asText() == entry.id })

        app.signIn()
        // Signing in again must restore the kept entry and send it, so the wait polls the server
        // for its id.
        waitFor("the restored entry on the server") { server.entries().any { it.path("id").asText() == entry.id } }
        assertEquals("Written before signing out", serverEntry(entry.id).path("narrative").asText())
        assertEquals("Written before signing out", entries.getEntryById(entry.id).narrative)
    }

    @Test
    fun rebuilt_validations_are_reloaded_and_a_device_the_server_refuses_is_signed_out() {
        val main = app.main()
        server.changeValidation("nc", "MEET", "Meeting", null)
        with(app) { sync { main.pullToRefresh() } }
        assertTrue(app.db.narrativeDAO.queryForAll().any { it.identifier == "MEET" })
        // The server's rebuild drops MEET, and after the next sync only CALL and DRAFT remain, so
        // the device replaces its list instead of merging.
        server.reloadData()
        with(app) { sync { main.pullToRefresh() } }
        assertEquals(listOf("CALL", "DRAFT"), app.db.narrativeDAO.queryForAll().map { it.identifier }.sorted())
        assertTrue(app.prefs.isLoggedIn)

        // Calls the test server's Unregister endpoint directly with this device's registration and
        // device id headers, so the server refuses the device from then on.
        val unregister = java.net.URL(server.httpUrl() + "Unregister").openConnection() as java.net.HttpURLConnection
        unregister.requestMethod = "POST"
        unregister.setRequestProperty("dte-Registration-Id", app.prefs.registrationId)
        unregister.setRequestProperty("dte-Device-Id", com.telvofen.time.core.utils.DeviceUtils.getInstance().deviceId)
        assertEquals(200, unregister.responseCode)
        app.newEntry("Written while the device was refused")
        // The sync after the refusal must sign out, start the login screen with the log-out extra
        // set to true, and leave files in the backup folder.
        with(app) { sync { main.pullToRefresh() } }
        assertFalse(app.prefs.isLoggedIn)
        val next = shadowOf(app.context).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra("log-out", false))
        assertTrue(java.io.File(app.context.filesDir, "backup").list()!!.isNotEmpty())
    }
}

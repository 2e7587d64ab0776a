/*
 * Robolectric tests that drive the entry screen as a signed-in user would, starting from the main
 * screen that SignedInApp builds. Each test opens SingleFragmentActivity hosting the entry form,
 * either from the dashboard's add button, from the day list, or from an intent carrying a stored
 * entry. It fills rows through the extension helpers below and saves through toolbar menu ids. It
 * then reads the result back from the entry service and, for sync cases, from the time server's
 * recorded calls and entries. The helpers share one pattern: act on a view, then block in waitFor
 * on a shown view or a fragment state before the next step. State lives in the app field, which
 * stop closes after each test.
 */
package com.telvofen.time.entry

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.ListView
import android.widget.TimePicker
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import com.iangclifton.android.floatlabel.FloatLabel
import com.telvofen.time.R
import com.telvofen.time.TelvofenTimeApp
import com.telvofen.time.activity.MainActivity
import com.telvofen.time.activity.SingleFragmentActivity
import com.telvofen.time.core.model.DataFilter
import com.telvofen.time.core.model.entity.Narrative
import com.telvofen.time.core.model.entity.Validation
import com.telvofen.time.service.ServiceManager
import com.telvofen.time.ui.dialog.IntervalPickerDialog
import com.telvofen.time.testing.SignedInApp
import com.telvofen.time.testing.SignedInApp.Companion.click
import com.telvofen.time.testing.SignedInApp.Companion.shown
import com.telvofen.time.testing.SignedInApp.Companion.waitFor
import com.telvofen.time.ui.dialog.lsupport.DatePickerDialog
import com.telvofen.time.ui.dialog.lsupport.LDialogFragment
import com.telvofen.time.ui.fragment.EntryDetailsFragment
import com.telvofen.time.ui.fragment.TemplatesListFragment
import com.telvofen.time.ui.view.NavigationMenuItem
import com.telvofen.time.ui.view.udf.UserFieldForm
import org.joda.time.DateTimeUtils
import org.joda.time.LocalDate
import org.joda.time.LocalTime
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

/** Creating and editing time entries on the entry screen, from the app's start (issue 8). */
@RunWith(RobolectricTestRunner::class)
@Config(application = TelvofenTimeApp::class)
class EntryJobsTest {
    /**
     * JUnit makes a new test-class instance for each test method, so each test gets its own
     * signed-in app, and stop closes it afterwards.
     */
    private val app = SignedInApp()
    /**
     * These are getters rather than stored values, so each use looks up the server and entry
     * service as they are at that moment.
     */
    private val server get() = app.servers.time
    private val entries get() = ServiceManager.getEntryService()

    @After
    fun stop() = app.close()

    /**
     * setup() creates, starts and resumes the activity, so the fragment named in the intent is on
     * screen by the time this returns.
     */
    private fun open(intent: Intent): SingleFragmentActivity =
        Robolectric.buildActivity(SingleFragmentActivity::class.java, intent).setup().get()

    /** The entry screen as the timesheet opens a stored entry. */
    private fun entryIntent(id: String) = Intent(app.context, SingleFragmentActivity::class.java)
        .putExtra("fragment", EntryDetailsFragment::class.java).putExtra("entry", entries.getEntryById(id))

    /** The entry screen that a tap on the dashboard's "add" opens. */
    private fun MainActivity.add(): SingleFragmentActivity {
        click(R.id.add_time)
        // Under Robolectric, startActivity launches nothing; the intent the tap recorded is taken
        // from the shadow and the entry screen is built from it by hand.
        return open(shadowOf(this).nextStartedActivity)
    }

    /** The timesheet's day list, as the drawer and its day tab show it. */
    private fun MainActivity.dayList(): ListView {
        // Switches the drawer section directly rather than through a drawer tap; the empty Bundle
        // passes no arguments.
        selectMenuItemManually(NavigationMenuItem.TIMESHEET, Bundle())
        // The tab and then the list only appear once the section's fragment is shown, so each
        // click waits for its view first; clicking earlier would find no view.
        waitFor("the day tab") { shown(R.id.tab_day) }
        click(R.id.tab_day)
        waitFor("the day list") { shown(R.id.entries_list) }
        return findViewById(R.id.entries_list)
    }

    /**
     * Fires the toolbar item with this id as if it were tapped, and fails the test if the item
     * reports the action unhandled. In the tests below, 0 saves, 1 deletes, 2 toggles release, 3
     * opens narrative codes, 4 opens templates and 5 opens intervals.
     */
    private fun Activity.menu(id: Int) = assertTrue(findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0))

    /** Taps a row of the entry form, then the list's value whose id is [id], found online if need be. */
    private fun Activity.pick(row: Int, id: String) = pick(findViewById<View>(row), id)

    /**
     * Taps the row, waits until the picker's expandable list holds a Validation with this
     * identifier, clicks that child, then waits for the form to come back. list() is looked up
     * again on every call rather than kept, so each probe reads whatever list is on screen at that
     * moment.
     */
    private fun Activity.pick(row: View, id: String) {
        assertTrue(row.performClick())
        fun list() = findViewById<ExpandableListView>(R.id.list)
        // Scans every child of every group and turns the matching (group, child) pair into a flat
        // list position, which performItemClick and getView expect. For example, child 1 of group
        // 0 with group 0 expanded is flat position 2, because the group header takes position 0.
        // Returns null while there is no list or adapter yet, or while the value has not arrived.
        fun position(): Int? {
            val adapter = list()?.expandableListAdapter ?: return null
            for (g in 0 until adapter.groupCount) for (c in 0 until adapter.getChildrenCount(g)) {
                // Every child is cast to Validation; a child of any other type would throw
                // ClassCastException here.
                if ((adapter.getChild(g, c) as Validation).identifier == id) {
                    return list().getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c))
                }
            }
            return null
        }
        waitFor("$id in the list") { position() != null }
        // Read again after the wait, because the wait only proves that a position exists, not
        // which one.
        val at = position()!!
        // Clicks through the list's flat adapter with a freshly made row view, so the item-click
        // listener runs as it would for a tap; the id argument is 0.
        assertTrue(list().performItemClick(list().adapter.getView(at, null, list()), at, 0))
        waitFor("the entry form") { shown(R.id.entryForm) }
    }

    /** Hours typed on the numpad that the hours row opens. */
    private fun Activity.hours(vararg keys: Int) {
        // Keys are clicked in order. The colon key shows as a decimal point (see the day maximum
        // test), so 1, colon, 5 is 1.5 hours, which the first test saves as 5400 seconds.
        click(R.id.entry_details_hours)
        waitFor("the numpad") { shown(R.id.numpad) }
        for (key in keys) click(key)
        // Back, not a done key, closes the numpad; the tests below show the typed value is kept on
        // the form.
        onBackPressed()
        waitFor("the entry form") { shown(R.id.entryForm) }
    }

    /** A work date set in the date dialog that the date row opens. */
    private fun Activity.date(day: LocalDate) {
        click(R.id.entry_details_workdate)
        val dialog = dialog(DatePickerDialog.TAG)
        // DatePicker months run from 0 to 11, while Joda's monthOfYear runs from 1 to 12, hence
        // the minus one; a day in March becomes month 2.
        dialog.dialog!!.window!!.decorView.find<DatePicker>().updateDate(day.year, day.monthOfYear - 1, day.dayOfMonth)
        // Button 1 is the positive one; the wait ends when the dialog fragment is no longer added.
        dialog.press(1) { !dialog.isAdded }
    }

    /**
     * Lazily lists the view itself and then all its descendants, depth-first with each parent
     * before its children. Because the sequence is lazy, filterIsInstance with first stops at the
     * first match without walking the rest of the tree.
     */
    private fun View.all(): Sequence<View> = sequenceOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { g.getChildAt(it).all() } } ?: emptySequence())
    /**
     * Throws NoSuchElementException when no view of type T exists under this view.
     */
    private inline fun <reified T : View> View.find(): T = all().filterIsInstance<T>().first()

    /**
     * Waits until the fragment with this tag is resumed, not merely found, then returns it. The
     * cast fails if the tag names a fragment that is not an LDialogFragment.
     */
    private fun Activity.dialog(tag: String): LDialogFragment {
        waitFor("the dialog $tag") { (this as FragmentActivity).supportFragmentManager.findFragmentByTag(tag)?.isResumed == true }
        return (this as FragmentActivity).supportFragmentManager.findFragmentByTag(tag) as LDialogFragment
    }

    /** Presses a dialog's button (1 is the positive one) and waits for its delayed action. */
    private fun LDialogFragment.press(button: Int, done: () -> Boolean) {
        assertTrue(getButton(button).performClick())
        // The caller's condition decides when the action is done, for example the screen finishing
        // after a delete.
        waitFor("the dialog's action", cond = done)
    }

    /**
     * Covers a brand-new entry: the fields are checked in the local store first, then in the
     * server's copy after a sync.
     */
    @Test
    fun a_new_entry_with_client_matter_date_hours_and_narrative_is_saved_and_sent_on_the_next_sync() {
        val main = app.main()
        val screen = main.add()
        screen.pick(R.id.entry_details_client_layout, "C1")
        screen.pick(R.id.entry_details_matter_layout, "M2")
        // A new user's device holds no clients yet: they were found online.
        assertTrue("SearchValidation" in server.calls())
        // Yesterday rather than today, so the date dialog really changes the value and the lookup
        // below proves the save used the picked day.
        val yesterday = LocalDate.now().minusDays(1)
        screen.date(yesterday)
        screen.hours(R.id.btn_1, R.id.btn_colon, R.id.btn_5)
        screen.findViewById<EditText>(R.id.entry_form_narrative).setText("Reviewed the filing")
        screen.menu(0)
        // A finishing screen shows the save passed its checks and closed the form.
        assertTrue(screen.isFinishing)
        // single() fails unless exactly one entry exists on that day, so a doubled save would also
        // fail here.
        val saved = entries.getEntriesByDateResults(yesterday, DataFilter()).single()
        assertEquals(listOf("C1", "M2", 5400L, "Reviewed the filing"),
            listOf(saved.client.identifier, saved.matter.identifier, saved.amount, saved.narrative))

        with(app) { app.sync { main.pullToRefresh() } }
        // The server's entries are JSON nodes; the row is matched by the id the device gave the
        // entry.
        val sent = server.entries().single { it.path("id").asText() == saved.id }
        assertEquals("Reviewed the filing", sent.path("narrative").asText())
        // After the sync, the local copy is marked synchronized.
        assertTrue(entries.getEntryById(saved.id).isSynchronized)
    }

    @Test
    fun an_entry_from_the_day_list_is_edited_released_unreleased_and_deleted() {
        // Made before the main screen opens, so the main screen's first sync sends it.
        val entry = app.newEntry("Drafted the lease")
        val main = app.main()
        val list = main.dayList()
        waitFor("the entry in the day list") { list.adapter?.count == 1 }
        // A row tap starts the entry screen; as with add, its intent is taken from the main
        // activity's shadow.
        assertTrue(list.performItemClick(list.adapter.getView(0, null, list), 0, 0))
        var screen = open(shadowOf(main).nextStartedActivity)
        // The main screen's first sync sent it: the server's own reference makes it an entry to edit, not a new one.
        assertEquals("Edit time entry", screen.findViewById<Toolbar>(R.id.toolbar).title)
        screen.findViewById<EditText>(R.id.entry_form_narrative).setText("Drafted and sent the lease")
        screen.menu(0)
        assertEquals("Drafted and sent the lease", entries.getEntryById(entry.id).narrative)

        // A release toggle finishes the screen, so a fresh screen is opened before each step.
        // entryIntent reads the entry again from the service, so each reopened screen sees the
        // latest stored state.
        fun reopen() = open(entryIntent(entry.id))
        screen = reopen()
        // The first menu(2) releases the entry; the same item on the reopened screen unreleases
        // it.
        screen.menu(2)
        assertTrue(screen.isFinishing)
        assertTrue(entries.getEntryById(entry.id).isReleased)
        screen = reopen()
        screen.menu(2)
        assertFalse(entries.getEntryById(entry.id).isReleased)

        app.savesSynced()
        screen = reopen()
        screen.menu(1)
        // menu(1) asks for confirmation in the delete dialog; its positive button deletes the
        // entry and finishes the screen.
        screen.dialog(LDialogFragment.TAG.DELETE_ENTRIES_DIALOG.name).press(1) { screen.isFinishing }
        assertNull(entries.getEntriesByDateResults(LocalDate.now(), DataFilter()).firstOrNull { it.id == entry.id })
        // The deletion reaches the server as a row that is still present with deleted set to true,
        // not as a removed row.
        waitFor("the deletion on the server") { server.entries().single { it.path("id").asText() == entry.id }.path("deleted").asBoolean() }
    }

    @Test
    fun a_user_field_value_picked_from_its_list_is_saved_and_sent_on_the_next_sync() {
        val main = app.main()
        val screen = main.add()
        screen.pick(R.id.entry_details_client_layout, "C2")
        // Globex brings the Task field onto the entry; a new user's device holds no Task values: its list finds them online.
        val task = screen.window.decorView.all().filterIsInstance<UserFieldForm>().single { it.level == 1 }
        // task is the UserFieldForm at level 1, so pick taps that form itself as the row. The same
        // level is read back by getUserFieldValue(1) and is sent as u1.
        screen.pick(task, "T2")
        screen.hours(R.id.btn_1)
        screen.menu(0)
        val saved = entries.getEntriesByDateResults(LocalDate.now(), DataFilter()).single()
        assertEquals("T2", saved.getUserFieldValue(1))

        with(app) { app.sync { main.pullToRefresh() } }
        // User field values travel in a userfields object keyed by u plus the level, here u1.
        assertEquals("T2", server.entries().single { it.path("id").asText() == saved.id }.path("userfields").path("u1").asText())
    }

    /** Sets the interval dialog's start and stop times and saves it. */
    private fun SingleFragmentActivity.interval(start: Int, stop: Int) {
        // The tag lookup is cast to a nullable type, so the check stays false instead of throwing
        // while the dialog is absent.
        waitFor("the interval dialog") { (supportFragmentManager.findFragmentByTag(IntervalPickerDialog.TAG) as IntervalPickerDialog?)?.isResumed == true }
        val dialog = supportFragmentManager.findFragmentByTag(IntervalPickerDialog.TAG) as IntervalPickerDialog
        val window = dialog.dialog!!.window!!.decorView
        // Both pickers are set to whole hours with the minutes at zero, so start 9 and stop 10
        // means 9:00 to 10:00.
        for ((id, hour) in listOf(R.id.start_time_picker to start, R.id.stop_time_picker to stop)) {
            window.findViewById<TimePicker>(id).apply { currentHour = hour; currentMinute = 0 }
        }
        // The dialog is an AppCompat AlertDialog whose positive button saves; the wait ends once
        // the fragment is removed.
        assertTrue((dialog.dialog as androidx.appcompat.app.AlertDialog).getButton(android.app.Dialog.BUTTON_POSITIVE).performClick())
        waitFor("the interval saved") { !dialog.isAdded }
    }

    @Test
    fun an_interval_added_and_edited_in_the_intervals_editor_changes_the_saved_hours() {
        // The entry starts with 30 minutes. The 150 minutes asserted below are these 30 plus the
        // two hours of the edited 9-to-11 interval; the first 9-to-10 interval is replaced, not
        // added, since a single interval remains.
        val entry = app.newEntry("Drafted the lease", minutes = 30)
        // Opened once the main screen's first sync has given the entry the server's reference.
        app.main()
        val screen = open(entryIntent(entry.id))
        // menu(5) opens the intervals editor.
        screen.menu(5)
        waitFor("the intervals") { screen.shown(R.id.time_intervals_lv) }
        // The editor's "add" handles the tap but answers as unhandled.
        screen.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(0, 0)
        screen.interval(9, 10)
        val list = screen.findViewById<ListView>(R.id.time_intervals_lv)
        waitFor("the interval in the list") { list.adapter.count == 1 }
        // Tapping the row opens the interval dialog again for that interval, which is then set to
        // 9 to 11.
        assertTrue(list.performItemClick(list.adapter.getView(0, null, list), 0, 0))
        screen.interval(9, 11)
        // Back leaves the editor and returns to the entry form.
        screen.onBackPressed()
        waitFor("the entry form") { screen.shown(R.id.entryForm) }
        // Two days back: the interval moves with the date, once.
        val day = LocalDate.now().minusDays(2)
        screen.date(day)
        screen.menu(0)
        val saved = entries.getEntryById(entry.id)
        assertEquals(150 * 60L, saved.amount)
        // The single interval now starts on the picked day at 9 and stops at 11.
        assertEquals(listOf(day, 9, 11), saved.intervals.single().let { listOf(it.startTime.toLocalDate(), it.startTime.hourOfDay, it.stopTime.hourOfDay) })
    }

    @Test
    fun a_new_entry_like_an_existing_one_is_merged_into_it_when_the_user_agrees() {
        // Sets the server's dupcheckfields setting, so the entry below, on the same client and
        // matter as the first, is offered for merging.
        server.changeValidation("settings", "dupcheckfields", "cl ma", null)
        // 90 minutes here plus the new entry's one hour gives the 150 minutes asserted after the
        // merge.
        val first = app.newEntry("Drafted the lease", minutes = 90)
        val screen = app.main().add()
        screen.pick(R.id.entry_details_client_layout, "C1")
        screen.pick(R.id.entry_details_matter_layout, "M1")
        screen.hours(R.id.btn_1)
        screen.findViewById<EditText>(R.id.entry_form_narrative).setText("Sent it")
        screen.menu(0)
        // Button 1 accepts the merge, after which the screen finishes.
        screen.dialog(LDialogFragment.TAG.MERGE_ENTRIES_DIALOG.name).press(1) { screen.isFinishing }
        val merged = entries.getEntriesByDateResults(LocalDate.now(), DataFilter()).single()
        assertEquals(150 * 60L, merged.amount)
        // A single entry remains, and its id is not the first entry's id.
        assertTrue(merged.id != first.id)
        // The new narrative comes first; the message argument prints the actual narrative if the
        // check fails.
        assertTrue(merged.narrative, merged.narrative.startsWith("Sent it"))
    }

    @Test
    fun a_timer_running_past_midnight_is_split_into_one_entry_a_day_on_save() {
        val main = app.main()
        val today = LocalDate.now()
        // A date-time on the given day at the given hour and minute, in the default zone.
        fun at(day: LocalDate, h: Int, m: Int) = day.toDateTime(LocalTime(h, m))
        try {
            // Joda's clock is fixed at 23:30, so the timer started at 23:00 is already running
            // before midnight.
            DateTimeUtils.setCurrentMillisFixed(at(today, 23, 30).millis)
            val entry = app.newEntry("Drafted the lease", minutes = 0)
            entry.startTimer(at(today, 23, 0))
            // The running timer is stored through the service before the screen opens on it.
            assertTrue(entries.saveEntry(entry, false))
            val screen = open(entryIntent(entry.id))
            // The clock passes midnight and the main screen's time receiver sees the new day.
            DateTimeUtils.setCurrentMillisFixed(at(today.plusDays(1), 0, 30).millis)
            // The tick is broadcast from the main activity, and idling the main looper runs the
            // receiver's queued work before the save.
            main.sendBroadcast(Intent(Intent.ACTION_TIME_TICK))
            shadowOf(main.mainLooper).idle()
            screen.menu(0)
            // The first day's interval is closed at 23:59:59 of that day.
            assertEquals(today.toDateTime(LocalTime(23, 59, 59)).millis, entries.getEntryById(entry.id).intervals.single().stopTime.millis)
        } finally {
            // Restores the system clock even when an assertion fails, so later tests do not run at
            // a fixed time.
            DateTimeUtils.setCurrentMillisSystem()
        }
        // The next day gets its own entry whose open interval starts at midnight. With the timer
        // started at 23:00, the first entry ends at 23:59:59 and the second starts at 00:00.
        val next = entries.getEntriesByDateResults(today.plusDays(1), DataFilter()).single()
        assertEquals(today.plusDays(1).toDateTimeAtStartOfDay().millis, next.openedInterval.startTime.millis)
    }

    @Test
    fun hours_over_the_day_maximum_are_refused_on_the_numpad_and_by_the_date() {
        // daymax 2 caps a day at two hours; with the 90-minute entry below, today has 30 minutes
        // left.
        server.changeValidation("settings", "daymax", "2", null)
        app.newEntry("Drafted the lease", minutes = 90)
        val screen = app.main().add()
        screen.pick(R.id.entry_details_client_layout, "C1")
        // Today has half an hour left: the numpad takes no full hour.
        screen.hours(R.id.btn_1)
        // Nor more than the half hour after the separator.
        screen.click(R.id.entry_details_hours)
        waitFor("the numpad") { screen.shown(R.id.numpad) }
        screen.click(R.id.btn_colon)
        // After the separator, 6 is refused because 0.6 hours would pass the 0.5 hours left, so
        // the display stays at "0.".
        screen.click(R.id.btn_6)
        assertEquals("0.", screen.findViewById<android.widget.TextView>(R.id.tv_time).text.toString())
        // Cleared so that Back leaves no value on the form.
        screen.click(R.id.btn_clear)
        screen.onBackPressed()
        waitFor("the entry form") { screen.shown(R.id.entryForm) }
        val yesterday = LocalDate.now().minusDays(1)
        // Yesterday holds no hours, so one hour is accepted there.
        screen.date(yesterday)
        screen.hours(R.id.btn_1)
        // Moving that hour to today would pass the cap. The warning dialog appears, and the saved
        // entry below is still on yesterday with 3600 seconds, so the date change did not take.
        screen.date(LocalDate.now())
        val warning = screen.dialog(LDialogFragment.TAG.ENTRY_AMOUNT_CORRECTED_DIALOG.name)
        // Looks for the limit in any TextView of the dialog's window.
        assertTrue(warning.dialog!!.window!!.decorView.all().filterIsInstance<android.widget.TextView>().any { "2" in it.text })
        warning.dismiss()
        screen.menu(0)
        assertTrue(screen.isFinishing)
        assertEquals(3600L, entries.getEntriesByDateResults(yesterday, DataFilter()).single().amount)
    }

    @Test
    fun a_narrative_code_and_a_comment_go_into_the_entry() {
        // The server setting showcomment Y makes the comment field available on the form.
        server.changeValidation("settings", "showcomment", "Y", null)
        val screen = app.main().add()
        screen.pick(R.id.entry_details_client_layout, "C1")

        // menu(3) opens the list of narrative codes.
        screen.menu(3)
        waitFor("the narrative codes") { screen.findViewById<ListView>(R.id.entry_narratives_list)?.adapter?.isEmpty == false }
        val codes = screen.findViewById<ListView>(R.id.entry_narratives_list)
        // The position of the CALL code; its text, not the code itself, ends up in the narrative.
        val call = (0 until codes.adapter.count).first { (codes.adapter.getItem(it) as Narrative).identifier == "CALL" }
        assertTrue(codes.performItemClick(codes.adapter.getView(call, null, codes), call, 0))
        waitFor("the entry form") { screen.shown(R.id.entryForm) }

        screen.click(R.id.comment_field)
        waitFor("the comment") { screen.shown(R.id.edit_comment) }
        screen.findViewById<EditText>(R.id.edit_comment).setText("Sent the draft")
        // The comment screen saves through action_save from the ui module's R, not through a
        // numbered item.
        screen.menu(com.telvofen.time.ui.R.id.action_save)
        waitFor("the entry form") { screen.shown(R.id.entryForm) }
        screen.hours(R.id.btn_1)
        screen.menu(0)
        val saved = entries.getEntriesByDateResults(LocalDate.now(), DataFilter()).single()
        // trim() lets the comparison ignore spaces around the inserted narrative text.
        assertEquals(listOf("Phone call with client", "Sent the draft"), listOf(saved.narrative.trim(), saved.comment))
    }

    @Test
    fun a_temporary_client_made_in_the_picker_is_set_on_the_entry() {
        val screen = app.main().add()
        screen.click(R.id.entry_details_client_layout)
        waitFor("the client list") { screen.shown(R.id.list) }
        // action_add on the client list opens the dialog for a temporary client.
        screen.menu(R.id.action_add)
        // The dialog sits in a child fragment manager of one of the screen's fragments, so each
        // fragment's children are searched; this yields the first dialog found, or null.
        fun dialog() = screen.supportFragmentManager.fragments.firstNotNullOfOrNull {
            it.childFragmentManager.findFragmentByTag(com.telvofen.time.ui.dialog.lsupport.NewTempValidationDialog.TAG) as LDialogFragment?
        }
        waitFor("the new client dialog") { dialog()?.isResumed == true }
        val dialog = dialog()!!
        // The dialog's first EditText takes the client name.
        dialog.dialog!!.window!!.decorView.find<EditText>().setText("Initech")
        dialog.press(1) { screen.shown(R.id.entryForm) }
        screen.hours(R.id.btn_2)
        screen.menu(0)
        val saved = entries.getEntriesByDateResults(LocalDate.now(), DataFilter()).single()
        assertEquals("Initech", saved.client.name)
        // A client made this way is stored as temporary.
        assertTrue(saved.client.isTemp)
    }

    @Test
    fun a_smart_memo_fills_client_matter_and_duration_from_the_recent_clients() {
        app.newEntry("Drafted the lease")
        val main = app.main()
        // The recent clients the memo is read against: those of the device's entries.
        assertEquals(listOf("C1"), ServiceManager.getClientService().getClientsOrderedByEntryModifyDate("")!!.map { it.identifier })
        val screen = main.add()
        screen.click(R.id.tab_memo)
        // The device knows the matter by the name its entry gave it.
        val matter = ServiceManager.getMatterService().getMattersWithClientResults(null, null)!!.single().name
        // The memo names the client by name, names the matter by the name read from the device,
        // and ends with 45 min, which the save turns into 2700 seconds.
        screen.findViewById<EditText>(R.id.memoEditText).setText("Call with Acme Corp on $matter, 45 min")
        screen.menu(0)
        assertTrue(screen.isFinishing)
        // A predicate is used with single because today also holds the entry that newEntry made.
        val saved = entries.getEntriesByDateResults(LocalDate.now(), DataFilter()).single { it.narrative.startsWith("Call") }
        assertEquals(listOf("C1", "M1", 45 * 60L), listOf(saved.client.identifier, saved.matter.identifier, saved.amount))
    }

    /** The entry screen's template list, once it shows [count] templates. */
    private fun SingleFragmentActivity.templates(count: Int): ListView {
        // Waits for exactly count rows, so templates(0) also waits until the list is shown and
        // empty.
        waitFor("$count templates") { findViewById<ListView>(R.id.templates_list)?.adapter?.count == count }
        return findViewById(R.id.templates_list)
    }

    /** Long-presses the first template and picks [action] in the action mode it starts. */
    private fun SingleFragmentActivity.templateAction(action: Int) {
        val rows = templates(1)
        rows.onItemLongClickListener.onItemLongClick(rows, rows.adapter.getView(0, null, rows), 0, 0)
        val list = supportFragmentManager.findFragmentByTag(TemplatesListFragment.TAG) as TemplatesListFragment
        // The long press starts an action mode, which the fragment keeps in a private actionMode
        // field. It is read by reflection because onActionItemClicked needs that mode and its
        // menu.
        val mode = TemplatesListFragment::class.java.getDeclaredField("actionMode").apply { isAccessible = true }.get(list) as ActionMode
        assertTrue(list.onActionItemClicked(mode, mode.menu.findItem(action)))
    }

    @Test
    fun a_template_is_created_edited_applied_to_an_entry_and_deleted() {
        val screen = app.main().add()
        fun nickname(): EditText {
            waitFor("the template form") { screen.shown(R.id.nickname) }
            // The nickname is a FloatLabel, and its inner EditText takes the text.
            return screen.findViewById<FloatLabel>(R.id.nickname).editText
        }
        // menu(4) opens the template list.
        screen.menu(4)
        screen.templates(0)
        // Add on that list opens a template form, which is filled like an entry form.
        screen.menu(R.id.action_add)
        nickname().setText("Patent")
        screen.pick(R.id.entry_details_client_layout, "C1")
        screen.pick(R.id.entry_details_matter_layout, "M2")
        screen.findViewById<EditText>(R.id.entry_form_narrative).setText("Filed the patent")
        screen.menu(0)

        screen.templateAction(R.id.entry_templates_am_edit)
        nickname().setText("Patent filing")
        screen.menu(0)
        val rows = screen.templates(1)
        assertEquals("Patent filing", ServiceManager.getEntryTemplateService().getEntryTemplatesOrderByNickname("").single().nickname)

        // Tapping a template applies it: the form comes back with the template's client, matter
        // and narrative.
        assertTrue(rows.performItemClick(rows.adapter.getView(0, null, rows), 0, 0))
        waitFor("the entry form") { screen.shown(R.id.entryForm) }
        screen.hours(R.id.btn_2)
        screen.menu(0)
        val saved = entries.getEntriesByDateResults(LocalDate.now(), DataFilter()).single()
        assertEquals(listOf("C1", "M2", "Filed the patent"), listOf(saved.client.identifier, saved.matter.identifier, saved.narrative))

        // A fresh entry screen, because the previous one finished on save.
        val again = app.main().add()
        again.menu(4)
        again.templateAction(R.id.entry_templates_am_delete)
        // Confirms the delete; the wait ends when the list is empty.
        again.dialog(LDialogFragment.TAG.DELETE_TEMPLATES_DIALOG.name).press(1) { again.templates(0).adapter.count == 0 }
        assertEquals(0, ServiceManager.getEntryTemplateService().getEntryTemplatesOrderByNickname("").size)
    }
}

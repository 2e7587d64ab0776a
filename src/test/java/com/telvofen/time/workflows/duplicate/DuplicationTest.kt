/*
 * Drives the signed-in app through Robolectric the way a user would to duplicate timesheet
 * entries. Entries are seeded through the entry service. duplicate() opens MainActivity's
 * timesheet day list, selects the rows and opens the date dialog, and confirm() sets the date and
 * presses the dialog's button. Results are read back from the entry service for the target date
 * and from the server entries that SignedInApp exposes. duplicate() sets main and screen, which
 * dateDialog(), confirm() and stop() read, so it must run before them in each test.
 */
package com.telvofen.time.workflows.duplicate

import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.ListView
import androidx.appcompat.view.ActionMode
import com.telvofen.common.login.Fragment.PopupMessageFragment
import com.telvofen.time.R
import com.telvofen.time.TelvofenTimeApp
import com.telvofen.time.activity.MainActivity
import com.telvofen.time.core.model.entity.Entry
import com.telvofen.time.core.model.entity.Setting
import com.telvofen.time.core.settings.SettingsService
import com.telvofen.time.service.ServiceManager
import com.telvofen.time.testing.SignedInApp
import com.telvofen.time.testing.SignedInApp.Companion.waitFor
import com.telvofen.time.ui.view.DatePickerView
import com.telvofen.time.ui.view.NavigationMenuItem
import com.telvofen.time.ui.view.list.adapter.SelectableListAdapter
import org.joda.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** Chosen entries of the timesheet's day list duplicated to a chosen date, from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TelvofenTimeApp::class)
class DuplicationTest {
    private val app = SignedInApp()
    private val today = LocalDate.now()
    private lateinit var screen: ActivityController<MainActivity>

    @After
    fun stop() {
        // stop() also runs after a test that failed before duplicate() assigned screen, and
        // reading the unset lateinit then throws. runCatching swallows that throw so that
        // app.close() still runs and the test's own failure is the one reported.
        runCatching { screen.pause().stop().destroy() }
        app.close()
    }

    /**
     * Amounts are given in seconds but newEntry takes minutes, so 5400 becomes 90 minutes and 900
     * becomes 15. An entry for any date other than today gets that workDate and is saved again
     * through the entry service.
     */
    private fun entry(date: LocalDate, seconds: Long, narrative: String) = app.newEntry(narrative, minutes = seconds / 60).also {
        if (date != today) ServiceManager.getEntryService().saveEntry(it.apply { workDate = date }, false)
    }

    /** A setting as the validation sync stores it. */
    private fun setting(id: String, value: String) {
        app.db.settingDAO.createOrUpdateOrDeleteEntity(Setting().apply { identifier = id; name = value })
        // The cache is cleared after the write so that a value read earlier does not hide the new
        // one when the app next reads the setting.
        SettingsService.clearCache()
    }

    /**
     * Depth-first search that checks the view itself before its children, in child order, and
     * returns the first match, or null when the tree holds no view of that type.
     */
    private fun <T : View> View.find(type: Class<T>): T? {
        if (type.isInstance(this)) return type.cast(this)
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).find(type)?.let { return it }
        return null
    }

    private lateinit var main: MainActivity

    /**
     * The timesheet's day list: a long press on the first entry starts the selection, the others'
     * check boxes add to it, and the action mode's Duplicate opens the date dialog.
     */
    private fun duplicate(vararg narratives: String): DatePicker {
        // setup() takes the activity through create, start and resume. The controller is kept in
        // screen so that stop() can wind the activity down.
        main = app.sync { Robolectric.buildActivity(MainActivity::class.java).also { screen = it }.setup().get() }
        main.onNavigationMenuItemSelected(NavigationMenuItem.TIMESHEET)
        waitFor("the timesheet tabs") { main.findViewById<View>(R.id.tab_day)?.isShown == true }
        main.findViewById<View>(R.id.tab_day).performClick()
        lateinit var list: ListView
        // The list is assigned inside the condition and waited for until its adapter holds at
        // least as many rows as narratives were asked for. An absent list or adapter counts as 0
        // rows.
        waitFor("the day list") { (main.findViewById<ListView>(R.id.entries_list)?.also { list = it }?.adapter?.count ?: 0) >= narratives.size }
        // Each narrative maps to the first adapter row whose entry carries it, in argument order,
        // so rows[0] is the first narrative. A narrative not in the list makes first() throw.
        val rows = narratives.map { n -> (0 until list.adapter.count).first { (list.adapter.getItem(it) as Entry).narrative == n } }
        // The long-press listener is called directly with a freshly made row view. This starts the
        // adapter's selection with the first row.
        list.onItemLongClickListener.onItemLongClick(list, list.adapter.getView(rows[0], null, list), rows[0], 0)
        for (row in rows.drop(1)) list.adapter.getView(row, null, list).find(CheckBox::class.java)!!.performClick()
        // The action mode that the long press started is read by reflection from the adapter's
        // private actionMode field, so renaming that field breaks this line.
        val mode = SelectableListAdapter::class.java.getDeclaredField("actionMode").apply { isAccessible = true }.get(list.adapter) as ActionMode
        // Menu.FIRST is 1, the id of the item that opens the date dialog.
        mode.menu.performIdentifierAction(Menu.FIRST, 0)
        waitFor("the date dialog") { dateDialog()?.view != null }
        return dateDialog()!!.requireView().find(DatePicker::class.java)!!
    }

    /**
     * The tag is the class's toString(), "class " followed by its full name. Gives null while the
     * dialog is not shown.
     */
    private fun dateDialog() = main.supportFragmentManager.findFragmentByTag(DateSelectionFragment::class.java.toString()) as DateSelectionFragment?

    private fun confirm(date: LocalDate) {
        dateDialog()!!.requireView().find(DatePickerView::class.java)!!.setDate(date)
        dateDialog()!!.getButton(1).performClick()
        // The wait ends as soon as a popup message is shown or the dialog has closed.
        waitFor("the duplicates") { main.supportFragmentManager.findFragmentByTag(PopupMessageFragment::class.java.toString()) != null || dateDialog() == null }
    }

    private fun entriesOn(date: LocalDate) = ServiceManager.getEntryService().getUnreleasedEntriesForDate(date)

    @Test
    fun selected_entries_are_duplicated_to_the_chosen_date() {
        entry(today, 5400, "Drafting")
        entry(today, 900, "Call")
        entry(today, 600, "Email")

        duplicate("Drafting", "Call")
        confirm(today.minusDays(2))

        // Sorting by amount gives Call (900) before Drafting (5400), whatever order the service
        // returns.
        val copies = entriesOn(today.minusDays(2)).sortedBy { it.amount }
        assertEquals(listOf("Call", "Drafting"), copies.map { it.narrative })
        assertEquals(listOf(900L, 5400L), copies.map { it.amount })
        // The duplication's finish syncs at once, as the app's other changes do.
        waitFor("the copies on the server") { copies.all { copy -> app.servers.time.entries().any { it.path("id").asText() == copy.id } } }
        // The three originals stay on today; only copies were added.
        assertEquals(3, entriesOn(today).size)
        assertNotNull(main.supportFragmentManager.findFragmentByTag(PopupMessageFragment::class.java.toString()))
    }

    @Test
    fun the_date_is_held_within_the_entry_day_limits_and_copies_are_cut_to_the_day_maximum() {
        // The picker limits checked below show this 10 bounding the past (today − 10 days) and the
        // enfl value of 5 bounding the future (today + 5).
        setting("enpl", "10")
        setting("enfl", "5")
        setting("daymax", "3")
        val target = today.plusDays(1)
        entry(target, 7200, "Hearing")
        entry(today, 2700, "Research")
        entry(today, 1800, "Memo")

        val picker = duplicate("Research", "Memo")
        assertEquals(today.minusDays(10).toDateTimeAtStartOfDay().millis, picker.minDate)
        assertEquals(today.plusDays(5).toDateTimeAtStartOfDay().millis, picker.maxDate)
        confirm(target)

        // 2 of the day's 3 hours are taken: the first copy fits, the second gets the 15 minutes left
        val copies = entriesOn(target).associate { it.narrative to it.amount }
        // In seconds: the maximum is 10800 and Hearing holds 7200, which leaves 3600. Research
        // (2700) fits and leaves 900, so Memo's 1800 is cut to 900.
        assertEquals(mapOf("Hearing" to 7200L, "Research" to 2700L, "Memo" to 900L), copies)
    }
}

package com.telvofen.time.workflows.duplicate

import android.content.Context
import android.widget.DatePicker
import androidx.appcompat.app.AppCompatActivity
import com.telvofen.common.login.Common.IddLog
import com.telvofen.common.login.Fragment.PopupMessageFragment
import com.telvofen.common.login.ResultBundle.IResultBundle
import com.telvofen.time.ToolsTestSetup
import com.telvofen.time.ToolsTestSetup.find
import com.telvofen.time.activity.SimpleFragmentContainer
import com.telvofen.time.core.model.entity.Entry
import com.telvofen.time.core.provider.ServerCapabilitiesDataProvider
import com.telvofen.time.core.utils.PreferencesManager
import com.telvofen.time.service.ServiceManager
import com.telvofen.time.ui.view.DatePickerView
import org.joda.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DuplicationTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var activity: AppCompatActivity
    private val finished = ArrayList<IResultBundle>()
    private val today = LocalDate.now()

    @Before
    fun start() {
        ToolsTestSetup.start(context)
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    }

    @After
    fun release() = ToolsTestSetup.stop()

    private fun entry(date: LocalDate, seconds: Long, narrative: String): Entry {
        val entries = ServiceManager.getEntryService()
        val entry = entries.getNewEntry(date, "TK1", "OP1", false).apply { manualAdjustment = seconds; this.narrative = narrative }
        entries.saveEntry(entry, false)
        return entry
    }

    /** Starts duplicating the entries as the day list does and returns the date dialog's picker. */
    private fun duplicate(vararg selection: Entry): DatePicker {
        val prefs = PreferencesManager(context)
        DuplicationWorkflowBuilder()
            .inside(SimpleFragmentContainer(activity.supportFragmentManager, activity))
            .logs(IddLog())
            .preferenceManager(prefs)
            .serverCapabilities(ServerCapabilitiesDataProvider(prefs))
            .doOnFinish { finished.add(it) }
            .attach()
            .start(arrayListOf(*selection))
        ToolsTestSetup.idle()
        return dateDialog().requireView().find(DatePicker::class.java)!!
    }

    private fun dateDialog() = activity.supportFragmentManager.findFragmentByTag(DateSelectionFragment::class.java.toString()) as DateSelectionFragment

    private fun confirm(date: LocalDate) {
        dateDialog().requireView().find(DatePickerView::class.java)!!.setDate(date)
        dateDialog().getButton(1).performClick()
        ToolsTestSetup.idle()
    }

    private fun entriesOn(date: LocalDate) = ServiceManager.getEntryService().getUnreleasedEntriesForDate(date)

    @Test
    fun selected_entries_are_duplicated_to_the_chosen_date() {
        val drafting = entry(today, 5400, "Drafting")
        val call = entry(today, 900, "Call")

        duplicate(drafting, call)
        confirm(today.minusDays(2))

        val copies = entriesOn(today.minusDays(2)).sortedBy { it.amount }
        assertEquals(listOf("Call", "Drafting"), copies.map { it.narrative })
        assertEquals(listOf(900L, 5400L), copies.map { it.amount })
        assertEquals(2, entriesOn(today).size)
        assertNotNull(activity.supportFragmentManager.findFragmentByTag(PopupMessageFragment::class.java.toString()))
        assertEquals(1, finished.size)
    }

    @Test
    fun the_date_is_held_within_the_entry_day_limits_and_copies_are_cut_to_the_day_maximum() {
        ToolsTestSetup.setting("enpl", "10")
        ToolsTestSetup.setting("enfl", "5")
        ToolsTestSetup.setting("daymax", "3")
        val target = today.plusDays(1)
        entry(target, 7200, "Hearing")
        val first = entry(today, 2700, "Research")
        val second = entry(today, 1800, "Memo")

        val picker = duplicate(first, second)
        assertEquals(today.minusDays(10).toDateTimeAtStartOfDay().millis, picker.minDate)
        assertEquals(today.plusDays(5).toDateTimeAtStartOfDay().millis, picker.maxDate)
        confirm(target)

        // 2 of the day's 3 hours are taken: the first copy fits, the second gets the 15 minutes left
        val copies = entriesOn(target).associate { it.narrative to it.amount }
        assertEquals(mapOf("Hearing" to 7200L, "Research" to 2700L, "Memo" to 900L), copies)
    }
}

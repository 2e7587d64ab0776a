/*
 * Drives the main screen end to end: each test pins the Joda clock, signs in through SignedInApp,
 * seeds entries through the entry service, then clicks views and checks what the screen, the local
 * store and the server hold. clock ties Joda's current time to SystemClock.elapsedRealtime, so
 * moving the looper clock also moves the time the app reads. Loading, syncing and screen changes
 * finish after the click that starts them, so each check of their result goes through waitFor.
 * Every test closes the app and restores the system clock, so no pinned time reaches later tests
 * in the same JVM.
 */
package com.telvofen.time.activity

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.speech.RecognizerIntent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import com.telvofen.time.R
import com.telvofen.time.TelvofenTimeApp
import com.telvofen.time.core.model.DataFilter
import com.telvofen.time.core.model.entity.Client
import com.telvofen.time.core.model.entity.Entry
import com.telvofen.time.core.model.entity.Matter
import com.telvofen.time.service.ServiceManager
import com.telvofen.time.testing.SignedInApp
import com.telvofen.time.testing.SignedInApp.Companion.waitFor
import com.telvofen.time.ui.fragment.ConflictsListFragment
import com.telvofen.time.ui.fragment.DashboardFragment
import com.telvofen.time.ui.fragment.EntryDetailsFragment
import com.telvofen.time.ui.fragment.SettingsFragment
import com.telvofen.time.ui.fragment.TimeSaverFragment
import com.telvofen.time.ui.fragment.TimesheetFragment
import com.telvofen.time.ui.view.NavigationMenuItem
import com.telvofen.time.ui.view.Timer
import com.telvofen.time.ui.view.calendar.CalendarCellView
import java.time.Duration
import org.joda.time.DateTimeUtils
import org.joda.time.LocalDate
import org.joda.time.LocalDateTime
import org.joda.time.LocalTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

/**
 * The main screen's jobs, from the app's start: jdoe signs in against the server stand-ins
 * (Wednesday 13 March 2024 is today; weeks run Sunday to Saturday), has entries on several days
 * and works in the main screen the login opens.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TelvofenTimeApp::class)
class MainScreenJobsTest {
    /**
     * Must agree with the date start pins; entry and the assertions use it as the work date.
     */
    private val today = LocalDate(2024, 3, 13)
    /**
     * Made in start only after the clock is pinned; stop checks isInitialized because a failing
     * SignedInApp constructor leaves it unset.
     */
    private lateinit var app: SignedInApp
    /**
     * A getter, so ServiceManager is asked on each use, after SignedInApp has set the app up, not
     * when the test instance is built.
     */
    private val entries get() = ServiceManager.getEntryService()

    @Before
    fun start() {
        // Pinned before sign-in so that the sign-in and anything it schedules already see this
        // morning's time.
        clock(LocalDateTime(2024, 3, 13, 10, 0))
        app = SignedInApp()
    }

    @After
    fun stop() {
        // Closes only if start got as far as making the app.
        if (::app.isInitialized) app.close()
        // Puts Joda back on the system clock, or the pinned time would hold for every later test
        // in the JVM.
        DateTimeUtils.setCurrentMillisSystem()
    }

    /** The clock reads [time] and goes on with the looper's clock, which the timer's chronometer reads. */
    private fun clock(time: LocalDateTime) {
        // The offset between the wanted time and the looper clock: if elapsedRealtime reads 100000
        // ms, at is the wanted millis less 100000, so the provider returns the wanted time now and
        // 30 minutes later after ShadowSystemClock advances 30 minutes.
        val at = time.toDateTime().millis - SystemClock.elapsedRealtime()
        DateTimeUtils.setCurrentMillisProvider { at + SystemClock.elapsedRealtime() }
    }

    /** An entry of [hours] on [day], saved on the device as the entry screen saves it. */
    private fun entry(day: LocalDate, hours: Double, released: Boolean = false): Entry {
        // Every seeded entry gets the same client and matter, so only its date, hours and release
        // state differ.
        val client = Client("C1").apply { name = "Acme Corp" }
        // A new entry for the signed-in timekeeper and operator on the given work date.
        val entry = entries.getNewEntry(day, app.prefs.timekeeperId, app.prefs.operatorId, false).apply {
            this.client = client
            matter = Matter("M1").apply { name = "M1"; this.client = client }
            narrative = "Work of $day"
            // Hours become seconds: 1.5 hours gives 5400, and 1.0 hour gives the 3600 the filter
            // test reads back as amount.
            manualAdjustment = (hours * 3600).toLong()
            isReleased = released
        }
        // saveEntry reports success as a Boolean; asserting it stops the test at a failed save
        // rather than at a later count that doesn't match.
        assertTrue(entries.saveEntry(entry, null, false))
        return entry
    }

    /**
     * Renders the drawer row of item and returns its extras text, an empty string when that view
     * is hidden, or null when the drawer has no row for the item.
     */
    private fun badge(main: MainActivity, item: NavigationMenuItem): String? {
        val list = main.findViewById<ListView>(R.id.drawer_list)
        // A null here means the item isn't in the drawer at all, which is what the conflicts item
        // shows before any conflict exists.
        val position = (0 until list.adapter.count).firstOrNull { list.adapter.getItem(it) == item } ?: return null
        // getView with no view to reuse builds a fresh row, so the text reflects the adapter's
        // current state.
        val extras = list.adapter.getView(position, null, list).findViewById<TextView>(R.id.item_extras)
        return if (extras.visibility == View.VISIBLE) extras.text.toString() else ""
    }

    /**
     * The fragment in the content frame is the screen the drawer last opened.
     */
    private fun MainActivity.content() = supportFragmentManager.findFragmentById(R.id.content_frame)

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Null while the shown screen has no entry list, so a wait keeps waiting instead of failing on
     * a missing view.
     */
    private fun MainActivity.dayList() = findViewById<ListView>(R.id.entries_list)?.adapter

    @Test
    fun drawer_switches_screens_and_shows_the_sync_and_conflict_counts() {
        // Two unsynced entries, which the timesheet badge counts as "2".
        val first = entry(today, 1.0)
        entry(today.minusDays(1), 2.0)
        // The counts are read as the screen is created, before its resume schedules a sync.
        val screen = Robolectric.buildActivity(MainActivity::class.java).create()
        // Only onCreate has run, so the badge values below are read before any sync.
        val main = screen.get()
        assertEquals("2", badge(main, NavigationMenuItem.TIMESHEET))
        assertEquals(null, badge(main, NavigationMenuItem.CONFLICTS))
        // Runs the rest of the lifecycle; the resume schedules the sync.
        screen.start().postCreate(null).resume().visible()
        // After the sync has run, the timesheet badge is empty because both entries have been
        // sent.
        waitFor("the sync") { app.syncs.get() > 0 && badge(main, NavigationMenuItem.TIMESHEET) == "" }

        // The server changes the first entry's narrative while the device changes the same field
        // below.
        app.servers.time.changeEntry(first.id, "narrative", "Server: reviewed the lease")
        // Changed on the device as stored there since the sync (with the server's reference).
        assertTrue(entries.saveEntry(entries.getEntryById(first.id).also { it.narrative = "Device: drafted the lease" }, null, false))
        // Pull-to-refresh inside app.sync fetches the server's change, which now differs from the
        // device's edit.
        with(app) { sync { main.pullToRefresh() } }
        waitFor("the conflict count") { badge(main, NavigationMenuItem.CONFLICTS) == "1" }

        // Each drawer item must put its fragment in the content frame; the dashboard comes last,
        // so the loop ends on the screen it started from.
        for ((item, screen) in listOf(NavigationMenuItem.TIMESHEET to TimesheetFragment::class.java,
            NavigationMenuItem.TIMERS to TimeSaverFragment::class.java, NavigationMenuItem.CONFLICTS to ConflictsListFragment::class.java,
            NavigationMenuItem.SETTINGS to SettingsFragment::class.java, NavigationMenuItem.DASHBOARD to DashboardFragment::class.java)) {
            val list = main.findViewById<ListView>(R.id.drawer_list)
            // first throws if an item is missing from the drawer, failing the test there.
            val position = (0 until list.adapter.count).first { list.adapter.getItem(it) == item }
            // Clicks the rendered row with its position as the id, as a tap in the drawer would.
            list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
            assertTrue("$item opens ${screen.simpleName}", screen.isInstance(main.content()))
        }
    }

    /**
     * Runs in a large landscape configuration; the statistic and timer views are looked up in the
     * layout chosen for it.
     */
    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp")
    fun dashboard_shows_the_periods_totals_and_starts_and_stops_the_timer() {
        // Today's timer ran 8:00-9:00; Monday 11 is in the week, Friday 8 in the month, 29 February before it.
        entry(today, 0.5); entry(LocalDate(2024, 3, 11), 2.0); entry(LocalDate(2024, 3, 8), 4.0); entry(LocalDate(2024, 2, 29), 3.0)
        // A second entry for today whose timer holds one closed interval of 60 minutes.
        val timed = entries.getNewEntry(today, app.prefs.timekeeperId, app.prefs.operatorId, false).apply {
            client = Client("C1")
            startTimer(today.toDateTime(LocalTime(8, 0)))
            stopTimer(today.toDateTime(LocalTime(9, 0)))
        }
        assertTrue(entries.saveEntry(timed, null, false))
        // Opens the main screen on the dashboard after the seeding, so its totals include every
        // entry above.
        val main = app.main()
        // The number before the first space, without the unit that follows.
        fun total(part: Int) = main.findViewById<View>(part).findViewById<TextView>(R.id.tv_total_time).text.toString().substringBefore(' ')
        // Today is 0.5 plus the timed hour, 1.50; the week adds the earlier day's 2.0 for 3.50;
        // the month adds 4.0 for 7.50; the previous month's 3.0 is in none of them.
        assertEquals(listOf("1.50", "3.50", "7.50"), listOf(R.id.today_statistic, R.id.week_statistic, R.id.month_statistic).map(::total))

        val timer = main.findViewById<Timer>(R.id.timer_control)
        // The first click starts the timer on the timed entry, which the wait sees as an open
        // interval.
        timer.button.performClick()
        waitFor("the running timer") { entries.getEntryById(timed.id).openedInterval != null }
        // Advances the looper clock; through clock, Joda time moves the same 30 minutes, so the
        // interval is 30 minutes long.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(30))
        timer.button.performClick()
        waitFor("the stopped timer") { entries.getEntryById(timed.id).openedInterval == null }
        // Interval lengths in minutes: the 60 from the setup, then the 30 just timed.
        assertEquals(listOf(60L, 30L), entries.getEntryById(timed.id).intervals.map { (it.stopTime.millis - it.startTime.millis) / 60000 })
    }

    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp")
    fun dashboard_week_on_its_first_day_is_the_week_its_caption_names_and_opens() {
        // Today becomes the first day of a week, since weeks start on Sunday.
        clock(LocalDateTime(2024, 3, 17, 10, 0))
        // One hour today and two hours on the day before, which belongs to the previous week.
        entry(LocalDate(2024, 3, 17), 1.0); entry(LocalDate(2024, 3, 16), 2.0)
        val main = app.main()
        val week = main.findViewById<View>(R.id.week_statistic)
        // The caption names the week that begins today, not the one that just ended.
        assertEquals("Mar 17 - Mar 23", week.findViewById<TextView>(R.id.time).text.toString())
        val total = week.findViewById<TextView>(R.id.tv_total_time)
        // Only today's hour counts; the previous day's 2 hours fall in the earlier week.
        assertEquals("1", total.text.toString().substringBefore(' '))
        // Tapping the week total opens the timesheet on the same week, whose header uses full
        // month names.
        assertTrue(total.performClick())
        waitFor("the timesheet's week") { main.findViewById<TextView>(R.id.week_dates_header)?.text?.toString() == "March 17 - March 23" }
    }

    @Test
    fun timesheet_shows_and_moves_between_periods_and_releases_and_syncs_a_period() {
        // Two entries today totalling 1.50, one on Monday, one earlier in the month in the
        // previous week, and one in the previous month.
        entry(today, 1.0); entry(today, 0.5); entry(LocalDate(2024, 3, 11), 2.0); entry(LocalDate(2024, 3, 8), 4.0)
        val february = entry(LocalDate(2024, 2, 29), 3.0)
        val main = app.main().apply { onNavigationMenuItemSelected(NavigationMenuItem.TIMESHEET) }
        // The day tab opens on today, which has two entries.
        main.findViewById<View>(R.id.tab_day).performClick()
        waitFor("today's entries") { main.dayList()?.count == 2 }
        assertEquals("13 Mar 2024", main.text(R.id.header_date_tv))
        // Two steps back from Wednesday reach Monday, which has one entry.
        repeat(2) { main.findViewById<View>(R.id.btn_left_date).performClick() }
        waitFor("Monday's entry") { main.dayList()?.count == 1 && main.text(R.id.header_date_tv) == "11 Mar 2024" }

        main.findViewById<View>(R.id.tab_week).performClick()
        // The week tab shows the week that holds the day just viewed, Sunday to Saturday.
        waitFor("the week") { main.text(R.id.week_dates_header) == "March 10 - March 16" }
        val week = main.findViewById<ViewGroup>(R.id.week_layout)
        // Daily totals from Sunday: only Monday's 2 and today's 1.50; the earlier entry of the
        // month lies in the previous week.
        assertEquals(listOf("0", "2", "0", "1.50", "0", "0", "0"),
            (0 until 7).map { week.getChildAt(it).findViewById<TextView>(R.id.tv_total_time).text.toString().substringBefore(' ') })

        main.findViewById<View>(R.id.tab_month).performClick()
        // Collects every calendar cell beneath the calendar layout, keeping only cells that are
        // shown.
        fun cells(v: View = main.findViewById(R.id.calendar_layout)): List<CalendarCellView> = if (v is CalendarCellView) listOf(v)
            else if (v is ViewGroup) (0 until v.childCount).flatMap { cells(v.getChildAt(it)) }.filter { it.isShown } else emptyList()
        // A cell's chart is visible only for a day with time, so this lists those days.
        fun daysWithTotals() = cells().filter { it.findViewById<View>(R.id.chart).visibility == View.VISIBLE }.map { it.date }
        // The month shows the three days of the month that have entries.
        waitFor("the month") { main.text(R.id.header_date_tv) == "March 2024" && daysWithTotals() == listOf(8, 11, 13).map { LocalDate(2024, 3, it) } }
        // One step back shows the previous month, where only its last day has time.
        main.findViewById<View>(R.id.btn_left_date).performClick()
        waitFor("February") { main.text(R.id.header_date_tv) == "February 2024" && daysWithTotals() == listOf(LocalDate(2024, 2, 29)) }

        // Release-all inside app.sync releases the shown period's entries and sends them to the
        // server.
        with(app) { sync { shadowOf(main).clickMenuItem(R.id.action_releaseall) } }
        // The previous month's entry is released on the device.
        assertTrue(entries.getEntryById(february.id).isReleased)
        // The entry earlier in the current month stays unreleased, so the release covered only the
        // month on screen.
        assertEquals(listOf(false), entries.getEntriesByDateResults(LocalDate(2024, 3, 8), DataFilter()).map(Entry::isReleased))
        // The server holds the entry's released flag as well.
        assertTrue(app.servers.time.entries().single { it.path("id").asText() == february.id }.path("released").asBoolean())

        // A day tapped in the month opens in the day tab.
        assertTrue(cells().first { it.date == LocalDate(2024, 2, 29) }.performClick())
        // The tapped day shows in the day tab with its single entry.
        waitFor("29 February's day") { main.text(R.id.header_date_tv) == "29 Feb 2024" && main.dayList()?.count == 1 }
    }

    @Test
    fun filter_narrows_the_timesheet_to_the_chosen_states() {
        // One unreleased hour and two released hours on the same day.
        entry(today, 1.0); entry(today, 2.0, released = true)
        val main = app.main().apply { onNavigationMenuItemSelected(NavigationMenuItem.TIMESHEET) }
        main.findViewById<View>(R.id.tab_day).performClick()
        waitFor("today's entries") { main.dayList()?.count == 2 }

        // The filter opens in its own activity; it is built from the intent the main screen
        // started.
        shadowOf(main).clickMenuItem(R.id.action_filter)
        val filter = Robolectric.buildActivity(SingleFragmentActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        waitFor("the filter") { filter.findViewById<CheckBox>(R.id.filter_released)?.isShown == true }
        // After this click the filter leaves out released entries, as the single remaining row
        // shows.
        filter.findViewById<CheckBox>(R.id.filter_released).performClick()
        // Finishing the filter activity returns to the list, which then shows only the chosen
        // states.
        filter.finish()
        waitFor("the unreleased entry alone") { main.dayList()?.count == 1 }
        // The remaining row is the unreleased entry: 3600 seconds, one hour.
        assertEquals(3600L, (main.dayList()!!.getItem(0) as Entry).amount)
        // Resetting clears the filter, so both entries come back.
        main.findViewById<View>(R.id.reset_filter_btn).performClick()
        waitFor("both entries again") { main.dayList()?.count == 2 }
    }

    @Test
    fun voice_memo_opens_a_new_entry_with_the_recognized_text() {
        val main = app.main().apply { onNavigationMenuItemSelected(NavigationMenuItem.TIMESHEET) }
        waitFor("the add button") { main.findViewById<View>(R.id.fabButton)?.isShown == true }
        // A long press on the add button starts speech recognition for a result instead of a blank
        // entry.
        main.findViewById<View>(R.id.fabButton).performLongClick()
        val listening = shadowOf(main).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, listening.intent.action)
        // Hands the recognized phrase back as a successful recognition result.
        shadowOf(main).receiveResult(listening.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("call the client about the lease")))

        // The result opens the entry details screen with a new entry dated today.
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(EntryDetailsFragment::class.java, opened.getSerializableExtra("fragment"))
        assertEquals(today, (opened.getSerializableExtra("entry") as Entry).workDate)
        val form = Robolectric.buildActivity(SingleFragmentActivity::class.java, opened).setup().get()
        waitFor("the memo in the entry form") {
            // The memo shows the phrase with its first letter in upper case.
            form.findViewById<TextView>(R.id.memoEditText)?.text?.toString() == "Call the client about the lease"
        }
    }
}

/*
 * Drives the timer screens of a signed-in app under Robolectric. Each test saves timer templates
 * or open entries through the app's services, then opens the main screen through app.sync so its
 * start-up sync has finished. It then acts on the screens as a user would and checks what the
 * entry service returns. The helpers chain together: timers() opens the drawer's Timers fragment,
 * row() waits until a caption is listed and finds its flat position, and act() and tap() press
 * that row. opened() turns the next started activity into a SingleFragmentActivity and records its
 * controller in screens, so stop() can tear every screen down before app.close() clears the app's
 * statics.
 */
package com.telvofen.time.ui.fragment

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.ListView
import android.widget.NumberPicker
import android.widget.TextView
import com.iangclifton.android.floatlabel.FloatLabel
import com.telvofen.time.R
import com.telvofen.time.TelvofenTimeApp
import com.telvofen.time.activity.MainActivity
import com.telvofen.time.activity.SingleFragmentActivity
import com.telvofen.time.core.model.TimeSaverEntry
import com.telvofen.time.core.model.entity.Entry
import com.telvofen.time.core.model.entity.EntryTemplate
import com.telvofen.time.core.model.entity.Interval
import com.telvofen.time.core.utils.DateUtils
import com.telvofen.time.service.ServiceManager
import com.telvofen.time.testing.SignedInApp
import com.telvofen.time.testing.SignedInApp.Companion.waitFor
import com.telvofen.time.ui.dialog.lsupport.LDialogFragment
import com.telvofen.time.ui.dialog.lsupport.NewTempValidationDialog
import com.telvofen.time.ui.dialog.lsupport.OvernightTimerLDialog
import com.telvofen.time.ui.view.NavigationMenuItem
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.joda.time.LocalDate
import org.joda.time.LocalTime
import org.joda.time.Minutes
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
import org.robolectric.fakes.RoboMenuItem

/** The timers (time saver), their templates and the overnight timers, from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TelvofenTimeApp::class)
class TimersJobsTest {
    /**
     * Signing in runs in the property initializer, so each test method starts from its own
     * SignedInApp, built when JUnit creates the test instance.
     */
    private val app = SignedInApp()
    /**
     * A getter, so the entry service is looked up again on each use instead of being held by the
     * test instance.
     */
    private val entries get() = ServiceManager.getEntryService()

    /**
     * Controllers of every activity a test builds, so that stop() can tear each one down.
     */
    private val screens = ArrayList<org.robolectric.android.controller.ActivityController<*>>()

    @After
    fun stop() {
        // runCatching swallows a failing lifecycle step on one controller, so the remaining
        // controllers and app.close() still run.
        screens.forEach { runCatching { it.pause().stop().destroy() } }
        // Runs last, after the screens are destroyed, because close() waits for pending syncs and
        // loaders and then clears the statics those screens read.
        app.close()
    }

    /** The main screen, once the sync its start schedules has finished; it is closed after the test. */
    private fun main(): MainActivity = app.sync { screen() }

    /**
     * Builds a main screen without waiting for a sync. main() wraps this in app.sync, while the
     * overnight test calls it directly for a second main screen.
     */
    private fun screen(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).also { screens.add(it) }.setup().get()

    /** Pulls a screen's list down, as a user asks for a sync. */
    private fun refresh(layout: androidx.swiperefreshlayout.widget.SwipeRefreshLayout) {
        // SwipeRefreshLayout keeps its refresh listener in a private field, which is read by
        // reflection here. Calling it runs what a pull runs, but unlike SignedInApp.pullToRefresh
        // it does not set isRefreshing.
        val listener = androidx.swiperefreshlayout.widget.SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(layout) as androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /**
     * Saves a template directly through the template service, with no user field values. The
     * caption also serves as nickname and narrative, so an entry timed with it carries the caption
     * as its narrative ("Lease" in the first test).
     */
    private fun template(caption: String, group: String? = null) = ServiceManager.getEntryTemplateService().createAndSaveTimerTemplate(
        EntryTemplate().apply { this.caption = caption; nickname = caption; narrative = caption; this.group = group; color = 0x3F51B5 },
        emptyMap(), app.prefs.timekeeperId, app.prefs.operatorId)

    /** The drawer's Timers screen on the main screen, once its timers are listed. */
    private fun timers(main: MainActivity): TimeSaverFragment {
        // Selecting the drawer item swaps in a TimeSaverFragment. The fragment is usable only once
        // its view exists, which is why the wait follows.
        main.onNavigationMenuItemSelected(NavigationMenuItem.TIMERS)
        lateinit var fragment: TimeSaverFragment
        waitFor("the timers") {
            // also captures the fragment found on this poll, so the fragment returned is the one
            // whose view was seen to be non-null.
            main.supportFragmentManager.fragments.filterIsInstance<TimeSaverFragment>().firstOrNull()?.also { fragment = it }?.view != null
        }
        return fragment
    }

    /**
     * requireView throws if the fragment has no view, so list is read only after timers() has
     * waited for one.
     */
    private val TimeSaverFragment.list get() = requireView().findViewById<ExpandableListView>(R.id.list)

    /** The timers shown, by caption, with whether each runs. */
    private fun TimeSaverFragment.shown(): Map<String, Boolean> = list.expandableListAdapter.let { a ->
        (0 until a.groupCount).flatMap { g -> (0 until a.getChildrenCount(g)).map { a.getChild(g, it) as TimeSaverEntry } }
            .associate { it.template.caption to (it.entry?.openedInterval != null) }
    }

    /** The flat row of the timer under [caption], after the list has shown it. */
    private fun TimeSaverFragment.row(caption: String, running: Boolean? = null): Int {
        // Polls until the caption is listed, in the given state when running is passed, and until
        // more than one row is laid out so that getChildAt can reach it. For example, row("Call",
        // running = true) waits until Call has an opened interval.
        waitFor("the timer $caption") { shown()[caption]?.let { running == null || it == running } == true && list.childCount > 1 }
        // Only laid-out children are scanned. Rows whose item is not a TimeSaverEntry fall through
        // the as? cast, and first throws if no visible row has the caption.
        return (0 until list.childCount).first { (list.getItemAtPosition(it) as? TimeSaverEntry)?.template?.caption == caption }
    }

    /** A long press on the timer, then the action mode's item [action]. */
    private fun TimeSaverFragment.act(caption: String, action: Int) {
        // The row is found, or waited for, before the long press that starts the fragment's action
        // mode on it.
        val row = row(caption)
        list.onItemLongClickListener.onItemLongClick(list, list.getChildAt(row), row, list.getItemIdAtPosition(row))
        // The action item is handed to the fragment's callback with a null mode, as if it had been
        // picked from the action bar.
        onActionItemClicked(null, RoboMenuItem(action))
        // A condition that holds at once still idles the main looper for one 20 ms step, which
        // lets the action's posted work and the list reload run before the caller checks anything.
        waitFor("the timers reloaded") { true }
    }

    private fun tap(fragment: TimeSaverFragment, caption: String) {
        val row = fragment.row(caption)
        // A plain click on the row toggles the timer; the first test uses it to stop the running
        // Lease timer.
        fragment.list.performItemClick(fragment.list.getChildAt(row), row, fragment.list.getItemIdAtPosition(row))
    }

    private fun opened(from: android.app.Activity, fragment: Class<*>): SingleFragmentActivity {
        lateinit var intent: Intent
        // nextStartedActivity pops the intent, so each call consumes exactly one start from the
        // source activity.
        waitFor("${fragment.simpleName}") { shadowOf(from).nextStartedActivity?.also { intent = it } != null }
        // The started screen names its fragment class in the serializable extra "fragment".
        assertEquals(fragment, intent.getSerializableExtra("fragment"))
        // The intent is replayed into a SingleFragmentActivity, tracked for teardown, and idled
        // once so its fragment is shown.
        return Robolectric.buildActivity(SingleFragmentActivity::class.java, intent).also { screens.add(it) }.setup().get().also { waitFor("the screen") { true } }
    }

    /** Turns the hour and minute wheels of a time picker as a user does. */
    private fun spin(picker: View, time: LocalTime) {
        // The picker's first two children are taken as the hour and minute wheels, in that order.
        val wheels = picker as ViewGroup
        for ((index, value) in listOf(0 to time.hourOfDay, 1 to time.minuteOfHour)) {
            val wheel = wheels.getChildAt(index) as NumberPicker
            val old = wheel.value
            // Setting value does not notify listeners, so the shadow's stored listener is then
            // called with the old and new values, as a scroll would. For example, 09:05 sets wheel
            // 0 to 9 and then wheel 1 to 5.
            wheel.value = value
            shadowOf(wheel).onValueChangeListener.onValueChange(wheel, old, value)
        }
    }

    /**
     * Today's unreleased entries that still have an open interval, that is, the timers running
     * today.
     */
    private fun running() = entries.getUnreleasedEntriesForDate(LocalDate.now()).filter { it.openedInterval != null }

    @Test
    fun a_timer_started_at_a_chosen_time_and_stopped_puts_its_time_into_an_entry() {
        template("Lease")
        val main = main()
        val timers = timers(main)
        timers.act("Lease", 6) // "Start at..."
        val now = DateTime.now()
        // Forty minutes back, unless that crosses midnight, in which case the start of today is
        // used. At 14:10 this gives 13:30; at 00:25 it gives 00:00.
        val start = now.minusMinutes(40).let { if (it.toLocalDate() != now.toLocalDate()) now.withTimeAtStartOfDay() else it }
            .withSecondOfMinute(0).withMillisOfSecond(0)
        val picker = opened(main, StartStopTimerInPastFragment::class.java)
        spin(findPicker(picker.window.decorView)!!, start.toLocalTime())
        shadowOf(picker).clickMenuItem(com.telvofen.time.ui.R.id.action_save)
        assertTrue(picker.isFinishing)
        // withZone puts the stored start in start's zone, so DateTime.equals compares the same
        // instant in the same zone.
        assertEquals(start, running().single().openedInterval.startTime.withZone(start.zone))

        tap(timers, "Lease")
        waitFor("the timer stopped") { running().isEmpty() }
        val stopped = entries.getUnreleasedEntriesForDate(LocalDate.now()).single()
        assertEquals("Lease", stopped.narrative)
        // Whole minutes from the chosen start to now.
        val minutes = Minutes.minutesBetween(start, DateTime.now()).minutes.toLong()
        // amount is in seconds. The one-minute margin on either side absorbs the test's own run
        // time and the rounding of the start to a whole minute.
        assertTrue("${stopped.amount} s for $minutes minutes", stopped.amount / 60 in minutes - 1..minutes + 1)
        // the entry reaches the server on the next sync
        app.sync { refresh(timers.requireView().findViewById(R.id.ptr_layout)) }
        // After the sync that the refresh triggers, the single entry reports isSynchronized.
        assertTrue(entries.getUnreleasedEntriesForDate(LocalDate.now()).single().isSynchronized)
    }

    /**
     * Depth-first search for the first NumberPicker, returning its parent; spin() treats that
     * parent as the time picker holding both wheels.
     */
    private fun findPicker(v: View): View? = if (v is NumberPicker) v.parent as View
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findPicker(g.getChildAt(it)) } }

    @Test
    fun start_and_stop_minutes_ago_and_at_the_last_stop() {
        template("Call")
        template("Memo")
        val timers = timers(main())
        timers.act("Call", 5) // start 10 minutes ago
        val started = running().single().openedInterval.startTime
        // The start must lie within 0.1 minute, that is 6 s, of ten minutes before now.
        assertEquals(10.0, (DateTime.now().millis - started.millis) / 60000.0, 0.1)
        // Waits until the list shows Call running, so the next act() finds its row in that state.
        timers.row("Call", running = true)
        // The stop schedules a synchronization; app.sync waits for it before the stop time is
        // read.
        app.sync { timers.act("Call", 3) } // stop 1 minute ago, and the stop is synced
        assertTrue(running().isEmpty())
        // The last stop before now is Call's, about one minute back.
        val stop = entries.getLastEntryStopTimeBefore(DateTime.now())
        assertEquals(1.0, (DateTime.now().millis - stop.millis) / 60000.0, 0.1)
        timers.act("Memo", 2) // start at the last stop
        // Memo's start must equal that stop exactly; withZone aligns the zones for equals.
        assertEquals(stop, running().single().openedInterval.startTime.withZone(stop.zone))
        assertEquals("Memo", running().single().narrative)
    }

    @Test
    fun a_timer_template_is_created_in_a_new_group_edited_and_deleted() {
        val main = main()
        val timers = timers(main)
        // The floating button opens the template form as its own SingleFragmentActivity.
        timers.requireView().findViewById<View>(com.telvofen.time.ui.R.id.fabButton).performClick()
        val screen = opened(main, CreateOrEditTimerTemplateFragment::class.java)
        screen.findViewById<FloatLabel>(R.id.caption).editText.setText("Hearing")
        screen.findViewById<View>(R.id.group).performClick()
        // Tapping the group field pushes a TemplateGroupsFragment inside the form's activity,
        // tagged with its class's simple name.
        waitFor("the groups") { screen.supportFragmentManager.findFragmentByTag(TemplateGroupsFragment::class.java.simpleName)?.view != null }
        val groups = screen.supportFragmentManager.findFragmentByTag(TemplateGroupsFragment::class.java.simpleName)!!
        // action_add goes straight to onOptionsItemSelected and opens the group name dialog as a
        // child fragment.
        groups.onOptionsItemSelected(RoboMenuItem(R.id.action_add))
        waitFor("the group name dialog") { groups.childFragmentManager.findFragmentByTag(NewTempValidationDialog.TAG)?.view != null }
        val name = groups.childFragmentManager.findFragmentByTag(NewTempValidationDialog.TAG) as NewTempValidationDialog
        name.requireView().findViewById<FloatLabel>(R.id.floatLabel1).editText.setText("Litigation")
        // Button 1 confirms the dialog. The wait that follows expects the list to hold exactly the
        // new group.
        name.getButton(1).performClick()
        val list = groups.requireView().findViewById<ListView>(R.id.groupsLv)
        waitFor("the new group") { list.adapter.count == 1 }
        // If the row is not laid out yet, it is built from the adapter so the click has a view to
        // pass.
        list.performItemClick(list.getChildAt(0) ?: list.adapter.getView(0, null, list), 0, 0)
        // Picking a group pops the groups fragment; an empty back stack means the form is showing
        // again.
        waitFor("the template screen") { screen.supportFragmentManager.backStackEntryCount == 0 }
        // Menu item 0 saves the form, which finishes its activity.
        shadowOf(screen).clickMenuItem(0)
        assertTrue(screen.isFinishing)
        timers.row("Hearing")
        // The group header's toString gives its name, so group 0 must be the new group.
        assertEquals("Litigation", timers.list.expandableListAdapter.getGroup(0).toString())

        timers.act("Hearing", 0) // edit
        val edit = opened(main, CreateOrEditTimerTemplateFragment::class.java)
        edit.findViewById<FloatLabel>(R.id.caption).editText.setText("Hearing prep")
        shadowOf(edit).clickMenuItem(0)
        // onResume is called directly so the fragment reloads its list after the edit screen has
        // saved.
        timers.onResume()
        timers.row("Hearing prep")
        // The key set shows that the edit renamed the template rather than adding a second one.
        assertEquals(setOf("Hearing prep"), timers.shown().keys)

        timers.act("Hearing prep", 1) // delete
        (main.supportFragmentManager.findFragmentByTag(LDialogFragment.TAG.DELETE_TIMERS_DIALOG.name) as LDialogFragment).getButton(1).performClick()
        waitFor("the template deleted") { timers.shown().isEmpty() }
        // Once its only template is gone, the template service reports no groups at all.
        assertEquals(emptyList<String>(), ServiceManager.getEntryTemplateService().templateGroups)
    }

    /** A timer started yesterday at 22:00 and still running. */
    private fun overnightTimer(): Entry {
        // The entry is dated yesterday and saved with no stop time, so the main screen's start
        // finds a timer left open on a past day and raises the overnight dialog.
        val yesterday = LocalDate.now().minusDays(1)
        val entry = entries.getNewEntry(yesterday, app.prefs.timekeeperId, app.prefs.operatorId, false).apply { narrative = "Filing" }
        // A single interval with only a start time, 22:00 yesterday in the default zone.
        entry.intervals = listOf(Interval(yesterday.toDateTime(LocalTime(22, 0))))
        assertTrue(entries.saveEntry(entry, false))
        return entry
    }

    private fun overnightDialog(main: MainActivity): OvernightTimerLDialog {
        // The dialog is looked up by its TAG on the main screen and counts as shown once its view
        // exists.
        waitFor("the overnight dialog") { main.supportFragmentManager.findFragmentByTag(OvernightTimerLDialog.TAG)?.view != null }
        return main.supportFragmentManager.findFragmentByTag(OvernightTimerLDialog.TAG) as OvernightTimerLDialog
    }

    /**
     * Open intervals on past days plus today's running timers; when this is empty, no timer is
     * left running anywhere.
     */
    private fun openTimers() = entries.getEntriesWithOpenedIntervalForPastDays() + running()

    @Test
    fun a_timer_left_running_overnight_is_stopped_in_the_past_or_now() {
        val timer = overnightTimer()
        var main = main()
        overnightDialog(main).getButton(0).performClick() // stop in the past
        val screen = opened(main, StopTimerInPastFragment::class.java)
        screen.findViewById<com.telvofen.time.ui.view.DatePickerView>(R.id.stop_date_picker).setDate(LocalDate.now().minusDays(1))
        // Together with the date picker set to yesterday, this stops the timer at 23:30 yesterday.
        spin(findPicker(screen.findViewById(R.id.stop_time_picker))!!, LocalTime(23, 30))
        shadowOf(screen).clickMenuItem(com.telvofen.time.ui.R.id.action_save)
        assertTrue(openTimers().isEmpty())
        // 22:00 to 23:30 is 90 minutes, which is 5400 s.
        assertEquals(90 * 60L, entries.getEntryById(timer.id).amount)

        // Deleting the first timer clears the way for a second overnight timer and a fresh dialog.
        entries.deleteEntry(entries.getEntryById(timer.id))
        val second = overnightTimer()
        // screen() rather than main(): the start of a second main screen raises the dialog again.
        main = screen()
        val dialog = overnightDialog(main)
        assertEquals(2, dialog.totalButtons) // keep running is offered with Rekoop only
        // Button 1 stops the timer now. app.sync waits for the synchronization that follows, so
        // isSynchronized can be checked.
        app.sync { dialog.getButton(1).performClick() } // stop now, and the stop is synced
        assertTrue(openTimers().isEmpty())
        assertTrue(entries.getEntryById(second.id).isSynchronized)
    }

    @Test
    fun the_stop_proposed_for_a_timer_left_running_overnight_is_held_at_now_and_saved_as_shown() {
        val today = LocalDate.now()
        // 10:00 today. The start at 22:00 yesterday and the proposed stop are both derived from
        // this fixed clock.
        val now = today.toDateTime(LocalTime(10, 0))
        try {
            // The Joda clock is fixed inside try, so the finally block restores the system clock
            // even when an assertion fails.
            DateTimeUtils.setCurrentMillisFixed(now.millis)
            overnightTimer()
            val main = main()
            overnightDialog(main).getButton(0).performClick() // stop in the past
            val screen = opened(main, StopTimerInPastFragment::class.java)
            // The day after the start, 22:00, is still to come: the proposal and its label are now.
            assertTrue(screen.findViewById<TextView>(R.id.stop_time).text.endsWith(DateUtils.getTimeInLocalFormat(LocalTime(10, 0))))
            shadowOf(screen).clickMenuItem(com.telvofen.time.ui.R.id.action_save)
            // The saved stop equals the fixed now to the millisecond, so the value shown is the
            // value saved.
            assertEquals(now.millis, entries.getUnreleasedEntriesForDate(today).single().intervals.single().stopTime.millis)
        } finally {
            DateTimeUtils.setCurrentMillisSystem()
        }
    }

    @Test
    fun with_rekoop_a_timer_left_running_overnight_may_keep_running_today() {
        // With Rekoop on, the dialog offers a third button, index 2, that keeps the timer running.
        app.prefs.putUsingRekoop(true)
        val third = overnightTimer()
        overnightDialog(main()).getButton(2).performClick() // keep running
        waitFor("the timer kept running today") { running().size == 1 }
        // The overnight entry itself no longer has an open interval.
        assertNull(entries.getEntryById(third.id).openedInterval)
        // The timer carried into today opens at today's midnight in the default zone.
        assertEquals(LocalDate.now().toDateTimeAtStartOfDay(), running().single().openedInterval.startTime.withZone(org.joda.time.DateTimeZone.getDefault()))
    }
}

package com.telvofen.time.ui.fragment

import android.content.Context
import android.content.Intent
import android.widget.ExpandableListView
import android.widget.NumberPicker
import com.telvofen.time.R
import com.telvofen.time.ToolsTestSetup
import com.telvofen.time.ToolsTestSetup.find
import com.telvofen.time.activity.SingleFragmentActivity
import com.telvofen.time.core.model.entity.EntryTemplate
import com.telvofen.time.service.ServiceManager
import com.telvofen.time.service.impl.TimerService
import org.joda.time.DateTime
import org.joda.time.LocalDate
import org.joda.time.Minutes
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class TimeSaverTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        ToolsTestSetup.start(context)
        TimerService.getTimerService().stopTimer()
        val template = EntryTemplate().apply { nickname = "Lease work"; narrative = "Lease"; color = 0x3F51B5 } // a timer has a colour
        ServiceManager.getEntryTemplateService().createAndSaveTimerTemplate(template, emptyMap(), "TK1", "OP1")
    }

    @After
    fun release() = ToolsTestSetup.stop()

    private fun screen(fragment: Class<*>, intent: Intent = Intent(context, SingleFragmentActivity::class.java).putExtra("fragment", fragment)) =
        Robolectric.buildActivity(SingleFragmentActivity::class.java, intent).setup().also { ToolsTestSetup.idle() }

    @Test
    fun a_timer_started_at_a_chosen_time_and_stopped_puts_its_time_into_an_entry() {
        val timers = screen(TimeSaverFragment::class.java)
        val fragment = timers.get().supportFragmentManager.fragments.single() as TimeSaverFragment
        val list = fragment.requireView().findViewById<ExpandableListView>(R.id.list)
        ToolsTestSetup.idleUntil { list.childCount > 1 }
        // row 0 is the group, row 1 the template's timer; a long press selects it
        list.onItemLongClickListener.onItemLongClick(list, list.getChildAt(1), 1, list.getItemIdAtPosition(1))
        fragment.onActionItemClicked(null, RoboMenuItem(6)) // "Start at..."
        val opened = shadowOf(timers.get()).nextStartedActivity
        assertEquals(StartStopTimerInPastFragment::class.java, opened.getSerializableExtra("fragment"))
        timers.pause().stop()

        val now = DateTime.now()
        val start = now.minusMinutes(40).let { if (it.toLocalDate() != now.toLocalDate()) now.withTimeAtStartOfDay() else it }
            .withSecondOfMinute(0).withMillisOfSecond(0)
        val picker = screen(StartStopTimerInPastFragment::class.java, opened)
        val wheels = picker.get().window.decorView.find(NumberPicker::class.java)!!.parent as android.view.ViewGroup
        for ((index, value) in listOf(0 to start.hourOfDay, 1 to start.minuteOfHour)) {
            val wheel = wheels.getChildAt(index) as NumberPicker
            val old = wheel.value
            wheel.value = value
            shadowOf(wheel).onValueChangeListener.onValueChange(wheel, old, value)
        }
        shadowOf(picker.get()).clickMenuItem(com.telvofen.time.ui.R.id.action_save)
        assertTrue(picker.get().isFinishing)

        val running = ServiceManager.getEntryService().getUnreleasedEntriesForDate(LocalDate.now()).single()
        assertEquals(start, running.openedInterval.startTime.withZone(start.zone))
        assertEquals("Lease", running.narrative)

        // back on the timers, a tap on the running timer stops it
        timers.restart().resume()
        ToolsTestSetup.idleUntil { list.expandableListAdapter.getChild(0, 0).let { (it as com.telvofen.time.core.model.TimeSaverEntry).entry != null } }
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1))
        val stopped = ServiceManager.getEntryService().getUnreleasedEntriesForDate(LocalDate.now()).single()
        assertNull(stopped.openedInterval)
        val minutes = Minutes.minutesBetween(start, DateTime.now()).minutes.toLong()
        assertTrue("${stopped.amount} s for $minutes minutes", stopped.amount / 60 in minutes - 1..minutes + 1)
    }
}

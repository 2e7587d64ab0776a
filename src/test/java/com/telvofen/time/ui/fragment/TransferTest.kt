/*
 * Checks a transfer of entries between matters from end to end. Three entries are saved on the
 * device, and the main screen is started under app.sync. The timesheet's transfer action then
 * opens TransferFragment in a SingleFragmentActivity, and pick() fills both matter fields. The
 * transfer is confirmed inside another app.sync, so its result can be read from both the local
 * database and the stub time server.
 */
package com.telvofen.time.ui.fragment

import android.view.View
import com.telvofen.time.R
import com.telvofen.time.TelvofenTimeApp
import com.telvofen.time.activity.MainActivity
import com.telvofen.time.activity.SingleFragmentActivity
import com.telvofen.time.core.model.entity.Client
import com.telvofen.time.core.model.entity.Matter
import com.telvofen.time.testing.SignedInApp
import com.telvofen.time.testing.SignedInApp.Companion.waitFor
import com.telvofen.time.ui.dialog.lsupport.LDialogFragment
import com.telvofen.time.ui.event.SaveEntryDataEvent
import com.telvofen.time.ui.view.NavigationMenuItem
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The entries of one client and matter moved to another, from the timesheet's menu. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TelvofenTimeApp::class)
class TransferTest {
    /**
     * The app is signed in afresh for each test instance, and app.close() in stop() clears its
     * statics again.
     */
    private val app = SignedInApp()
    /**
     * Controllers of the activities built here, destroyed in stop() before the app is closed.
     */
    private val screens = ArrayList<ActivityController<*>>()

    @After
    fun stop() {
        // runCatching lets a failing teardown step on one controller leave the others and
        // app.close() to run.
        screens.forEach { runCatching { it.pause().stop().destroy() } }
        app.close()
    }

    /** A tap on the field opens the matter search; the pick comes back as the search posts it. */
    private fun pick(screen: SingleFragmentActivity, field: Int, matter: String) {
        // The tap pushes the matter search onto the back stack. The test does not search; it posts
        // the SaveEntryDataEvent the search would post, then pops the search itself.
        screen.findViewById<View>(field).performClick()
        waitFor("the matter search") { screen.supportFragmentManager.backStackEntryCount == 1 }
        val client = Client("C1").apply { name = "Acme Corp" }
        // As in SignedInApp.newEntry, the matter's name equals its identifier, and its client is
        // C1.
        EventBus.getDefault().post(SaveEntryDataEvent(2, Matter(matter).apply { name = matter; this.client = client }))
        screen.supportFragmentManager.popBackStack()
        waitFor("the transfer screen") { screen.supportFragmentManager.backStackEntryCount == 0 }
    }

    @Test
    fun entries_of_one_matter_are_transferred_to_another_and_synced() {
        app.newEntry("Review", "M1")
        app.newEntry("Notes", "M1")
        app.newEntry("Filing", "M2")
        // Built inside app.sync, so the start-up sync, which sends the three entries, has finished
        // before the transfer runs.
        val main = app.sync { Robolectric.buildActivity(MainActivity::class.java).also { screens.add(it) }.setup().get() }
        main.onNavigationMenuItemSelected(NavigationMenuItem.TIMESHEET)
        waitFor("the timesheet") { main.findViewById<View>(R.id.tab_day)?.isShown == true }
        shadowOf(main).clickMenuItem(R.id.action_transfer)
        // The intent of the transfer screen that the menu item started.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(TransferFragment::class.java, intent.getSerializableExtra("fragment"))
        val screen = Robolectric.buildActivity(SingleFragmentActivity::class.java, intent).also { screens.add(it) }.setup().get()

        pick(screen, R.id.oldMatter, "M1")
        pick(screen, R.id.newMatter, "M2")
        // The transfer starts a synchronization. The inner wait for TRANSFER_INFO_DIALOG lets the
        // transfer finish before app.sync waits for that synchronization.
        app.sync {
            shadowOf(screen).clickMenuItem(R.id.action_transfer)
            waitFor("the transfer") { screen.supportFragmentManager.findFragmentByTag(LDialogFragment.TAG.TRANSFER_INFO_DIALOG.name) != null }
        }

        // All three local entries point at M2: Filing already did, and the two M1 entries were
        // moved.
        val matters = app.db.entryDAO.queryForAll().associate { it.narrative to it.matter.identifier }
        assertEquals(mapOf("Review" to "M2", "Notes" to "M2", "Filing" to "M2"), matters)
        // The server's entries are JSON nodes keyed by narrative; the matter check is a substring
        // test on each node's text.
        val onServer = app.servers.time.entries().associate { it.path("narrative").asText() to it.toString() }
        assertTrue(onServer.toString(), onServer.getValue("Review").contains("M2") && onServer.getValue("Notes").contains("M2"))
    }
}

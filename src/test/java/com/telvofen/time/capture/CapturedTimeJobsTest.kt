/*
 * Takes captured items from the server into the entry screen's capture tree and acts on them. Each
 * item is seeded as a proposed entry plus one captured time; captureTree opens the entry screen
 * from the dashboard's add button and then the tree from its captured hours. A long press on a row
 * starts the tree's action mode, whose items add the capture to a new entry or delete it; the
 * deletion dialog either deletes the item on the device or goes on to an exclusion dialog. The
 * test checks the saved entry, the deleted flag in the local store and the exclusion recorded on
 * the server.
 */
package com.telvofen.time.capture

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.Toolbar
import com.telvofen.time.R
import com.telvofen.time.TelvofenTimeApp
import com.telvofen.time.activity.SingleFragmentActivity
import com.telvofen.time.core.model.DataFilter
import com.telvofen.time.service.ServiceManager
import com.telvofen.time.testing.SignedInApp
import com.telvofen.time.testing.SignedInApp.Companion.click
import com.telvofen.time.testing.SignedInApp.Companion.shown
import com.telvofen.time.testing.SignedInApp.Companion.waitFor
import com.telvofen.time.ui.dialog.lsupport.LDialogFragment
import com.telvofen.time.ui.fragment.CapturedEntriesFragment
import org.joda.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Captured time from the server in the entry screen's capture tree (issue 9, job 4). */
@RunWith(RobolectricTestRunner::class)
@Config(application = TelvofenTimeApp::class)
class CapturedTimeJobsTest {
    private val app = SignedInApp()
    /**
     * A getter, so every use reads the server through the current app.
     */
    private val server get() = app.servers.time

    @After
    fun stop() = app.close()

    /**
     * A proposed entry captured on the server today, with one captured time of [minutes] from 9:00. The
     * app keeps a captured time's entryuid without its braces and joins it to the proposed entry's uid.
     */
    private fun capture(uid: String, narrative: String, minutes: Int) {
        // The proposed entry is keyed by uid; its sourceid, "src-" plus the uid, is what an
        // exclusion later sends.
        server.capture("TK1", """{"uid":"$uid","client":"C1","matter":"M1","narrative":"$narrative","sourceid":"src-$uid",
            "eventtypeid":2,"eventtype":"Email","contactid":42}""")
        val day = LocalDate.now()
        // A captured time from 9:00 lasting minutes, zero-padded: 5 gives a stop of 09:05:00, so
        // minutes must stay below 60.
        server.captureTime("TK1", """{"id":"T-$uid","entryuid":"{$uid}","start":"${day}T09:00:00","stop":"${day}T09:${"%02d".format(minutes)}:00"}""")
    }

    /**
     * A lazy depth-first walk of the view and all its descendants, each parent before its
     * children.
     */
    private fun View.all(): Sequence<View> = sequenceOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { g.getChildAt(it).all() } } ?: emptySequence())

    /** The entry screen that the dashboard's "add" opens, with the capture tree its captured hours open. */
    private fun captureTree(): Pair<SingleFragmentActivity, CapturedEntriesFragment> {
        val main = app.main()
        main.click(R.id.add_time)
        // The entry screen is built from the intent the add button started.
        val screen = Robolectric.buildActivity(SingleFragmentActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        waitFor("the captured hours") { screen.shown(R.id.entry_hours_captured) }
        screen.click(R.id.entry_hours_captured)
        // Waits for the tree to be resumed, so its rows and its long-press handling are in place.
        waitFor("the capture tree") { screen.supportFragmentManager.findFragmentByTag(CapturedEntriesFragment.TAG)?.isResumed == true }
        // The fragment is returned with its screen, since act needs it to reach the action mode.
        return screen to screen.supportFragmentManager.findFragmentByTag(CapturedEntriesFragment.TAG) as CapturedEntriesFragment
    }

    /** The tree's row that shows [narrative]. */
    private fun SingleFragmentActivity.row(narrative: String): View? = findViewById<View>(R.id.captured_container).all()
        .firstOrNull { row -> row.isLongClickable && row.all().any { (it as? TextView)?.text?.toString() == narrative } }

    /** Long-presses the row of [narrative] and picks [action] in the action mode it starts. */
    private fun SingleFragmentActivity.act(tree: CapturedEntriesFragment, narrative: String, action: Int) {
        waitFor("$narrative in the tree") { row(narrative) != null }
        assertTrue(row(narrative)!!.performLongClick())
        // The mode the long press started is held in the fragment's private captureActionMode
        // field, read by reflection to pass to onActionItemClicked.
        val mode = CapturedEntriesFragment::class.java.getDeclaredField("captureActionMode").apply { isAccessible = true }.get(tree) as ActionMode
        // onActionItemClicked returns true when the fragment handled the chosen item.
        assertTrue(tree.onActionItemClicked(mode, mode.menu.findItem(action)))
    }

    private fun SingleFragmentActivity.dialog(tag: String): LDialogFragment {
        // Waits until the dialog is resumed, so its buttons exist before they are clicked.
        waitFor("the dialog $tag") { supportFragmentManager.findFragmentByTag(tag)?.isResumed == true }
        return supportFragmentManager.findFragmentByTag(tag) as LDialogFragment
    }

    @Test
    fun captured_items_are_added_to_a_new_entry_deleted_and_excluded_and_the_exclusion_reaches_the_server() {
        // The firm shows captured time on the entry screen.
        server.changeValidation("settings", "enabletimecaptureinentries", "Y", null)
        // Three items of 30, 15 and 5 minutes.
        capture("P1", "E-mail to Bob", 30)
        capture("P2", "Call with Ann", 15)
        capture("P3", "Newsletter", 5)
        // var, so the tree reopened after the save can replace the first one.
        var (screen, tree) = captureTree()
        // Adding the first item opens the entry form filled from the capture.
        screen.act(tree, "E-mail to Bob", com.telvofen.time.ui.R.id.add)
        waitFor("the entry form") { screen.shown(R.id.entryForm) }
        // The toolbar action with id 0 saves the form; the query below finds the result.
        assertTrue(screen.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(0, 0))
        val saved = ServiceManager.getEntryService().getEntriesByDateResults(LocalDate.now(), DataFilter()).single()
        // The saved entry takes the capture's client and its 30 minutes as 1800 seconds.
        assertEquals(listOf("C1", 30 * 60L), listOf(saved.client.identifier, saved.amount))

        // Reopens the tree; the item now in an entry must have left it.
        captureTree().let { screen = it.first; tree = it.second }
        waitFor("the rest of the tree") { screen.row("E-mail to Bob") == null && screen.row("Newsletter") != null }
        screen.act(tree, "Call with Ann", com.telvofen.time.ui.R.id.delete_capture)
        // Button 2 of the deletion dialog deletes the item on the device only, leaving its
        // proposed entry flagged as deleted.
        assertTrue(screen.dialog(LDialogFragment.TAG.DELETE_CAPTURE_ITEM_DIALOG.name).getButton(2).performClick())
        waitFor("the deletion") { screen.row("Call with Ann") == null }
        assertTrue(app.db.proposedEntryDAO.queryForId("P2").isDeleted)

        screen.act(tree, "Newsletter", com.telvofen.time.ui.R.id.delete_capture)
        // Button 0 of the deletion dialog leads on to the exclusion dialog.
        assertTrue(screen.dialog(LDialogFragment.TAG.DELETE_CAPTURE_ITEM_DIALOG.name).getButton(0).performClick())
        // Confirming with button 1 inside app.sync lets the exclusion reach the server.
        app.sync { assertTrue(screen.dialog(LDialogFragment.TAG.EXCLUDE_DIALOG.name).getButton(1).performClick()) }
        waitFor("the exclusion") { screen.row("Newsletter") == null }
        // The server's one exclusion carries the item's sourceid.
        assertEquals("src-P3", server.exclusions().single().path("exclusionstring").asText())
    }
}

/*
 * End-to-end Robolectric tests of exporting pending rows to a password-protected file and
 * importing it again, driven through MainActivity screens and LDialogFragment dialogs looked up by
 * tag name. Rows are stored through SignedInApp's DAOs and exported from the settings screen. Each
 * run either ends in the NOTHING_TO_EXPORT dialog or in a chooser that shares the file. The tests
 * then delete the rows locally and open the file with an ACTION_VIEW intent in a new MainActivity,
 * which asks for the password and leads either to confirmation and import or to an error dialog.
 * Every activity built is recorded so that @After can tear it down before the app closes.
 */
package com.telvofen.time.service.export

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ListView
import androidx.fragment.app.FragmentActivity
import com.iangclifton.android.floatlabel.FloatLabel
import com.telvofen.time.R
import com.telvofen.time.TelvofenTimeApp
import com.telvofen.time.activity.MainActivity
import com.telvofen.time.core.model.entity.Exclusion
import com.telvofen.time.core.model.entity.Narrative
import com.telvofen.time.service.ServiceManager
import com.telvofen.time.testing.SignedInApp
import com.telvofen.time.testing.SignedInApp.Companion.waitFor
import com.telvofen.time.ui.dialog.lsupport.LDialogFragment
import com.telvofen.time.ui.view.NavigationMenuItem
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** Export of the data waiting for sync to a password-protected package, and its import, from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TelvofenTimeApp::class)
class DataPackageTest {
    /**
     * Each test instance signs in its own app; db, prefs, servers and context all come from it.
     */
    private val app = SignedInApp()
    private val db get() = app.db
    /**
     * Every activity controller the test builds is kept here so that stop() can pause, stop and
     * destroy it.
     */
    private val screens = ArrayList<ActivityController<*>>()

    init {
        // FileProvider keeps the roots it read in a static cache, which would point at an earlier test's files
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun stop() {
        // Each teardown runs inside runCatching, so one screen failing to tear down can't keep the
        // others or app.close() from running.
        screens.forEach { runCatching { it.pause().stop().destroy() } }
        app.close()
    }

    private fun main(): MainActivity = app.sync { Robolectric.buildActivity(MainActivity::class.java).also { screens.add(it) }.setup().get() }

    /** An entry, an exclusion and a narrative code saved on the device after the start's sync. */
    private fun storePendingData() {
        app.newEntry("Drafting the lease")
        // All three rows are marked unsynchronized, so the export finds data waiting for sync. The
        // narrative is listed under the signed-in timekeeper.
        db.exclusionDAO.createOrUpdate(Exclusion().apply {
            uuid = "b1"; eventTypeId = 3; exclusionString = "newsletter"; setIsSynchronized(false)
        })
        db.narrativeDAO.createOrUpdate(Narrative("MEMO").apply { note = "Memo to file"; list = app.prefs.timekeeperId; isSynchronized = false })
    }

    /** Types the password into the dialog under the tag and presses its first button. */
    private fun submitPassword(activity: FragmentActivity, tag: LDialogFragment.TAG, password: String) {
        // The fragment can be found before its view exists, and requireView() would then throw, so
        // the wait is on the view.
        waitFor("the ${tag.name} dialog") { activity.supportFragmentManager.findFragmentByTag(tag.name)?.view != null }
        val dialog = activity.supportFragmentManager.findFragmentByTag(tag.name) as LDialogFragment
        dialog.requireView().findViewById<FloatLabel>(R.id.floatLabel1).editText.setText(password)
        dialog.getButton(1).performClick()
    }

    private fun FragmentActivity.shows(tag: LDialogFragment.TAG) = supportFragmentManager.findFragmentByTag(tag.name) != null

    private fun FragmentActivity.awaits(tag: LDialogFragment.TAG) = waitFor(tag.name) { shows(tag) }

    /** Settings, "Export pending entries", the password: the package the export offers to a mail app, as the file it is shared from. */
    private fun export(main: MainActivity, password: String): Uri? {
        main.onNavigationMenuItemSelected(NavigationMenuItem.SETTINGS)
        // The settings screen is shown after the navigation call, so the preference is waited for
        // before it is clicked.
        waitFor("the settings") { main.findViewById<View>(R.id.prefExportPendingEntries)?.isShown == true }
        main.findViewById<View>(R.id.prefExportPendingEntries).performClick()
        submitPassword(main, LDialogFragment.TAG.EXPORT_CONFIRMATION, password)
        var chooser: Intent? = null
        // The export ends in one of two ways: the NOTHING_TO_EXPORT dialog, or a started activity,
        // which is kept as the chooser.
        waitFor("the export") { main.shows(LDialogFragment.TAG.NOTHING_TO_EXPORT) || shadowOf(main).nextStartedActivity?.also { chooser = it } != null }
        // Null tells the caller that nothing was waiting for export, as the second test expects.
        if (chooser == null) return null
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        val shared = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The mail app gets a content URI under the provider's external_cache path, not a file
        // path.
        assertEquals("content://com.telvofen.time/external_cache/" + ExportService.FILE_NAME, shared.toString())
        // The caller gets a file URI to the same file in externalCacheDir, which open() hands
        // straight to the viewing intent.
        return Uri.fromFile(File(app.context.externalCacheDir, ExportService.FILE_NAME))
    }

    /** The package opened with the app, as from a mail's attachment. */
    private fun open(uri: Uri): MainActivity = Robolectric.buildActivity(MainActivity::class.java,
        Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/zip")).also { screens.add(it) }.setup().get()

    /**
     * Deleting the three tables leaves no pending data on the device; while any remains, import is
     * refused.
     */
    private fun clearLocalData() {
        db.entryDAO.deleteBuilder().delete()
        db.exclusionDAO.deleteBuilder().delete()
        db.narrativeDAO.deleteBuilder().delete()
    }

    @Test
    fun pending_data_is_exported_to_a_password_protected_package_and_imported_back_on_a_fresh_device() {
        val start = main()
        storePendingData()
        val uri = export(start, "s3cret")!!
        // Without this clearing, opening the file would show PENDING_ENTRIES_BLOCK_IMPORT instead
        // of asking for the password.
        clearLocalData()

        val main = open(uri)
        submitPassword(main, LDialogFragment.TAG.IMPORT_PASSCODE, "s3cret")
        main.awaits(LDialogFragment.TAG.IMPORT_CONFIRMATION)
        // The confirmation's button 1 starts the import; IMPORT_FINISHED is checked right after
        // the app.sync call.
        app.sync { (main.supportFragmentManager.findFragmentByTag(LDialogFragment.TAG.IMPORT_CONFIRMATION.name) as LDialogFragment).getButton(1).performClick() }

        assertTrue(main.shows(LDialogFragment.TAG.IMPORT_FINISHED))
        val entry = db.entryDAO.queryForAll().single()
        assertEquals("Drafting the lease", entry.narrative)
        // The imported entry belongs to the signed-in timekeeper, taken from the preferences.
        assertEquals(app.prefs.timekeeperId, entry.timekeeper.primaryKey)
        // After the import, the entry has also reached the time server's stub.
        assertTrue(app.servers.time.entries().any { it.toString().contains("Drafting the lease") })
        assertEquals("newsletter", db.exclusionDAO.queryForAll().single().exclusionString)
        assertTrue(db.narrativeDAO.queryForAll().any { it.note == "Memo to file" })
    }

    @Test
    fun import_is_refused_while_data_waits_for_sync_with_a_wrong_password_and_for_another_timekeeper() {
        val main = main()
        assertEquals(null, export(main, "s3cret")) // nothing waits for sync
        (main.supportFragmentManager.findFragmentByTag(LDialogFragment.TAG.NOTHING_TO_EXPORT.name) as LDialogFragment).dismiss()

        storePendingData()
        val uri = export(main, "s3cret")!!
        open(uri).apply {
            // With pending rows still on the device, the block dialog comes up and the password is
            // never asked for.
            awaits(LDialogFragment.TAG.PENDING_ENTRIES_BLOCK_IMPORT)
            assertFalse(shows(LDialogFragment.TAG.IMPORT_PASSCODE))
        }

        clearLocalData()
        open(uri).apply {
            submitPassword(this, LDialogFragment.TAG.IMPORT_PASSCODE, "guess")
            // A wrong password fails at extraction, before any confirmation.
            awaits(LDialogFragment.TAG.IMPORT_EXTRACTING_ERROR)
        }

        // The file was exported for the earlier timekeeper; switching to TK2 makes the correct
        // password lead to a mismatch error.
        app.prefs.putTimekeeperId("TK2")
        open(uri).apply {
            submitPassword(this, LDialogFragment.TAG.IMPORT_PASSCODE, "s3cret")
            awaits(LDialogFragment.TAG.IMPORT_TIMEKEEPER_MISMATCH_ERROR)
            assertFalse(shows(LDialogFragment.TAG.IMPORT_CONFIRMATION))
        }
        // None of the three refused attempts has written an entry.
        assertEquals(0, db.entryDAO.queryForAll().size)
    }
}

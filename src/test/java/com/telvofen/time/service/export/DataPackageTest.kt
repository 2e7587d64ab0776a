package com.telvofen.time.service.export

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.iangclifton.android.floatlabel.FloatLabel
import com.telvofen.time.R
import com.telvofen.time.ToolsTestSetup
import com.telvofen.time.core.model.entity.Exclusion
import com.telvofen.time.core.model.entity.Narrative
import com.telvofen.time.core.utils.PreferencesManager
import com.telvofen.time.service.ServiceManager
import com.telvofen.time.ui.dialog.lsupport.LDialogFragment
import com.telvofen.time.ui.utils.DataPackageDialogs
import java.io.File
import org.joda.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DataPackageTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val db get() = ToolsTestSetup.db
    private lateinit var activity: AppCompatActivity

    @Before
    fun start() {
        ToolsTestSetup.start(context)
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    }

    @After
    fun release() = ToolsTestSetup.stop()

    private fun storePendingData() {
        val entries = ServiceManager.getEntryService()
        entries.saveEntry(entries.getNewEntry(LocalDate.now(), "TK1", "OP1", false).apply {
            narrative = "Drafting the lease"; manualAdjustment = 1800
        }, false)
        db.exclusionDAO.createOrUpdate(Exclusion().apply {
            uuid = "b1"; eventTypeId = 3; exclusionString = "newsletter"; setIsSynchronized(false)
        })
        db.narrativeDAO.createOrUpdate(Narrative("CALL").apply { note = "Phone call"; list = "TK1"; isSynchronized = false })
    }

    /** Types the password into the dialog under the tag and presses its first button. */
    private fun submitPassword(tag: LDialogFragment.TAG, password: String) {
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag(tag.name) as LDialogFragment
        dialog.requireView().findViewById<FloatLabel>(R.id.floatLabel1).editText.setText(password)
        dialog.getButton(1).performClick()
        ToolsTestSetup.idle()
    }

    private fun shown(tag: LDialogFragment.TAG) = activity.supportFragmentManager.findFragmentByTag(tag.name) != null

    /** The package the export offers to a mail app, as the file it is shared from. */
    private fun exportedPackage(password: String): Uri {
        DataPackageDialogs.startExport(activity)
        submitPassword(LDialogFragment.TAG.EXPORT_CONFIRMATION, password)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://com.telvofen.time/external_cache/" + ExportService.FILE_NAME, shared.toString())
        return Uri.fromFile(File(context.externalCacheDir, ExportService.FILE_NAME))
    }

    private fun clearLocalData() {
        db.entryDAO.deleteBuilder().delete()
        db.exclusionDAO.deleteBuilder().delete()
        db.narrativeDAO.deleteBuilder().delete()
    }

    @Test
    fun pending_data_is_exported_to_a_password_protected_package_and_imported_back_after_a_fresh_login() {
        storePendingData()
        val uri = exportedPackage("s3cret")
        clearLocalData()

        DataPackageDialogs.startImport(activity, uri)
        submitPassword(LDialogFragment.TAG.IMPORT_PASSCODE, "s3cret")
        val confirmation = activity.supportFragmentManager.findFragmentByTag(LDialogFragment.TAG.IMPORT_CONFIRMATION.name) as LDialogFragment
        confirmation.getButton(1).performClick()
        ToolsTestSetup.idle()

        assertTrue(shown(LDialogFragment.TAG.IMPORT_FINISHED))
        val entry = db.entryDAO.queryForAll().single()
        assertEquals("Drafting the lease", entry.narrative)
        assertEquals("TK1", entry.timekeeper.primaryKey)
        assertFalse(entry.isSynchronized)
        assertEquals("newsletter", ServiceManager.getProposedEntryService().exclusionsForSync.single().exclusionString)
        assertEquals("Phone call", ServiceManager.getNarrativeService().narrativesForSync.single().note)
    }

    @Test
    fun import_is_refused_while_data_waits_for_sync_with_a_wrong_password_and_for_another_timekeeper() {
        DataPackageDialogs.startExport(activity)
        submitPassword(LDialogFragment.TAG.EXPORT_CONFIRMATION, "s3cret")
        assertTrue(shown(LDialogFragment.TAG.NOTHING_TO_EXPORT))

        storePendingData()
        val uri = exportedPackage("s3cret")
        DataPackageDialogs.startImport(activity, uri)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shown(LDialogFragment.TAG.PENDING_ENTRIES_BLOCK_IMPORT))
        assertFalse(shown(LDialogFragment.TAG.IMPORT_PASSCODE))

        clearLocalData()
        DataPackageDialogs.startImport(activity, uri)
        submitPassword(LDialogFragment.TAG.IMPORT_PASSCODE, "guess")
        assertTrue(shown(LDialogFragment.TAG.IMPORT_EXTRACTING_ERROR))

        PreferencesManager(context).putTimekeeperId("TK2")
        DataPackageDialogs.startImport(activity, uri)
        submitPassword(LDialogFragment.TAG.IMPORT_PASSCODE, "s3cret")
        assertTrue(shown(LDialogFragment.TAG.IMPORT_TIMEKEEPER_MISMATCH_ERROR))
        assertFalse(shown(LDialogFragment.TAG.IMPORT_CONFIRMATION))
        assertEquals(0, db.entryDAO.queryForAll().size)
    }
}

package com.telvofen.time.service.export

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.iangclifton.android.floatlabel.FloatLabel
import com.telvofen.time.R
import com.telvofen.time.core.TelvofenTimeCoreApp
import com.telvofen.time.core.model.entity.Exclusion
import com.telvofen.time.core.model.entity.Narrative
import com.telvofen.time.core.model.entity.Operator
import com.telvofen.time.core.model.entity.Timekeeper
import com.telvofen.time.core.settings.SettingsService
import com.telvofen.time.core.utils.AppUI
import com.telvofen.time.core.utils.PreferencesManager
import com.telvofen.time.dao.DatabaseHelper
import com.telvofen.time.db.SqlDbTool
import com.telvofen.time.service.ServiceManager
import com.telvofen.time.service.ServiceProvider
import com.telvofen.time.service.provider.DatabaseSettingsProvider
import com.telvofen.time.ui.dialog.lsupport.LDialogFragment
import com.telvofen.time.ui.utils.DataPackageDialogs
import com.telvofen.time.utils.DatabaseHelperProxy
import androidx.core.content.FileProvider
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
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
    private val db get() = DatabaseHelper.getHelper()
    private lateinit var activity: AppCompatActivity

    @Before
    fun start() {
        SqlDbTool.encrypt(context)
        DatabaseHelperProxy.initHelper(context)
        val services = HashMap<Class<*>, Any>()
        ServiceManager.registerServiceProvider(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ServiceProvider::class.java)) { _, m, _ ->
            services.getOrPut(m.returnType) {
                val name = m.returnType.simpleName + "Impl"
                (runCatching { Class.forName("com.telvofen.time.service.impl.$name") }.getOrNull()
                    ?: Class.forName("com.telvofen.time.synchronization.$name")).getDeclaredConstructor()
                    .apply { isAccessible = true }.newInstance()
            }
        } as ServiceProvider)
        TelvofenTimeCoreApp.instance().setSettingsProvider(DatabaseSettingsProvider())
        SettingsService.clearCache()
        AppUI.init(context)
        PreferencesManager(context).apply { putTimekeeperId("TK1"); putOperatorId("OP1") }
        db.timekeeperDAO.createOrUpdateOrDeleteEntity(Timekeeper("TK1").apply { name = "Pat" })
        db.operatorDAO.createOrUpdateOrDeleteEntity(Operator("OP1").apply { name = "Pat" })
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // FileProvider keeps the roots it read in a static cache, which would point at an earlier
        // test's files directory
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun release() = DatabaseHelperProxy.releaseHelper()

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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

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

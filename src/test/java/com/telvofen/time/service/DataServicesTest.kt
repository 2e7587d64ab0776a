/*
 * Robolectric tests that write rows into the app's database and read them back through the
 * services that ServiceManager hands out. Rows go in either directly through a DAO or through a
 * service, and the reads always go through the service layer. Before each test the SettingsService
 * cache is cleared, so a setting cached by an earlier test can't answer for this one. After each
 * test the helper is released through DatabaseHelperProxy.
 */
package com.telvofen.time.service

import com.telvofen.time.core.model.DataFilter
import com.telvofen.time.core.model.entity.BillableCategory
import com.telvofen.time.core.model.entity.Client
import com.telvofen.time.core.model.entity.Entry
import com.telvofen.time.core.model.entity.EntryTemplate
import com.telvofen.time.core.model.entity.EventLog.LogType
import com.telvofen.time.core.model.entity.Matter
import com.telvofen.time.core.model.entity.Operator
import com.telvofen.time.core.model.entity.Setting
import com.telvofen.time.core.model.entity.SyncParameter
import com.telvofen.time.core.model.entity.Timekeeper
import com.telvofen.time.core.settings.SettingsService
import com.telvofen.time.dao.DatabaseHelper
import com.telvofen.time.utils.DatabaseHelperProxy
import org.joda.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataServicesTest {
    private val db get() = DatabaseHelper.getHelper()

    /** The app's start (TelvofenTimeApp, from the manifest) has opened the database and registered the services. */
    @Before
    fun start() = SettingsService.clearCache()

    @After
    fun release() = DatabaseHelperProxy.releaseHelper()

    @Test
    fun entries_are_saved_with_their_client_and_matter_and_read_back() {
        // The timekeeper and operator rows are stored first because the new entry refers to them
        // by key, and the read-back checks the timekeeper's name from that stored row.
        db.timekeeperDAO.createOrUpdateOrDeleteEntity(Timekeeper("TK1").apply { name = "Pat" })
        db.operatorDAO.createOrUpdateOrDeleteEntity(Operator("OP1").apply { name = "Pat" })
        val client = Client("C1").apply { name = "Acme" }
        val day = LocalDate(2024, 3, 4)
        val entry = ServiceManager.getEntryService().getNewEntry(day, "TK1", "OP1", false).apply {
            // Client and matter are not saved beforehand, so the name checks below show that
            // saveEntry stores them along with the entry.
            this.client = client; matter = Matter("M1").apply { name = "Lease"; this.client = client }
            narrative = "Drafted the lease"; manualAdjustment = 5400
        }

        // saveEntry reports success as a boolean, and the test passes an empty map as its second
        // argument.
        assertTrue(ServiceManager.getEntryService().saveEntry(entry, emptyMap(), false))

        val read = ServiceManager.getEntryService().getEntryById(entry.id)
        assertEquals("Drafted the lease", read.narrative)
        assertEquals("Acme", read.client.name)
        assertEquals("Lease", read.matter.name)
        assertEquals("Pat", read.timekeeper.name)
        // The 5400 set as manualAdjustment comes back as the entry's amount.
        assertEquals(5400L, read.amount)
        // With a default DataFilter, the day's list must hold exactly this one entry, compared by
        // id.
        assertEquals(listOf(entry.id), ServiceManager.getEntryService().getEntriesByDateResults(day, DataFilter()).map(Entry::getId))
    }

    @Test
    fun clients_matters_and_templates_are_stored_and_read_back() {
        db.timekeeperDAO.createOrUpdateOrDeleteEntity(Timekeeper("TK1").apply { name = "Pat" })
        db.operatorDAO.createOrUpdateOrDeleteEntity(Operator("OP1").apply { name = "Pat" })
        // createIfNotExists returns the stored client, and the matter is then linked to that
        // returned object.
        val client = ServiceManager.getClientService().createIfNotExists(Client("C1").apply { name = "Acme" })
        val matter = ServiceManager.getMatterService().createIfNotExists(Matter("M1").apply { name = "Lease"; this.client = client })
        // An empty search string returns every matter of the client; the !! fails the test if the
        // service returns null.
        assertEquals(listOf("Lease"), ServiceManager.getMatterService().getMattersWithClientResults(client, "")!!.map(Matter::getName))

        val template = EntryTemplate().apply { nickname = "Lease work"; this.client = client; this.matter = matter }
        assertTrue(ServiceManager.getEntryTemplateService().createAndSaveTemplate(template, emptyMap(), "TK1", "OP1"))
        // single() fails unless exactly one template exists, so the save must not have created
        // duplicates.
        val read = ServiceManager.getEntryTemplateService().getEntryTemplatesOrderByNickname("").single()
        assertEquals("Lease work", read.nickname)
        assertEquals("Acme", read.client.name)
        assertEquals("Lease", read.matter.name)
        // The template's timekeeper comes from the "TK1" key passed to createAndSaveTemplate.
        assertEquals("TK1", read.timekeeper.primaryKey)
    }

    @Test
    fun settings_are_read_through_the_settings_service_and_a_setting_without_value_is_deleted() {
        // As the validation sync stores them.
        db.settingDAO.createOrUpdateOrDeleteEntity(Setting().apply { identifier = "pollseconds"; name = "90" })
        // No setting named PRO_BONO_CATEGORY_EXIST is stored; its "Y" below comes only from this
        // billable category row.
        db.billableCategoryDAO.createOrUpdateOrDeleteEntity(BillableCategory("3").apply { name = "Pro bono" })

        // A setting's value sits in its name field, so the stored "90" is read back as the number
        // 90.
        assertEquals(90, SettingsService.getPollSeconds())
        assertEquals("Y", SettingsService.getSetting(SettingsService.PRO_BONO_CATEGORY_EXIST).name)

        // Storing the same identifier with no name removes the row instead of updating it.
        db.settingDAO.createOrUpdateOrDeleteEntity(Setting().apply { identifier = "pollseconds" })
        // Without this, getSetting could answer from the cache that the earlier read of
        // pollseconds filled.
        SettingsService.clearCache()
        assertNull(SettingsService.getSetting("pollseconds"))
    }

    @Test
    fun event_logs_are_kept_and_read_back_by_type() {
        val service = ServiceManager.getEventLogService()
        service.clearAll() // the start's own "Application started"
        service.log(LogType.INFO, "Sync started", null)
        service.log(LogType.ERROR, "Sync failed", IllegalStateException("timeout"))

        // getEventLogs takes an array of types and returns only the logs of those types.
        val errors = service.getEventLogs(arrayOf(LogType.ERROR))
        // For a log with an exception, the description is the message, ": " and the exception's
        // message.
        assertEquals(listOf("Sync failed: timeout"), errors.map { it.description })
        // The stored stack trace names the exception's class.
        assertTrue(service.getEventLogById(errors[0].id).stackTrace.contains("IllegalStateException"))
        assertEquals(2, service.getEventLogs(LogType.values()).size)

        // A full log drops its 500 oldest lines before the next one is added.
        db.eventLogDAO.executeRaw("WITH RECURSIVE n(i) AS (SELECT 0 UNION ALL SELECT i + 1 FROM n WHERE i < 997) " +
            "INSERT INTO EventLog (type, description) SELECT 'INFO', 'Line ' || i FROM n")
        service.log(LogType.WARNING, "Newest", null)
        val kept = service.getEventLogs(LogType.values())
        assertEquals(501, kept.size)
        assertEquals("Line 498", kept.first().description)
        assertEquals("Newest", kept.last().description)
    }

    @Test
    fun sync_parameters_are_read_back_and_losing_capture_access_resets_the_capture_reference() {
        val params = ServiceManager.getSyncParameterService()
        // A parameter that has no row reads as -1.
        assertEquals(-1L, params.getSyncParameterById(3))
        db.syncParameterDAO.createOrUpdateOrDeleteEntity(SyncParameter().apply { id = 3; value = 42 })
        assertEquals(42L, params.getSyncParameterById(3))

        // The trigger made with the tables: access going from granted to "0" drops the captured data.
        db.settingDAO.createOrUpdate(Setting().apply { identifier = "timekeeper_capture_time_access"; name = "1" })
        // The first write stored granted access, so this one changes an existing row from "1" to
        // "0", and that change is what the trigger reacts to, resetting parameter 3 to -1.
        db.settingDAO.createOrUpdate(Setting().apply { identifier = "timekeeper_capture_time_access"; name = "0" })
        assertEquals(-1L, params.getSyncParameterById(3))
    }
}

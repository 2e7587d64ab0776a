/*
 * Checks synchronization rules directly against the services and parsers, with no server or
 * screens involved. JSON built from the entries pending sync is edited to look like a server reply
 * and fed back through the entry parser, validation JSON is parsed from literal strings, and
 * cleanup is run through SyncWorker's static methods. Before each test the timekeeper TK1 and
 * operator OP1 exist; after each test a static preferences field, the database helper and the
 * settings cache are released so tests share no state.
 */
package com.telvofen.time.synchronization

import com.fasterxml.jackson.databind.node.ObjectNode
import com.telvofen.time.TelvofenTimeApp
import com.telvofen.time.core.model.DataFilter
import com.telvofen.time.core.model.entity.Client
import com.telvofen.time.core.model.entity.Entry
import com.telvofen.time.core.model.entity.Matter
import com.telvofen.time.core.model.entity.Operator
import com.telvofen.time.core.model.entity.ProposedEntry
import com.telvofen.time.core.model.entity.Timekeeper
import com.telvofen.time.core.settings.SettingsService
import com.telvofen.time.core.utils.PreferencesManager
import com.telvofen.time.dao.DatabaseHelper
import com.telvofen.time.service.ServiceManager
import com.telvofen.time.utils.DatabaseHelperProxy
import org.joda.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules a synchronization rests on: what is sent, what is merged, what is deleted. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TelvofenTimeApp::class)
class SyncRulesTest {
    /**
     * Getters, so each access takes the helper and services that are current after the previous
     * test released them.
     */
    private val db get() = DatabaseHelper.getHelper()
    private val entries get() = ServiceManager.getEntryService()
    private val parser get() = ServiceManager.getEntitiesCreatorService()

    @Before
    fun timekeeper() {
        // Entries made by entry() name TK1 and OP1, so these rows must exist first.
        db.timekeeperDAO.createOrUpdateOrDeleteEntity(Timekeeper("TK1").apply { name = "Jane" })
        db.operatorDAO.createOrUpdateOrDeleteEntity(Operator("OP1").apply { name = "Jane" })
    }

    @After
    fun release() {
        // Sets PreferencesManager's private static provider field to null by reflection; the null
        // receiver works only because the field is static.
        PreferencesManager::class.java.getDeclaredField("provider").apply { isAccessible = true }.set(null, null)
        DatabaseHelperProxy.releaseHelper()
        SettingsService.clearCache()
    }

    /**
     * Builds and saves an entry for client C1 and the given matter, whose name equals its id, with
     * a 3600 second adjustment, and fails the test if saving fails.
     */
    private fun entry(narrative: String, day: LocalDate = LocalDate.now(), matter: String = "M1"): Entry {
        val client = Client("C1").apply { name = "Acme" }
        return entries.getNewEntry(day, "TK1", "OP1", false).apply {
            this.client = client
            this.matter = Matter(matter).apply { name = matter; this.client = client }
            this.narrative = narrative
            manualAdjustment = 3600
            assertTrue(entries.saveEntry(this, null, false))
        }
    }

    private fun validations(json: String) = parser.parseValidationJson(json.byteInputStream())

    @Test
    fun only_unsynchronized_entries_are_sent_and_the_reply_replaces_merges_or_sets_aside_each_copy() {
        val replaced = entry("Drafted\nthe lease")
        val same = entry("Called the client")
        val differing = entry("Met the client")
        // All three new entries are pending and are serialized with reference 5; the newline in a
        // narrative is expected to go out as <br>.
        val sent = JsonUtils.OBJECT_MAPPER.readTree(JsonUtils.getSyncEntriesJson(5, entries.getEntriesForSync(false), emptyList(), true, false))
        assertEquals(5L, sent.path("entryref").asLong())
        assertEquals(setOf(replaced.id, same.id, differing.id), sent.path("entries").map { it.path("id").asText() }.toSet())
        assertEquals("Drafted<br>the lease", sent.path("entries").single { it.path("id").asText() == replaced.id }.path("narrative").asText())

        // The server answers with its copies: one changed, one flagged but equal, one flagged and changed.
        for (item in sent.path("entries")) {
            val copy = item as ObjectNode
            when (copy.path("id").asText()) {
                // An uppercase <BR> in the reply must still come back as a newline.
                replaced.id -> copy.put("narrative", "Reviewed<BR>the lease")
                same.id -> copy.put("conflicted", true)
                differing.id -> copy.put("narrative", "Server: met the client").put("conflicted", true)
            }
        }
        (sent as ObjectNode).put("entryref", 42)
        parser.parseEntryJson(sent.toString().byteInputStream(), false)

        assertEquals(42L, ServiceManager.getSyncParameterService().getSyncParameterById(2))
        assertEquals("Reviewed\nthe lease", entries.getEntryById(replaced.id).narrative)
        // A copy flagged conflicted but equal to the device version is not kept as a conflict.
        assertFalse(entries.getEntryById(same.id).isConflicted)
        assertFalse(entries.isConflictedEntryExist(same.id))
        // A copy that is flagged and differs keeps the device text on the entry, while the server
        // text is stored as a separate conflicted copy.
        assertTrue(entries.getEntryById(differing.id).isConflicted)
        assertEquals("Met the client", entries.getEntryById(differing.id).narrative)
        assertEquals("Server: met the client", entries.getConflictedEntry(differing.id).narrative)
        // Replies are synchronized copies, and a conflict waits for the user's choice.
        assertEquals(listOf<Entry>(), entries.getEntriesForSync(false))
    }

    @Test
    fun validations_are_stored_unknown_kinds_skipped_a_client_named_null_deleted_with_its_matters_unless_an_entry_uses_it_and_lost_capture_access_drops_captured_data() {
        // valref 7 is expected as parameter 1 and captureaccess 1 grants capture access; the
        // unknown fieldkey is skipped, M3 is tied to C2 through list, and the note's <BR> becomes
        // a newline.
        validations("""{"valref":7,"captureaccess":1,"validation":[
            {"fieldkey":"cl","id":"C2","name":"Globex","iswalled":false,"isrestricted":false},
            {"fieldkey":"ma","id":"M3","name":"Merger","list":"C2"},
            {"fieldkey":"hologram","id":"X","name":"Unknown kind","list":"C2"},
            {"fieldkey":"nc","id":"CALL","name":"Call","note":"Phone<BR>call"}]}""")
        val used = entry("Drafted the lease")
        assertEquals(7L, ServiceManager.getSyncParameterService().getSyncParameterById(1))
        assertEquals("C2", db.matterDAO.queryForAll().single { it.identifier == "M3" }.client.identifier)
        assertEquals("Phone\ncall", db.narrativeDAO.queryForAll().single().note)
        assertTrue(SettingsService.timekeeperCaptureTimeAccess())
        db.proposedEntryDAO.create(ProposedEntry().apply { id = "P1" })
        // An autoref of 5 gives parameter 3 a value before access is revoked, so its reset to -1
        // can be seen.
        parser.parseCaptureJson("""{"autoref":5}""".byteInputStream())

        // Both clients arrive with null names: C2, which no entry uses, is deleted along with M3,
        // while C1, used by an entry, stays with a null name; captureaccess 0 removes proposed
        // entries.
        validations("""{"valref":8,"captureaccess":0,"validation":[{"fieldkey":"cl","id":"C2","name":null},{"fieldkey":"cl","id":"C1","name":null}]}""")
        assertNull(db.clientDAO.queryForId("C2"))
        assertEquals(listOf("M1"), db.matterDAO.queryForAll().map { it.identifier })
        assertNull(db.clientDAO.queryForId("C1").name)
        assertEquals("C1", entries.getEntryById(used.id).client.identifier)
        assertFalse(SettingsService.timekeeperCaptureTimeAccess())
        assertEquals(0L, db.proposedEntryDAO.countOf())
        assertEquals(-1L, ServiceManager.getSyncParameterService().getSyncParameterById(3))
    }

    @Test
    fun old_synchronized_entries_and_unused_clients_and_matters_are_cleared_and_deleted_entries_leave_the_day() {
        val old = entry("Old work", LocalDate.now().minusDays(60))
        val today = entry("Today's work")
        val deleted = entry("Deleted on the server", matter = "M2")
        val sent = JsonUtils.OBJECT_MAPPER.readTree(JsonUtils.getSyncEntriesJson(-1, entries.getEntriesForSync(false), emptyList(), true, false)) as ObjectNode
        // The M2 entry is flagged deleted before the JSON is parsed back as a reply, and all three
        // entries become synchronized copies.
        sent.path("entries").single { it.path("id").asText() == deleted.id }.let { (it as ObjectNode).put("deleted", true) }
        parser.parseEntryJson(sent.toString().byteInputStream(), false)
        // Adds C2 and M3, which no entry uses, so the cleanup can remove them.
        validations("""{"valref":3,"validation":[{"fieldkey":"cl","id":"C2","name":"Globex"},{"fieldkey":"ma","id":"M3","name":"Merger","list":"C2"}]}""")
        // Created after the reply, so it is still unsynchronized even though it is 60 days old.
        val unsent = entry("Not sent yet", LocalDate.now().minusDays(60))

        // After the flags are reset and old data is cleared, the 60-day synchronized entry is
        // expected gone, the unsent one kept, the deleted entry absent from today's list, and only
        // C1 and M1 and M2 left.
        SyncWorker.resetFlags()
        SyncWorker.clearOldData()

        assertNull(entries.getEntryById(old.id))
        assertEquals("Not sent yet", entries.getEntryById(unsent.id).narrative)
        assertEquals(listOf(today.id), entries.getEntriesByDateResults(LocalDate.now(), DataFilter()).map { it.id })
        assertEquals(listOf("C1"), db.clientDAO.queryForAll().map { it.identifier })
        assertEquals(listOf("M1", "M2"), db.matterDAO.queryForAll().map { it.identifier }.sorted())
    }
}

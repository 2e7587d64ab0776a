/*
 * Builds a version-11 legacy file and checks that SqlDbTool.encrypt followed by initHelper moves
 * it to the modern database at version 13. The legacy file is made with the current helper, has
 * its comment columns dropped, is set to version 11 and then renamed to the legacy name. After the
 * move, the entry keeps its narrative, its comment leaves the user fields for the comment column,
 * and the setting naming that field survives.
 */
package com.telvofen.time.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.telvofen.time.core.model.entity.Entry
import com.telvofen.time.core.model.entity.Setting
import com.telvofen.time.dao.DatabaseHelper
import com.telvofen.time.utils.DatabaseHelperProxy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SqlDbToolTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val legacy = context.getDatabasePath("TelvofenTime.db")
    private val modern = context.getDatabasePath("TelvofenTimeX.db")

    @After
    fun release() = DatabaseHelperProxy.releaseHelper()

    /**
     * A version-11 file as the older app left it: the tables the app creates, less the comment
     * columns that version 13 adds, with a comment still kept among an entry's user fields.
     */
    private fun writeLegacyFile(entry: Entry) {
        // The modern helper creates the current tables, which are then cut back to the older
        // layout.
        DatabaseHelperProxy.initHelper(context)
        // The setting names u9 as the user field that holds the comment.
        DatabaseHelper.getHelper().settingDAO.create(Setting().apply { identifier = "commentfield"; name = "u9" })
        DatabaseHelper.getHelper().entryDAO.create(entry)
        // The helper is released so the file can be changed and renamed directly.
        DatabaseHelperProxy.releaseHelper()
        SQLiteDatabase.openDatabase(modern.path, null, SQLiteDatabase.OPEN_READWRITE).use { db ->
            listOf("Entry", "EntryTemplate", "ConflictedEntry").forEach { db.execSQL("ALTER TABLE $it DROP COLUMN comment") }
            db.version = 11
        }
        // renameTo returns false on failure, so the test stops if the legacy name couldn't be set.
        assertTrue(modern.renameTo(legacy))
    }

    @Test
    fun a_legacy_database_is_moved_to_the_modern_one_with_its_rows() {
        // The user fields hold u1 and the comment under u9.
        val entry = Entry().apply { narrative = "Drafted the lease"; userFieldHoldersString = """{"u1":"A","u9":"Call back"}""" }
        writeLegacyFile(entry)

        // encrypt finds the legacy file and moves it into the modern database.
        SqlDbTool.encrypt(context)
        DatabaseHelperProxy.initHelper(context)

        // The legacy file is gone once it has been moved.
        assertFalse(legacy.exists())
        val moved = DatabaseHelper.getHelper().entryDAO.queryForId(entry.id)
        assertEquals("Drafted the lease", moved.narrative)
        // The upgrade from the exported version 12 moved the comment field into its own column.
        assertEquals("Call back", moved.comment)
        // Only u9 leaves the user fields; u1 stays.
        assertEquals("""{"u1":"A"}""", moved.userFieldHoldersString)
        // The setting that names the comment field is kept.
        assertEquals("u9", DatabaseHelper.getHelper().settingDAO.getSettingById("commentfield").name)
        // The moved file ends at version 13.
        SQLiteDatabase.openDatabase(modern.path, null, SQLiteDatabase.OPEN_READONLY).use { assertEquals(13, it.version) }
    }
}

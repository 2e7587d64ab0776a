/*
 * Checks a first start of the database: SqlDbTool.encrypt runs with no legacy file, then the
 * helper is made, and only the modern file exists afterwards. The helper must stay the same across
 * a second initHelper, and each DAO of IDatabaseHelper must have its table. The file's version and
 * a trigger are read directly with SQLite, and the key-store password supplier must return the
 * same password twice.
 */
package com.telvofen.time.dao

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.j256.ormlite.dao.Dao
import com.telvofen.time.dao.util.KeyStoreDbPasswordSupplier
import com.telvofen.time.db.SqlDbTool
import com.telvofen.time.utils.DatabaseHelperProxy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DatabaseHelperTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @After
    fun release() = DatabaseHelperProxy.releaseHelper()

    @Test
    fun first_start_creates_the_modern_database_with_every_table_the_daos_use() {
        SqlDbTool.encrypt(context)
        DatabaseHelperProxy.initHelper(context)
        val helper = DatabaseHelperProvider.getHelper()
        // A second initHelper keeps the helper already made.
        DatabaseHelperProxy.initHelper(context)
        assertSame(helper, DatabaseHelperProvider.getHelper())

        // Every IDatabaseHelper method ending in "DAO" is called on the helper; there are 25, and
        // each table must exist.
        val daos = IDatabaseHelper::class.java.methods.filter { it.name.endsWith("DAO") }.map { it.invoke(helper) as Dao<*, *> }
        assertEquals(25, daos.size)
        daos.forEach { assertTrue(it.dataClass.simpleName, it.isTableExists) }

        // A first start leaves no legacy file behind.
        assertFalse(context.getDatabasePath("TelvofenTime.db").exists())
        SQLiteDatabase.openDatabase(context.getDatabasePath("TelvofenTimeX.db").path, null, SQLiteDatabase.OPEN_READONLY).use {
            assertEquals(13, it.version)
            assertTrue(it.rawQuery("SELECT 1 FROM sqlite_master WHERE type = 'trigger' AND name = 'CaptureAccessLost'", null).use { c -> c.moveToFirst() })
        }
        // The password was made once through the device key store and is read back the same.
        val password = KeyStoreDbPasswordSupplier(context).get()
        // The password is 128 characters, and a new supplier reads back the same one.
        assertEquals(128, password.length)
        assertEquals(password, KeyStoreDbPasswordSupplier(context).get())
    }
}

/*
 * Checks how ContextDbConfigSupplier picks a database from the files on disk: with none it returns
 * the modern config at version 13, with only the legacy file it returns LegacyConfig, and with
 * both it throws IllegalArgumentException. Each step adds a file, so the cases must run in this
 * order.
 */
package com.telvofen.time.dao.util

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A plain Application: the app's own start would already have made the database file. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ContextDbConfigSupplierTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Creates an empty file of that name, making the databases directory first.
     */
    private fun touch(name: String) = context.getDatabasePath(name).apply { parentFile!!.mkdirs() }.createNewFile()

    @Test
    fun chooses_the_database_file_that_is_on_disk() {
        val fresh = ContextDbConfigSupplier.getDbConfig(context)
        assertEquals(13, fresh.version)
        assertEquals("TelvofenTimeX.db", fresh.nameExt)

        touch("TelvofenTime.db")
        // Only the legacy file exists, so the legacy config is chosen.
        assertSame(LegacyConfig, ContextDbConfigSupplier.getDbConfig(context))

        touch("TelvofenTimeX.db")
        // With both files on disk, neither is chosen.
        assertThrows(IllegalArgumentException::class.java) { ContextDbConfigSupplier.getDbConfig(context) }
    }
}

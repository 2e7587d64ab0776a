/*
 * Pairs a target schema version with the action that upgrades to it, and runs the migrations newer
 * than a given version in list order.
 */
package com.telvofen.time.dao.util.migration

import com.telvofen.time.core.utils.TelvoFenLoggerFactory
import com.telvofen.time.db.SQLiteDatabaseHolder
import org.apache.log4j.Logger

internal class Migration(val version: Int, val execute: (SQLiteDatabaseHolder) -> Unit) : Comparable<Migration> {
    companion object {
        private val LOG = Logger.getLogger(Migration::class.java.simpleName, TelvoFenLoggerFactory.getInstance())
        fun Iterable<Migration>.executeFromVersion(i: Int, databaseHolder: SQLiteDatabaseHolder) {
            // takeLastWhile scans from the end, so input must be sorted ascending: versions 1,2,3
            // with i = 1 run 2 then 3.
            toList().takeLastWhile { it.version > i }
                .forEach {
                    LOG.info("Started migration to version: ${it.version}")
                    it.execute(databaseHolder)
                    LOG.info("Finished migration to version: ${it.version}")
                }
        }
    }

    /**
     * Ordering by version alone makes a sorted set keep only one migration per version.
     */
    override fun compareTo(other: Migration): Int = version - other.version
}

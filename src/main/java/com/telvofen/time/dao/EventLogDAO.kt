/*
 * Stores event log rows in a table capped by count: create removes the oldest batch once CAPACITY
 * rows exist, then inserts. Reads select rows by type, by inclusive id range, or by type within
 * recent days.
 */
package com.telvofen.time.dao

import com.telvofen.time.core.model.entity.EventLog
import com.j256.ormlite.support.ConnectionSource
import org.joda.time.DateTime
import java.sql.SQLException
import java.util.concurrent.Callable

class EventLogDAO(connectionSource: ConnectionSource) : BaseDteDAO<EventLog, Long>(connectionSource, EventLog::class.java) {

    @Throws(SQLException::class)
    override fun create(data: EventLog?): Int {
        // Once the log is full, drop the oldest entries before adding a new one
        if (countOf() >= CAPACITY) {
            val last = Callable<Void?> {
                val query = StringBuilder()
                        .append("DELETE FROM ").append("EventLog")
                        .append(" WHERE ").append("id").append(" IN ")
                        .append("(SELECT ").append("id").append(" FROM ").append("EventLog")
                        .append(" ORDER BY ").append("id").append(" ASC LIMIT ").append(DELETE_BULK_SIZE)
                        .append(")")
                executeRaw(query.toString())
                null
            }

            // callBatchTasks runs the delete as one ORMLite batch before the insert.
            callBatchTasks(last)
        }

        return super.create(data)
    }

    @Throws(SQLException::class)
    fun getEventLogs(logTypes: Array<EventLog.LogType>): List<EventLog> {
        return queryBuilder().where().`in`("type", *logTypes).query()
    }

    @Throws(SQLException::class)
    fun getEventLogsFromRange(minId: Long, maxId: Long): List<EventLog> {
        // between includes both minId and maxId.
        return queryBuilder().where().between("id", minId, maxId).query()
    }

    @Throws(SQLException::class)
    fun getRecentEventLogs(logTypes: Array<EventLog.LogType>, days: Int): List<EventLog> {
        // For days 7, rows dated at or after seven days before now are kept.
        return queryBuilder().where()
                .ge("date", DateTime.now().minusDays(days))
                .and().`in`("type", *logTypes).query()
    }

    companion object {
        private const val CAPACITY = 1000
        private const val DELETE_BULK_SIZE = 500
    }
}

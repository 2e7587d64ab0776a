/*
 * Data access for Client rows. It lists clients for selection, marks them synchronized and removes
 * local or unused ones, and it overrides delete and update so that removing a client never leaves
 * referencing rows behind. A delete first counts the entries, entry templates and proposed entries
 * that point at the client. Only when there are none is the row removed together with its matters;
 * otherwise the name is cleared and the row is saved, which isDeleted later detects. Every save
 * goes through the private update, which inserts or updates the row and, when the walled flag
 * changes, flags the referencing entries and templates.
 */
package com.telvofen.time.dao

import android.text.TextUtils

import com.telvofen.time.core.model.entity.Client
import com.telvofen.time.core.model.entity.Entry
import com.telvofen.time.core.model.entity.EntryTemplate
import com.j256.ormlite.field.SqlType
import com.j256.ormlite.stmt.SelectArg
import com.j256.ormlite.support.ConnectionSource

import java.sql.SQLException
import java.util.concurrent.Callable

import org.joda.time.LocalDate

class ClientDAO @Throws(SQLException::class) constructor(connectionSource: ConnectionSource) : BaseDteDAO<Client, String>(connectionSource, Client::class.java) {

    /**
     * Only the id column is selected, so other fields of the returned clients are left unset. The
     * query matches rows that are local or temporary.
     */
    @Throws(SQLException::class)
    fun getTempClientsWithIds(): List<Client> {

        val builder = queryBuilder()
        builder.selectColumns("id")
        builder.where().eq("isLocal", true)
                .or().eq("istemp", true)

        return builder.query()
    }

    @Throws(SQLException::class)
    fun getClientsOrderedByEntryModifyDate(constraint: String): MutableList<Client> {
        // The current day at midnight is compared as text with startdate and enddate, so those
        // columns must use this same sortable format.
        val currentDate = LocalDate.now().toDateTimeAtStartOfDay().toString("yyyy-MM-dd'T'HH:mm:ss")

        val query = StringBuilder()
        val arguments = mutableListOf<String>()

        query.apply {
            append("SELECT Client.* FROM Client")
            append(" LEFT JOIN Entry")
            // Entry ids are matched without regard to letter case.
            append(" ON (Entry.client == Client.id COLLATE NOCASE) ")
            // Grouping gives one row per client, which lets HAVING and MAX(Entry.modifydate) work
            // per client. A null name marks a soft-deleted client, so such clients are excluded.
            append(" GROUP BY Client.id")
            append(" HAVING Client.name IS NOT NULL")
            append(" AND (startdate IS NULL OR startdate <= '$currentDate')")
            append(" AND (enddate IS NULL OR enddate >= '$currentDate')")

            if (!TextUtils.isEmpty(constraint)) {
                val escapedConstraint = getConstraintEscaped(constraint)
                // LIKE declares ~ as its escape character, so the constraint must arrive escaped
                // that way. The same %-wrapped substring pattern is bound once for each
                // placeholder.
                append(" AND (Client.id LIKE ? ESCAPE '~' OR Client.name LIKE ? ESCAPE '~')")
                arguments.add("%$escapedConstraint%")
                arguments.add("%$escapedConstraint%")
            }

            // Clients with the most recent entry changes come first. Clients without entries have
            // a null MAX, which SQLite sorts last in descending order, and ties are ordered by
            // name regardless of case.
            append(" ORDER BY MAX(Entry.modifydate) DESC, Client.name COLLATE NOCASE ASC")
        }

        val result = mutableListOf<Client>()
        val iterator = queryRaw(query.toString(), *arguments.toTypedArray()).closeableIterator()
        while (iterator.hasNext()) {
            iterator.moveToNext()
            // Each raw row is turned into a Client by the DAO's select-star mapper, which fits the
            // Client.* column list.
            val row = selectStarRowMapper.mapRow(iterator.rawResults)
            result.add(row)
        }
        iterator.close()
        return result
    }

    @Throws(SQLException::class)
    override fun update(client: Client?): Int {
        // Passes null lists, so the private update loads the referencing rows itself only if the
        // walled flag changed. A null client throws here.
        return update(client!!, null, null)
    }

    @Throws(SQLException::class)
    override fun delete(client: Client): Int {
        val entries = DatabaseHelper.getHelper().getEntryDAO().getGenericEntriesForValidation("client", client.getPrimaryKey())
        val entryTemplates = DatabaseHelper.getHelper().getEntryTemplateDAO().getGenericEntriesForValidation("client", client.getPrimaryKey())
        val proposedEntries = DatabaseHelper.getHelper().getProposedEntryDAO().getProposedEntriesForValidation("client", client.getPrimaryKey())

        // For example, 0 entries, 0 templates and 0 proposed entries give a real delete. Two
        // entries instead lead to a soft delete that returns 0.
        return if (entries.size + entryTemplates.size + proposedEntries.size == 0) {
            val deletedCount = super.delete(client)
            DatabaseHelper.getHelper().getMatterDAO().deleteMattersWithClient(client)
            deletedCount
        } else {
            // A client still referenced by entries is only marked as deleted by clearing its name
            client.name = null
            // Reuses the lists already loaded instead of querying them again.
            update(client, entries, entryTemplates)
            // Returns 0 even though the row was updated, so callers count only hard deletions.
            return 0
        }
    }

    @Throws(SQLException::class)
    private fun update(client: Client, entries: List<Entry>?, entryTemplates: List<EntryTemplate>?): Int {
        var entryList = entries
        var entryTemplateList = entryTemplates

        // Reads only the stored iswalled value. A null result means no stored row exists, so this
        // update also creates missing clients.
        val walledFlagValueOfPreviousVersion = queryBuilder().selectColumns("iswalled").where().eq("_id", SelectArg(SqlType.STRING, client.getPrimaryKey())).queryForFirst()
        val result: Int = if (walledFlagValueOfPreviousVersion == null) {
            super.create(client)
        } else {
            super.update(client)
        }

        // An unchanged walled flag needs no follow-up, but a newly created client always goes on
        // to flag its entries.
        if (walledFlagValueOfPreviousVersion != null && client.isWalled == walledFlagValueOfPreviousVersion.isWalled) {
            return result
        }
        if (entryList == null) {
            entryList = DatabaseHelper.getHelper().getEntryDAO().getGenericEntriesForValidation("client", client.getPrimaryKey())
        }

        if (entryTemplateList == null) {
            entryTemplateList = DatabaseHelper.getHelper().getEntryTemplateDAO().getGenericEntriesForValidation("client", client.getPrimaryKey())
        }

        DatabaseHelper.getHelper().getEntryDAO().updateGenericEntriesWalledUpdateRequiredFlag(entryList!!)
        DatabaseHelper.getHelper().getEntryTemplateDAO().updateGenericEntriesWalledUpdateRequiredFlag(entryTemplateList!!)

        return result
    }

    @Throws(SQLException::class)
    fun deleteTempClients(): Int {
        val stringBuilder = StringBuilder()
        stringBuilder.append("DELETE FROM ")
        stringBuilder.append("Client")
        stringBuilder.append(" WHERE ")
        stringBuilder.append("isLocal")
        stringBuilder.append(" = ").append('1')
        stringBuilder.append(" AND ")
        stringBuilder.append("NOT EXISTS (SELECT * FROM ")
        stringBuilder.append("Entry").append(" WHERE ")
        stringBuilder.append("client").append(" = ")
        stringBuilder.append("Client").append(".").append("_id")
        stringBuilder.append(") ")
        stringBuilder.append("AND NOT EXISTS (SELECT * FROM ")
        stringBuilder.append("EntryTemplate").append(" WHERE ")
        stringBuilder.append("client").append(" = ")
        stringBuilder.append("Client").append(".").append("_id")
        stringBuilder.append(")")
        return executeRaw(stringBuilder.toString())
    }

    @Throws(SQLException::class)
    fun setClientsSynchronized(pks: List<String>): Int {
        var amountOfUpdatedClients = 0
        callBatchTasks(object : Callable<Unit> {
            override fun call() {
                // Keys are updated in chunks of 500 per statement
                pks.map { SelectArg(SqlType.STRING, it) }.chunked(500).forEach {
                    val updateBuilder = updateBuilder()
                    updateBuilder.updateColumnValue("isSynchronized", true).where().`in`("_id", it)
                    amountOfUpdatedClients += updateBuilder.update()
                }
            }

        })

        return amountOfUpdatedClients
    }

    @Throws(SQLException::class)
    fun isDeleted(primaryKey: String): Boolean {
        val queryBuilder = queryBuilder()

        queryBuilder
                .where().eq("_id", SelectArg(SqlType.STRING, primaryKey))
                .and().isNull("name")
        // True only when the row exists and its name is null, which is the mark written by delete.
        // A missing row gives false.
        return queryBuilder.countOf() > 0
    }

    @Throws(SQLException::class)
    fun deleteNotUsedClients(): Int {

        // Each INTERSECT branch keeps the ids with no referencing row in one table and column.
        // Only ids unreferenced in all five survive, and ProposedEntry is checked through both
        // client and softclient.
        val sql = StringBuilder().apply {
            append("DELETE FROM Client WHERE _id IN (")
            append(" SELECT Client._id FROM Client LEFT JOIN Entry ON Client._id = Entry.client WHERE Entry.client IS NULL")
            append(" INTERSECT")
            append(" SELECT Client._id FROM Client LEFT JOIN EntryTemplate ON Client._id = EntryTemplate.client WHERE EntryTemplate.client IS NULL")
            append(" INTERSECT")
            append(" SELECT Client._id FROM Client LEFT JOIN ProposedEntry ON Client._id = ProposedEntry.client WHERE ProposedEntry.client IS NULL")
            append(" INTERSECT")
            append(" SELECT Client._id FROM Client LEFT JOIN ProposedEntry ON Client._id = ProposedEntry.softclient WHERE ProposedEntry.softclient IS NULL")
            append(" INTERSECT")
            append(" SELECT Client._id FROM Client LEFT JOIN ConflictedEntry ON Client._id = ConflictedEntry.client WHERE ConflictedEntry.client IS NULL)")
            // This condition belongs to the outer WHERE, so only non-local clients are removed;
            // local ones are left to deleteTempClients.
            append(" AND isLocal = ").append('0')
        }

        return executeRawNoArgs(sql.toString())
    }
}

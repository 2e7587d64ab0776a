/*
 * Reads and writes Matter rows through ORMLite, mixing query builders with hand-built SQL. The
 * listing queries show only matters and clients that have a name and whose start and end dates
 * bracket today, and getMattersWithClientResults also ranks them by their latest entry. Deletion
 * has two stages. delete keeps a matter that entries, templates or proposed entries still
 * reference and only nulls its name, which the listing queries then hide and isDeleted reports.
 * deleteNotUsedMatters and deleteTempMatters later remove rows that nothing refers to. Saves go
 * through a private update that creates or updates the row and, when the walled flag is new or has
 * changed, marks dependent entries and templates for a walled update.
 */
package com.telvofen.time.dao

import android.text.TextUtils
import com.telvofen.time.core.model.entity.Client
import com.telvofen.time.core.model.entity.Entry
import com.telvofen.time.core.model.entity.EntryTemplate
import com.telvofen.time.core.model.entity.Matter
import com.j256.ormlite.field.SqlType
import com.j256.ormlite.stmt.SelectArg
import com.j256.ormlite.support.ConnectionSource
import org.joda.time.LocalDate
import java.sql.SQLException
import java.util.ArrayList
import java.util.concurrent.Callable

class MatterDAO(connectionSource: ConnectionSource) : BaseDteDAO<Matter, String>(connectionSource, Matter::class.java) {

    /**
     * Only the id column is selected, so the returned matters carry just that field. The chained
     * clauses group left to right, giving (isLocal OR istemp) AND client when a client is given.
     * With a null client, every local or temporary matter is returned.
     */
    fun getTempMattersWithIds(client: Client?): List<Matter> {
        val queryBuilder = queryBuilder().selectColumns("id")
        val where = queryBuilder.where()
        where.eq("isLocal", true).or()
                .eq("istemp", true)

        if (null != client) {
            where.and().eq("client", SelectArg(client))
        }

        return queryBuilder.query()
    }

    fun getMattersWithClientResults(client: Client?, filterText: String?): List<Matter> {
        // This is midnight of the current day in ISO form. The date columns are compared to it as
        // text, which orders correctly only while they share this format.
        val todayString = LocalDate.now()
                .toDateTimeAtStartOfDay()
                .toString("yyyy-MM-dd'T'HH:mm:ss")
        val isClientSelected = null != client
        // Arguments must be added in the same order as their ? placeholders appear: the client key
        // first, then one pattern per LIKE.
        val queryArgs = mutableListOf<String>()
        if (isClientSelected) {
            queryArgs.add(client!!.primaryKey)
        }

        val query = StringBuilder().apply {
            append("SELECT ")
            append("Matter")
            append(".* FROM ")
            append("Matter")
            append(" JOIN ")
            append("Client")
            append(" ON ")
            append("Matter")
            append(".")
            append("client")
            append(" = ")
            append("Client")
            append(".")
            append("_id")
            append(" COLLATE NOCASE ")
            // Entries are joined on client and on a matter key built as matter id, colon, client
            // id. Grouping by client and matter leaves one row per matter, so
            // MAX(Entry.modifydate) can rank it, and a matter without entries still appears with a
            // null maximum. The row filters therefore sit in HAVING, after the GROUP BY.
            append("LEFT JOIN \n" +
                    "\tEntry ON  (Entry.client == Client.id COLLATE NOCASE AND Entry.matter == Matter.id || ':' || Client.id COLLATE NOCASE) \n" +
                    "GROUP BY \n" +
                    "\tClient.id, Matter.id\n" +
                    "HAVING ")

            /*matter has no null names*/
            append("Matter")
            append(".")
            append("name")
            append(" IS NOT NULL")

            /*matter has no expired objects*/
            append(" AND (")
            // A matter is current when each of its dates is either unset or on the correct side of
            // today; the same test is repeated for the client below.
            append("Matter")
            append(".")
            append("startdate")
            append(" IS NULL OR ")
            append("Matter")
            append(".")
            append("startdate")
            append(" <= '")
            append(todayString)
            append("')")

            append(" AND (")
            append("Matter")
            append(".")
            append("enddate")
            append(" IS NULL OR ")
            append("Matter")
            append(".")
            append("enddate")
            append(" >= '")
            append(todayString)
            append("')")

            /*client has no null names*/
            append(" AND ")
            append("Client")
            append(".")
            append("name")
            append(" IS NOT NULL")

            /*client has no expired objects*/
            append(" AND (")
            append("Client")
            append(".")
            append("startdate")
            append(" IS NULL OR ")
            append("Client")
            append(".")
            append("startdate")
            append(" <= '")
            append(todayString)
            append("')")

            append(" AND (")
            append("Client")
            append(".")
            append("enddate")
            append(" IS NULL OR ")
            append("Client")
            append(".")
            append("enddate")
            append(" >= '")
            append(todayString)
            append("')")

            if (isClientSelected) {
                append(" AND ")
                append("Matter")
                append(".")
                append("client")
                // This binds the client's primary key already queued first in queryArgs, and
                // COLLATE NOCASE lets the key match whatever its letter case.
                append(" = ? COLLATE NOCASE")
            }

            /*search through name selector*/
            if (!TextUtils.isEmpty(filterText)) {
                // Each LIKE below declares ~ as its escape character, so the escaped text is
                // matched as a substring, with ~ marking characters to take literally.
                val escapedFilterText = getConstraintEscaped(filterText)
                val likePattern = "%$escapedFilterText%"

                append(" AND (")
                append("Matter")
                append(".")
                append("id")
                append(" LIKE ")
                append("? ESCAPE '")
                queryArgs.add(likePattern)
                append("~")
                append("' OR ")
                append("Matter")
                append(".")
                append("name")
                append(" LIKE ")
                append("? ESCAPE '")
                queryArgs.add(likePattern)
                append("~")
                append("'")
                // Client id and name are searched only when no client is fixed. For example, with
                // a client and a filter queryArgs is [client key, pattern, pattern]; without a
                // client it holds four patterns.
                if (!isClientSelected) {
                    append(" OR ")
                    append("Client")
                    append(".")
                    append("id")
                    append(" LIKE ")
                    append("? ESCAPE '")
                    queryArgs.add(likePattern)
                    append("~")
                    append("' OR ")
                    append("Client")
                    append(".")
                    append("name")
                    append(" LIKE ")
                    append("? ESCAPE '")
                    queryArgs.add(likePattern)
                    append("~")
                    append("'")
                }
                append(")")
            }

            /*ORDER*/
            append(" ORDER BY MAX(Entry.modifydate) DESC")
            append(", ")
            append("Client")
            append(".")
            append("name")
            append(" COLLATE NOCASE ASC")
            append(", ")
            append("Matter")
            append(".")
            append("name")
            append(" COLLATE NOCASE ASC")
        }

        val matters = mutableListOf<Matter>()

        // Only Matter.* columns are selected, which lets the select-star row mapper build a Matter
        // from each raw row.
        val iterator = queryRaw(query.toString(), *queryArgs.toTypedArray()).closeableIterator()

        while (iterator.hasNext()) {
            // hasNext() has already positioned the cursor; the row is mapped from the raw results
            iterator.moveToNext()
            val matter = selectStarRowMapper.mapRow(iterator.rawResults)
            matters.add(matter)

        }
        iterator.close()
        return matters
    }

    /**
     * ORMLite combines the stacked clauses. Each or(2) joins a null test with its date comparison,
     * and(2) joins the two date groups, and and(3) joins client, name and that group. A matter is
     * counted when it belongs to the client, has a name and is current today.
     */
    fun getMattersCountForClient(client: Client): Long {
        val where = queryBuilder().where()
        val currentDateTime = LocalDate.now().toDateTimeAtStartOfDay()
        return where
                .like("client", SelectArg(client))
                .isNotNull("name")
                .isNull("startdate").le("startdate", currentDateTime).or(2)
                .isNull("enddate").ge("enddate", currentDateTime).or(2)
                .and(2)
                .and(3)
                .countOf()
    }

    /**
     * Same filter as the count; queryForFirst yields null when nothing matches.
     */
    @Throws(SQLException::class)
    fun getMatterForClient(client: Client): Matter? {
        val where = queryBuilder().where()
        val currentDateTime = LocalDate.now().toDateTimeAtStartOfDay()
        return where
                .like("client", SelectArg(client))
                .isNotNull("name")
                .isNull("startdate").le("startdate", currentDateTime).or(2)
                .isNull("enddate").ge("enddate", currentDateTime).or(2)
                .and(2)
                .and(3)
                .queryForFirst()
    }

    /**
     * This adds defaultlogin = '*' to the same filter, which is why and(4) spans client,
     * defaultlogin, name and the date group.
     */
    fun getDefaultMatterForClient(client: Client): Matter? {
        val where = queryBuilder().where()
        val currentDateTime = LocalDate.now().toDateTimeAtStartOfDay()
        return where
                .eq("client", SelectArg(client))
                .eq("defaultlogin", "*")
                .isNotNull("name")
                .isNull("startdate").le("startdate", currentDateTime).or(2)
                .isNull("enddate").ge("enddate", currentDateTime).or(2)
                .and(2)
                .and(4)
                .queryForFirst()
    }

    /**
     * Passing null lists makes the private update fetch dependent entries and templates itself if
     * the walled flag needs propagating.
     */
    override fun update(matter: Matter?): Int {
        return update(matter!!, null, null)
    }

    /**
     * A matter still referenced by entries, templates or proposed entries is not removed. Its name
     * is nulled instead, which hides it from the name-filtered queries and makes isDeleted return
     * true, and 0 is returned because no row was deleted.
     */
    override fun delete(matter: Matter): Int {
        val matterId = matter.primaryKey

        val entryDAO = DatabaseHelper.getHelper().entryDAO
        val genericEntries = entryDAO.getGenericEntriesForValidation("matter", matterId)

        val templateDAO = DatabaseHelper.getHelper().entryTemplateDAO
        val entryTemplates = templateDAO.getGenericEntriesForValidation("matter", matterId)

        val proposedDAO = DatabaseHelper.getHelper().proposedEntryDAO
        val proposedEntries = proposedDAO.getProposedEntriesForValidation("matter", matterId)

        val allGenericEntries = genericEntries.size + entryTemplates.size + proposedEntries.size
        if (allGenericEntries == 0) {
            return super.delete(matter)
        }

        matter.setName(null)
        // The lists fetched above are reused so the private update does not query them again.
        // Proposed entries are only counted here, never flagged.
        update(matter, genericEntries, entryTemplates)
        return 0
    }

    @Throws(SQLException::class)
    private fun update(matter: Matter, entries: List<Entry>?, templates: List<EntryTemplate>?): Int {
        // Only the stored walled flag is fetched; it decides between insert and update and shows
        // whether the flag changed.
        val cachedWalled = queryBuilder().selectColumns("iswalled")
                .where()
                .eq("_id", SelectArg(SqlType.STRING, matter.primaryKey))
                .queryForFirst()
        val containsNullWalledCache = cachedWalled == null
        val result = if (containsNullWalledCache) super.create(matter) else super.update(matter)

        // An existing row whose walled flag is unchanged needs no propagation. A new row or a
        // changed flag falls through to flag the dependents.
        if (!containsNullWalledCache && matter.isWalled == cachedWalled.isWalled) return result

        val walledEntries = entries ?: DatabaseHelper.getHelper().entryDAO.getGenericEntriesForValidation("matter", matter.primaryKey)
        val walledWallTemplates = templates ?: DatabaseHelper.getHelper().entryTemplateDAO.getGenericEntriesForValidation("matter", matter.primaryKey)

        DatabaseHelper.getHelper().entryDAO.updateGenericEntriesWalledUpdateRequiredFlag(walledEntries)
        DatabaseHelper.getHelper().entryTemplateDAO.updateGenericEntriesWalledUpdateRequiredFlag(walledWallTemplates)
        return result
    }

    /**
     * Removes local matters that either have no Entry and no EntryTemplate rows or have no
     * matching Client row, and returns the count that executeRaw reports.
     */
    fun deleteTempMatters(): Int {
        val entryTemplateRequest = "NOT EXISTS (SELECT * FROM " +
                "EntryTemplate" +
                " WHERE " +
                "matter" +
                " = " +
                "Matter" +
                "." +
                "_id" +
                ")"
        val deleteTempMattersSql = "DELETE FROM " +
                "Matter" +
                " WHERE " +
                "isLocal" +
                " = " +
                1 +
                " AND (" +
                "(" +
                "NOT EXISTS (SELECT * FROM " +
                "Entry" +
                " WHERE " +
                "matter" +
                " = " +
                "Matter" +
                "." +
                "_id" +
                ") AND " +
                entryTemplateRequest +
                ")" +
                " OR " +
                "NOT EXISTS (SELECT * FROM " +
                "Client" +
                " WHERE " +
                "Client" +
                "." +
                "_id" +
                " = " +
                "client" +
                ")" +
                ")"
        return executeRaw(deleteTempMattersSql)
    }

    @Throws(SQLException::class)
    fun deleteMattersWithClient(client: Client): Int {
        val deleteBuilder = deleteBuilder()
        deleteBuilder.where().eq("client", SelectArg(client))
        return deleteBuilder.delete()
    }

    fun setMattersSynchronized(pks: List<String>): Int {
        var amountOfUpdatedMatters = 0

        // All chunk updates run inside one callBatchTasks call. The total accumulates in the
        // captured variable and is read after the call returns.
        callBatchTasks(Callable {
            val args = ArrayList<SelectArg>(pks.size)
            for (id in pks) {
                args.add(SelectArg(SqlType.STRING, id))
            }

            // IN lists are split into at most 500 bound values per statement, keeping each
            // statement under SQLite's limit on host parameters. For example, 1200 ids run as
            // updates of 500, 500 and 200, and an empty list runs no update and returns 0.
            for (inValues in args.chunked(500)) {
                val updateBuilder = updateBuilder()
                updateBuilder.updateColumnValue("isSynchronized", true).where()
                        .`in`("_id", inValues)
                amountOfUpdatedMatters += updateBuilder.update()
            }
        })

        return amountOfUpdatedMatters
    }

    /**
     * A matter counts as deleted when its row exists with a null name, as the soft delete leaves
     * it; a missing row gives false.
     */
    fun isDeleted(primaryKey: String): Boolean {
        val countOf = queryBuilder().where()
                .eq("_id", SelectArg(SqlType.STRING, primaryKey))
                .and()
                .isNull("name").countOf()
        return countOf > 0
    }

    /**
     * Each INTERSECT operand uses a LEFT JOIN to keep matters with no row in one table. Only
     * matters unreferenced by entries, templates, proposed entries and conflicted entries remain
     * candidates.
     */
    fun deleteNotUsedMatters(): Int {
        val query = "DELETE FROM " +
                "Matter" +
                " WHERE " +
                "_id" +
                " IN (" +
                " SELECT " +
                "Matter" + "." + "_id" +
                " FROM " +
                "Matter" +
                " LEFT JOIN " +
                "Entry" +
                " ON " +
                "Matter" + "." + "_id" +
                " = " +
                "Entry" + "." + "matter" +
                " WHERE " +
                "Entry" + "." + "matter" +
                " IS NULL" +
                " INTERSECT" +
                " SELECT " +
                "Matter" + "." + "_id" +
                " FROM " +
                "Matter" +
                " LEFT JOIN " +
                "EntryTemplate" +
                " ON " +
                "Matter" + "." + "_id" +
                " = " +
                "EntryTemplate" + "." + "matter" +
                " WHERE " +
                "EntryTemplate" + "." + "matter" +
                " IS NULL" +
                " INTERSECT" +
                " SELECT " +
                "Matter" + "." + "_id" +
                " FROM " +
                "Matter" +
                " LEFT JOIN " +
                "ProposedEntry" +
                " ON " +
                "Matter" + "." + "_id" +
                " = " +
                "ProposedEntry" + "." + "matter" +
                " WHERE " +
                "ProposedEntry" + "." + "matter" +
                " IS NULL" +
                " INTERSECT" +
                " SELECT " +
                "Matter" + "." + "_id" +
                " FROM " +
                "Matter" +
                " LEFT JOIN " +
                "ConflictedEntry" +
                " ON " +
                "Matter" + "." + "_id" +
                " = " +
                "ConflictedEntry" + "." + "matter" +
                " WHERE " +
                "ConflictedEntry" + "." + "matter" +
                " IS NULL" +
                ") AND (" +
                "defaultlogin" +
                " != '" +
                "*" +
                "'" +
                " OR " +
                "defaultlogin" +
                " IS NULL)" +
                " AND " +
                "isLocal" +
                " = " +
                0
        // Besides being unreferenced, a matter must not be the default-login one ('*') and must
        // not be local. The explicit IS NULL check is needed because != '*' is not true for a null
        // defaultlogin.
        return executeRawNoArgs(query)
    }
}

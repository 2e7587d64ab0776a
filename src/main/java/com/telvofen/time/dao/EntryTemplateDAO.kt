/*
 * Reads entry templates through ORMLite, either with the query builder or with raw SQL built by
 * string concatenation. The sync queries pick unsynchronized rows whether deleted or not. The list
 * and group queries drop deleted rows and apply two SettingsService switches: walled rows are
 * hidden unless showWalledEntries is set, and the operator switch keeps either timekeepers
 * starting with "op=" or the rest. Raw queries are run with queryRaw, and their rows are mapped
 * back into entities or read as plain strings.
 */
package com.telvofen.time.dao

import android.text.TextUtils
import com.telvofen.time.core.model.entity.Entry
import com.telvofen.time.core.model.entity.EntryTemplate
import com.telvofen.time.core.settings.SettingsService
import com.j256.ormlite.support.ConnectionSource
import java.sql.SQLException

class EntryTemplateDAO(connectionSource: ConnectionSource) : GenericEntryDao<EntryTemplate>(connectionSource, EntryTemplate::class.java) {

    @Throws(SQLException::class)
    fun getEntryTemplatesForSync(): List<EntryTemplate> {
        // Every row with isSynchronized false is returned, whether deleted or not.
        return queryBuilder().where().eq("isSynchronized", false).query()
    }

    @Throws(SQLException::class)
    fun getEntryTemplatesForSyncCount(): Long {
        return queryBuilder().where().eq("isSynchronized", false).countOf()
    }

    @Throws(SQLException::class)
    fun getTemplatesForTimeSaver(): List<EntryTemplate> {
        val builder = queryBuilder()
        builder.orderBy("caption", true)
        // A template must be not deleted, have a timekeeper, have a color other than -1 and not be
        // an expense.
        val where = builder.where()
        where.eq("deleted", false)
                .and().isNotNull("timekeeper")
                .and().ne("color", -1)
                .and().eq("isExpense", false)
        if (!SettingsService.showWalledEntries()) {
            where.and().eq("iswalled", false)
        }
        // Because isNotNull("timekeeper") is required above, templates with a null timekeeper
        // never reach this list in either branch.
        if (SettingsService.isOperatorTemplatesEnabled()) {
            where.and().like("timekeeper", "op=%")
        } else {
            where.and().not().like("timekeeper", "op=%")
        }
        return builder.query()
    }

    @Throws(SQLException::class)
    fun getEntryTemplatesOrderByNickname(constraint: String): List<EntryTemplate> {
        // Table and column names are written in as literals, so they must match the database
        // schema.
        val query = StringBuilder()
                .append("SELECT ")
                .append("EntryTemplate")
                .append(".* FROM ")
                .append("EntryTemplate")

        // Client and matter are only joined when they are needed for filtering
        if (!TextUtils.isEmpty(constraint)) {
            // LEFT JOIN keeps templates that have no client or matter; their Client and Matter
            // columns come back NULL, so only the caption can match the constraint.
            query
                .append(" LEFT JOIN ")
                .append("Client")
                .append(" ON ")
                .append("EntryTemplate").append(".").append("client")
                .append(" = ")
                .append("Client").append(".").append("_id")
                .append(" LEFT JOIN ")
                .append("Matter")
                .append(" ON ")
                .append("EntryTemplate").append(".").append("matter")
                .append(" = ")
                .append("Matter").append(".").append("_id")
        }

        // Only color -1 or 0 is kept here, unlike the time saver query, which excludes -1.
        query
                .append(" WHERE ")
                .append("EntryTemplate").append(".").append("deleted").append(" = ").append('0')
                .append(" AND ")
                .append("(")
                .append("EntryTemplate").append(".").append("color").append(" = ").append(-1)
                .append(" OR ")
                .append("EntryTemplate").append(".").append("color").append(" = ").append(0)
                .append(")")

        if (!SettingsService.showWalledEntries()) {
            query.append(" AND ")
                    .append("EntryTemplate").append(".").append("iswalled").append(" = ").append('0')
        }
        // SQL LIKE and NOT LIKE on a NULL timekeeper yield NULL, which WHERE treats as false, so
        // the IS NULL branch is what keeps templates without a timekeeper in both modes.
        if (SettingsService.isOperatorTemplatesEnabled()) {
            query.append(" AND (")
                    .append("EntryTemplate").append(".").append("timekeeper").append(" LIKE 'op=%' ")
                    .append(" OR ")
                    .append("EntryTemplate").append(".").append("timekeeper").append(" IS NULL ")
                    .append(")")
        } else {
            query.append(" AND (")
                    .append("EntryTemplate").append(".").append("timekeeper").append(" NOT LIKE 'op=%' ")
                    .append(" OR ")
                    .append("EntryTemplate").append(".").append("timekeeper").append(" IS NULL ")
                    .append(")")
        }
        if (!TextUtils.isEmpty(constraint)) {
            // The escaped text is matched as a substring with '~' declared as the escape
            // character; for "ab" each of caption, client id, client name, matter id and matter
            // name is tested with LIKE '%ab%'.
            val likeConstraint = getConstraintEscaped(constraint)
            query.append(" AND (")
                    .append("EntryTemplate").append('.').append("caption").append(" LIKE '%").append(likeConstraint).append("%' ESCAPE ").append("'").append("~").append("'")
                    .append(" OR ")
                    .append("Client").append('.').append("id").append(" LIKE '%").append(likeConstraint).append("%' ESCAPE ").append("'").append("~").append("'")
                    .append(" OR ")
                    .append("Client").append('.').append("name").append(" LIKE '%").append(likeConstraint).append("%' ESCAPE ").append("'").append("~").append("'")
                    .append(" OR ")
                    .append("Matter").append('.').append("id").append(" LIKE '%").append(likeConstraint).append("%' ESCAPE ").append("'").append("~").append("'")
                    .append(" OR ")
                    .append("Matter").append('.').append("name").append(" LIKE '%").append(likeConstraint).append("%' ESCAPE ").append("'").append("~").append("'")
                    .append(")")
        }
        // NOCASE makes "alpha" sort before "Beta".
        query.append(" ORDER BY ").append("EntryTemplate").append('.').append("nickname").append(" COLLATE NOCASE")

        val entryTemplateList: MutableList<EntryTemplate> = ArrayList()

        val iterator = queryRaw(query.toString()).closeableIterator()
        while (iterator.hasNext()) {
            iterator.moveToNext()
            // The select-star mapper fits these rows because only EntryTemplate.* is selected,
            // even when the joins are present.
            val template: EntryTemplate = getSelectStarRowMapper().mapRow(iterator.rawResults)
            entryTemplateList.add(template)
        }
        iterator.close()

        return entryTemplateList
    }

    @Throws(SQLException::class)
    fun getTemplateForEntry(entry: Entry): EntryTemplate? {
        val builder = queryBuilder()
        val where = builder.where()
        where.eq("deleted", false)
        if (!SettingsService.showWalledEntries()) {
            where.and().eq("iswalled", false)
        }
        where.and().like("status", "%" + entry.id + "%")
        // The status only has to contain the entry id as text, so for id 12 a status holding "112"
        // also matches; the first matching row is returned, or null when none does.
        return builder.queryForFirst()
    }

    @Throws(SQLException::class)
    fun getTemplateGroups(removeEmpty: Boolean): List<String> {
        // group is an SQL keyword, so it is quoted; DISTINCT with NOCASE folds "Travel" and
        // "travel" into one value.
        val query = StringBuilder("SELECT DISTINCT ").append("EntryTemplate").append(".'").append("group").append("' COLLATE NOCASE FROM ").append("EntryTemplate")

        // Column names can stay unqualified because no join is made here.
        query.append(" WHERE ").append("deleted").append('=').append('0')
        if (!SettingsService.showWalledEntries()) {
            query.append(" AND ").append("iswalled").append(" = ").append('0')
        }
        if (SettingsService.isOperatorTemplatesEnabled()) {
            query.append(" AND (")
                    .append("EntryTemplate").append(".").append("timekeeper").append(" LIKE 'op=%' ")
                    .append(" OR ")
                    .append("EntryTemplate").append(".").append("timekeeper").append(" IS NULL ")
                    .append(")")
        } else {
            query.append(" AND (")
                    .append("EntryTemplate").append(".").append("timekeeper").append(" NOT LIKE 'op=%' ")
                    .append(" OR ")
                    .append("EntryTemplate").append(".").append("timekeeper").append(" IS NULL ")
                    .append(")")
        }
        val rawResults = queryRaw(query.toString())
        // All group rows are loaded into memory at once.
        val result = rawResults.results
        val groups: MutableList<String> = ArrayList(result.size)
        for (r in result) {
            // TextUtils.isEmpty treats null and "" alike, and both are skipped only when
            // removeEmpty is true.
            if (TextUtils.isEmpty(r[0]) && removeEmpty) continue
            groups.add(r[0])
        }
        return groups
    }

}

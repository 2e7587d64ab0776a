/*
 * Reads and maintains UserFieldValue rows with ORMLite, filtering most reads to rows valid today
 * by comparing startdate and enddate against midnight of the current day. Raw SQL methods return
 * string arrays or mapped entities, and query-builder methods return single entities. Saving and
 * deleting go through update, which either creates or updates the row. When a row is new or its
 * walled flag changes, update flags the generic entries and entry templates that use it.
 * deleteNotUsedUserFields pages through non-default rows in the background and deletes those no
 * entry, proposed entry, template or conflicted entry references.
 */
package com.telvofen.time.dao

import android.os.AsyncTask
import android.text.TextUtils

import com.telvofen.time.core.model.entity.UserFieldValue
import com.telvofen.time.core.model.entity.WalledValidation
import com.telvofen.time.core.utils.TelvoFenLoggerFactory
import com.telvofen.time.service.ServiceManager
import com.telvofen.time.utils.ExceptionHandler
import com.j256.ormlite.field.SqlType
import com.j256.ormlite.stmt.SelectArg
import com.j256.ormlite.support.ConnectionSource

import org.apache.log4j.Logger
import org.joda.time.LocalDate

class UserFieldValueDAO(connectionSource: ConnectionSource) : BaseDteDAO<UserFieldValue, String>(connectionSource, UserFieldValue::class.java) {
    private val LOG : Logger = Logger.getLogger(UserFieldValueDAO::class.java.getSimpleName(), TelvoFenLoggerFactory.getInstance());

    /**
     * Returns one row per level among today's rows with an empty list column: the level, how many
     * rows share it, and an id and iswalled value taken from one row of that group. The date is
     * formatted as fixed-width text, so comparing strings follows time order.
     */
    fun getDefaultUserField(): MutableList<Array<String>> {
        val currentDateString = LocalDate.now().toDateTimeAtStartOfDay().toString("yyyy-MM-dd\'T\'HH:mm:ss")
        return queryRaw("SELECT level, COUNT(level), id, iswalled"
                + " FROM " + UserFieldValue::class.java.getSimpleName()
                + " WHERE list = \'\'"
                + " AND (startdate IS NULL OR startdate <= \'" + currentDateString + "\')"
                + " AND (enddate IS NULL OR enddate >= \'" + currentDateString + "\')"
                + " GROUP BY level").results
    }

    /**
     * Returns level, id and iswalled for today's default rows, meaning defaultlogin is '*' or
     * isdefault is set. Rows are sorted by level, and within a level the isdefault rows come
     * first.
     */
    fun getIdentifiersOfDefaultUserFields(): MutableList<Array<String>> {
        val currentDateString = LocalDate.now().toDateTimeAtStartOfDay().toString("yyyy-MM-dd\'T\'HH:mm:ss")
        return queryRaw("SELECT level, id, iswalled"
                + " FROM " + UserFieldValue::class.java.getSimpleName()
                + " WHERE (defaultlogin = '*'"
                + " OR isdefault = 1)"
                + " AND list = \'\'"
                + " AND (startdate IS NULL OR startdate <= \'" + currentDateString + "\')"
                + " AND (enddate IS NULL OR enddate >= \'" + currentDateString + "\')"
                + " ORDER BY level, isdefault DESC").results
    }

    /**
     * Because level is fixed, GROUP BY yields at most one row: the count of today's non-walled
     * rows for this list and level, plus one id. The result is empty when nothing matches.
     */
    fun getDefaultValues(list: String, level: Int): MutableList<Array<String>> {
        val currentDateString = LocalDate.now().toDateTimeAtStartOfDay().toString("yyyy-MM-dd\'T\'HH:mm:ss")
        return queryRaw("SELECT COUNT(*), id FROM " + UserFieldValue::class.java.getSimpleName()
                        + " WHERE list = ? AND level = " + level
                        + " AND (startdate IS NULL OR startdate <= \'" + currentDateString + "\')"
                        + " AND (enddate IS NULL OR enddate >= \'" + currentDateString + "\')"
                        + " AND iswalled = 0"
                        + " GROUP BY level", list).results
    }

    /**
     * A null list returns null instead of an empty list. Otherwise this returns today's non-walled
     * rows of the list and level, ordered by id and mapped through rawRowMapper.
     */
    fun getUserFieldValueResults(list: String?, level: Int, constraint: String): MutableList<UserFieldValue>? {
        if (list == null)
            return null

        val cal = LocalDate.now().toDateTimeAtStartOfDay();
        val currentDateString = cal.toString("yyyy-MM-dd\'T\'HH:mm:ss")
        val sb = StringBuilder()
        sb.append("SELECT *").append(" FROM ").append("UserFieldValue")
                .append(" WHERE ").append("list").append(" = ?")
                .append(" AND ").append("level").append(" = ").append(level)
                .append(" AND (").append("startdate").append(" IS NULL OR ").append("startdate").append(" <= \'").append(currentDateString).append("\')")
                .append(" AND (").append("enddate").append(" IS NULL OR ").append("enddate").append(" >= \'").append(currentDateString).append("\')")
                .append(" AND ").append("iswalled").append(" = ").append(0)
                .apply {
                    // An empty constraint adds no filter. A non-empty one passes through
                    // getConstraintEscaped and matches as a substring of id or name, with '~' as
                    // the LIKE escape character.
                    if (!TextUtils.isEmpty(constraint)) {
                        val constraintString = getConstraintEscaped(constraint)
                        append(" AND (").append("id").append(" LIKE \'%").append(constraintString).append("%\' ESCAPE \'").append("~").append("\'").append(" OR ")
                                .append("name").append(" LIKE \'%").append(constraintString).append("%\' ESCAPE \'").append("~").append("\'").append(")")
                    }
                }
                .append(" ORDER BY ").append("id")

        return queryRaw(sb.toString(),
                rawRowMapper,
                list).results
    }

    /**
     * The or(2) calls pair each isNull with its date test, and(2) joins the two date pairs, and
     * and(4) joins list, level, id and that date group. The result is the first row matching all
     * of them, or null.
     */
    fun findValueByIdentifier(identifier: String?, list: String, level: Int) : UserFieldValue? {
        val cal = LocalDate.now().toDateTimeAtStartOfDay();
        return queryBuilder().where()
                .eq("list", SelectArg(SqlType.STRING, list))
                .eq("level", level)
                .eq("id", SelectArg(SqlType.STRING, identifier))
                .isNull("startdate").le("startdate", cal).
                or(2).isNull("enddate").ge("enddate", cal).or(2).
                and(2).and(4).queryForFirst()
    }

    /**
     * The terms read as list AND level AND not walled AND (defaultlogin '*' OR isdefault) AND both
     * date ranges, with or(2), and(2) and and(5) grouping them. Descending isdefault order makes
     * queryForFirst prefer a row with isdefault set.
     */
    fun getDefaultBasedValue(list: String, level: Int) : UserFieldValue? {
        val cal = LocalDate.now().toDateTimeAtStartOfDay();
        val builder = queryBuilder()
        val where = builder.orderBy("isdefault", false).where()
        return where.eq("list", SelectArg(SqlType.STRING, list)).
                eq("level", level).
                eq("iswalled", false).
                eq("defaultlogin", "*").
                eq("isdefault", true).or(2).
                isNull("startdate").le("startdate", cal).or(2).
                isNull("enddate").ge("enddate", cal).or(2).
                and(2).and(5).queryForFirst()
    }

    /**
     * Reads only the stored iswalled flag for this primary key. If no row exists, the value is
     * created instead of updated, so callers can use update as a save.
     */
    override fun update(userFieldValue: UserFieldValue): Int {
        val currentUserFieldValue = queryBuilder().selectColumns("iswalled").where()
                .eq("_id", SelectArg(SqlType.STRING, userFieldValue.primaryKey)).queryForFirst() as WalledValidation?
        val createObject = currentUserFieldValue == null
        val resultCode = if (createObject) super.create(userFieldValue) else super.update(userFieldValue)
        // A new row counts as a change. For example, a stored row with iswalled false receiving
        // true marks every generic entry and template for that level and identifier as needing a
        // walled update.
        if (currentUserFieldValue == null || userFieldValue.isWalled != currentUserFieldValue.isWalled) {
            val entries = DatabaseHelper.getHelper().entryDAO.getGenericEntriesForUserFieldValue(userFieldValue.level, userFieldValue.identifier)
            val entryTemplates = DatabaseHelper.getHelper().entryTemplateDAO.getGenericEntriesForUserFieldValue(userFieldValue.level, userFieldValue.identifier)
            DatabaseHelper.getHelper().entryDAO.updateGenericEntriesWalledUpdateRequiredFlag(entries)
            DatabaseHelper.getHelper().entryTemplateDAO.updateGenericEntriesWalledUpdateRequiredFlag(entryTemplates)
        }
        return resultCode
    }

    /**
     * Walled values are never removed. They are saved through update and report 0 deleted rows,
     * which the paging in deleteNotUsedUserFields treats as kept.
     */
    override fun delete(userFieldValue: UserFieldValue): Int {
        if (userFieldValue.isWalled) {
            update(userFieldValue)
            return 0
        } else {
            return super.delete(userFieldValue)
        }
    }

    fun  deleteNotUsedUserFields() {
        // Runs on an AsyncTask, so the method returns at once and the deleted count is only
        // logged.
        object : AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg params: Void?): Void? {
                var totalDeletedUserFieldsCount = 0
                try {
                    val maxLoadedUserFieldsCount : Long = 200
                    var excludeUserFieldsCount : Long = 0
                    // Pages hold 200 rows. The offset counts only rows kept in earlier pages,
                    // because deleted rows leave the table.
                    var notDefaultUserFields = getNotDefaultUserFieldsByLimit(maxLoadedUserFieldsCount, 0)
                    do {
                        var deletedUserFieldsCount = 0
                        // Any exception for one row is swallowed, so that row counts as kept and
                        // the loop moves on.
                        notDefaultUserFields.forEach {
                            try {
                                // Matches rows whose serialized user fields contain "u<level>":"<identifier>"
                                val userFieldsHaveCurrentUserFieldCondition = ("userfields" + " LIKE ('%' || "
                                        + "replace(replace(replace(replace('\"u' || ? || '\":\"' || ? || '\"', "
                                        + "'~', '~~'), "
                                        + "'%', '~%'), "
                                        + "'_', "
                                        + "'~_'), "
                                        + "'''', "
                                        + "'~'''"
                                        + ") || '%') ESCAPE '~'")

                                // Level and identifier are bound to the two placeholders. A row is
                                // deleted only when none of the four entry kinds reference it.
                                if (!ServiceManager.getEntryService().isEntryByUserFieldValue(userFieldsHaveCurrentUserFieldCondition, it.level.toString(), it.identifier)
                                        && !ServiceManager.getEntryService().isProposedEntryByUserFieldValue(userFieldsHaveCurrentUserFieldCondition, it.level.toString(), it.identifier)
                                        && !ServiceManager.getEntryService().isEntryTemplateByUserFieldValue(userFieldsHaveCurrentUserFieldCondition, it.level.toString(), it.identifier)
                                        && !ServiceManager.getEntryService().isConflictedEntryByUserFieldValue(userFieldsHaveCurrentUserFieldCondition, it.level.toString(), it.identifier)) {
                                    deletedUserFieldsCount += delete(it)
                                }
                            } catch (ignore: Exception) {

                            }
                        }
                        // Fields that were kept stay in the table, so skip past them in the next page
                        excludeUserFieldsCount += maxLoadedUserFieldsCount - deletedUserFieldsCount
                        totalDeletedUserFieldsCount += deletedUserFieldsCount
                        notDefaultUserFields = getNotDefaultUserFieldsByLimit(maxLoadedUserFieldsCount, excludeUserFieldsCount)
                    } while (notDefaultUserFields.size != 0 && notDefaultUserFields.size % maxLoadedUserFieldsCount == 0L)
                } catch (ex: Exception) {
                    // A failure outside the per-row handler ends the whole pass. The count deleted
                    // so far is still logged.
                    ExceptionHandler.handleException(LOG, ex)
                }
                LOG.debug("Deleted user fields count: " + totalDeletedUserFieldsCount.toString())
                return null
            }
        }.execute()
    }

    /**
     * Selects rows where isdefault is false, defaultlogin is null or not '*', and list is neither
     * null nor empty. The no-argument and() calls join the clause before and after them.
     */
    fun getNotDefaultUserFieldsByLimit(limit: Long, offset: Long): MutableList<UserFieldValue> {
        return queryBuilder().limit(limit).offset(offset).where().eq("isdefault", false).ne("defaultlogin", "*").isNull("defaultlogin").or(2).and(2).and()
                .isNotNull("list").and().ne("list", "").query()
    }

}

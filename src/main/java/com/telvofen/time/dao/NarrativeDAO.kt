/*
 * Queries Narrative rows through ORMLite query builders: unsynchronized rows for sync, a
 * searchable list ordered by id, an existence check and a lookup by id. Every query except the
 * sync one excludes rows flagged deleted.
 */
package com.telvofen.time.dao

import android.text.TextUtils
import com.telvofen.time.core.model.entity.Narrative
import com.j256.ormlite.field.SqlType
import com.j256.ormlite.stmt.SelectArg
import com.j256.ormlite.support.ConnectionSource
import java.sql.SQLException

class NarrativeDAO(connectionSource: ConnectionSource) : BaseDteDAO<Narrative, String>(connectionSource, Narrative::class.java) {



    fun getNarrativesForSync(): List<Narrative> {
        return queryBuilder().where()
                .eq("isSynchronized", false)
                .query()
    }

    /**
     * transitionToAnd records whether a clause is already on the where, so and() is only inserted
     * between clauses. For example, constraint "ab" with adhocOnly gives ((id LIKE %ab% OR note
     * LIKE %ab%) AND isprivate) AND NOT deleted, and an empty constraint without adhocOnly gives
     * just NOT deleted.
     */
    @Throws(SQLException::class)
    fun getNarrativesOrderedByIdResults(constraint: String, adhocOnly: Boolean): List<Narrative> {
        val queryBuilder = queryBuilder()
        val where = queryBuilder.where()
        var transitionToAnd = false
        if (!TextUtils.isEmpty(constraint)) {
            val escapedConstraint: String = getConstraintEscaped(constraint)
            where.like("id", SelectArg(SqlType.STRING, "%$escapedConstraint%"))
                    .or()
                    .like("note", SelectArg(SqlType.STRING, "%$escapedConstraint%"))
            transitionToAnd = true
        }

        if (adhocOnly) {
            if (transitionToAnd) where.and()
            where.eq("isprivate", true)
            transitionToAnd = true
        }
        if (transitionToAnd) where.and()
        where.eq("deleted", false)
        queryBuilder.setWhere(where)
        return queryBuilder.orderBy("id", true).query()
    }

    @Throws(SQLException::class)
    fun ifExists(id: String, isPrivate: Boolean): Boolean {
        val countOf = queryBuilder().where()
                .eq("id", SelectArg(SqlType.STRING, id))
                .and()
                .eq("isprivate", isPrivate)
                .and()
                .eq("deleted", false).countOf()
        return countOf > 0
    }

    @Throws(SQLException::class)
    fun getNarrativeById(id: String): Narrative? {
        val results = queryBuilder().orderBy("isprivate", false).where()
                .eq("deleted", false)
                .and()
                .like("id", SelectArg(SqlType.STRING, id))
                .query()
        if (results.size > 0) return results[0]
        return null
    }

}

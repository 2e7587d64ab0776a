/*
 * Looks up BillableCategory rows by id, either to read the name or to test whether one exists. The
 * id is bound through a SelectArg, so it is sent as a parameter instead of being spliced into the
 * SQL.
 */
package com.telvofen.time.dao;

import com.telvofen.time.core.model.entity.BillableCategory;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class BillableCategoryDAO extends BaseDteDAO<BillableCategory, String> {
    protected BillableCategoryDAO(final ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, BillableCategory.class);
    }

    /**
     * Returns the name of the first matching category, or null when no row has that id.
     */
    public String getBillableCategoryName(final String id) throws SQLException {
        BillableCategory billableCategory = queryBuilder().where().eq("id", new SelectArg(SqlType.STRING, id)).queryForFirst();
        if (billableCategory != null)
            return billableCategory.getName();
        else
            return null;
    }

    /**
     * Any failure in the query is caught and reported as false, so a database error looks the same
     * as a missing category.
     */
    public boolean categoryExist(final String id) throws SQLException {
        try {
            BillableCategory billableCategory = queryBuilder().where().eq("id", new SelectArg(SqlType.STRING, id)).queryForFirst();
            if (billableCategory != null)
                return true;
        } catch (Exception ignored) {
        }
        return false;
    }
}

/*
 * Fetches the CommonValidation row with id master, ordered by list descending. If several rows
 * share that id, the one with the highest list value wins, and null is returned when there is
 * none.
 */
package com.telvofen.time.dao;

import com.telvofen.time.core.model.entity.CommonValidation;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class CommonValidationDAO extends BaseDteDAO<CommonValidation, String> {
    protected CommonValidationDAO(final ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, CommonValidation.class);
    }

    public CommonValidation getMasterRow() throws SQLException {
        return queryBuilder().orderBy("list", false).where().eq("id", "master").queryForFirst();
    }
}

/*
 * DAO for Exclusion rows with String keys; its one query returns every exclusion whose
 * isSynchronized column is false.
 */
package com.telvofen.time.dao;

import com.telvofen.time.core.model.entity.Exclusion;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class ExclusionDAO extends BaseDteDAO<Exclusion, String> {

    protected ExclusionDAO(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Exclusion.class);
    }

    public List<Exclusion> getExclusionsForSync() throws SQLException {
        return queryBuilder().where().eq("isSynchronized", false).query();
    }
}

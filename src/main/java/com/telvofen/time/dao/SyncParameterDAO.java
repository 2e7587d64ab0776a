/*
 * DAO for SyncParameter rows keyed by Integer, whose lookup accepts only the three fixed reference
 * ids.
 */
package com.telvofen.time.dao;

import com.telvofen.time.core.model.entity.SyncParameter;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class SyncParameterDAO extends BaseDteDAO<SyncParameter, Integer> {

    /**
     * Row ids of the known sync parameters; getSyncParameterById accepts only these.
     */
    public static final int VALIDATION_REF_ID = 1;
    public static final int ENTRY_REF_ID = 2;
    public static final int CAPTURED_AUTO_REF_ID = 3;

    protected SyncParameterDAO(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, SyncParameter.class);
    }

    public SyncParameter getSyncParameterById(int id) throws SQLException {
        // Any other id returns null without querying, e.g. 4 gives null even if a row 4 exists.
        if (id != VALIDATION_REF_ID && id != ENTRY_REF_ID && id != CAPTURED_AUTO_REF_ID) {
            return null;
        }
        return queryForId(id);
    }
}

/*
 * Gives Billable entities with String ids the shared save, escaping and clear operations of
 * BaseDteDAO; it adds no queries of its own.
 */
package com.telvofen.time.dao;

import com.telvofen.time.core.model.entity.Billable;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class BillableDAO extends BaseDteDAO<Billable, String> {
    protected BillableDAO(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Billable.class);

    }
}

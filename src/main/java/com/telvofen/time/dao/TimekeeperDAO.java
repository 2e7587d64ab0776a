/*
 * DAO for Timekeeper rows keyed by String, inheriting all queries from BaseDteDAO; the protected
 * constructor limits who can create it.
 */
package com.telvofen.time.dao;

import com.telvofen.time.core.model.entity.Timekeeper;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class TimekeeperDAO extends BaseDteDAO<Timekeeper, String> {
	protected TimekeeperDAO(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Timekeeper.class);
    }
}

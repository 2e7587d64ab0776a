/*
 * DAO for Group rows keyed by String, inheriting all queries from BaseDteDAO; the protected
 * constructor limits who can create it.
 */
package com.telvofen.time.dao;

import com.telvofen.time.core.model.entity.Group;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class GroupDAO extends BaseDteDAO<Group, String> {
    protected GroupDAO(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Group.class);
    }
}

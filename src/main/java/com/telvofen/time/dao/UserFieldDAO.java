/*
 * DAO for UserFieldEntity rows keyed by String, inheriting all queries from BaseDteDAO; the
 * protected constructor limits who can create it.
 */
package com.telvofen.time.dao;

import com.telvofen.time.core.model.entity.UserFieldEntity;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class UserFieldDAO extends BaseDteDAO<UserFieldEntity, String> {
    protected UserFieldDAO(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, UserFieldEntity.class);
    }

}

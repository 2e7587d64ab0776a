/*
 * DAO for Setting rows keyed by String, adding a lookup by the id column.
 */
package com.telvofen.time.dao;

import com.telvofen.time.core.model.entity.Setting;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class SettingDAO extends BaseDteDAO<Setting, String> {
	protected SettingDAO(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, Setting.class);
	}
	
	/**
	 * Binds id as a SelectArg parameter and returns the first match, or null when none exists.
	 */
	public Setting getSettingById(String id) throws SQLException {
		return queryBuilder().where().eq("id", new SelectArg(SqlType.STRING, id)).queryForFirst();
	}
}

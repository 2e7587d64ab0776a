/*
 * DAO for GroupMember rows keyed by String, inheriting all queries from BaseDteDAO; the protected
 * constructor limits who can create it.
 */
package com.telvofen.time.dao;

import com.telvofen.time.core.model.entity.GroupMember;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class GroupMemberDAO extends BaseDteDAO<GroupMember, String> {
	protected GroupMemberDAO(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, GroupMember.class);
	}
}

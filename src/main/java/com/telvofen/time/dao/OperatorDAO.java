/*
 * Saves operators as an upsert and keeps walled operators from being deleted. update reads only
 * the stored iswalled value, then creates or updates the row. For a new operator or a changed
 * walled flag, it looks up entries and entry templates that reference this operator and flags them
 * through their DAOs. delete routes walled operators to update instead of removing them.
 */
package com.telvofen.time.dao;

import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.model.entity.EntryTemplate;
import com.telvofen.time.core.model.entity.Operator;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class OperatorDAO extends BaseDteDAO<Operator, String> {
	protected OperatorDAO(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, Operator.class);
	}

	@Override
	public int update(Operator operator) throws SQLException {
        // Only iswalled is selected, so storedOp just tells whether the row exists and what its
        // flag was; the key is bound as a SelectArg parameter.
        Operator storedOp = this.queryBuilder().selectColumns("iswalled").where().eq("_id", new SelectArg(SqlType.STRING, operator.getPrimaryKey())).queryForFirst();
        // A missing row means create; the result is that call's row count.
        int result = storedOp == null ? super.create(operator) : super.update(operator);
        // A new operator counts as a change, so its dependents are flagged too; e.g. stored false
        // with incoming true triggers flagging, stored true with incoming true does not.
        if (storedOp == null || operator.isWalled() != storedOp.isWalled()) {
            List<Entry> entries = DatabaseHelper.getHelper().getEntryDAO().getGenericEntriesForValidation("operator", operator.getPrimaryKey());
            List<EntryTemplate> entryTemplates = DatabaseHelper.getHelper().getEntryTemplateDAO().getGenericEntriesForValidation("operator", operator.getPrimaryKey());
            DatabaseHelper.getHelper().getEntryDAO().updateGenericEntriesWalledUpdateRequiredFlag(entries);
            DatabaseHelper.getHelper().getEntryTemplateDAO().updateGenericEntriesWalledUpdateRequiredFlag(entryTemplates);
        }
        return result;
	}

	@Override
	public int delete(Operator operator) throws SQLException {
		// Walled operators are saved through update rather than removed, and 0 is returned so
		// callers see no rows deleted.
		if(operator.isWalled()) {
			update(operator);
			return 0;
		}
        return super.delete(operator);
	}
}

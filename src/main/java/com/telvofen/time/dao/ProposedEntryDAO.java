/*
 * Queries and bulk updates for ProposedEntry rows. Entries are read for sync by their
 * isSynchronized flag and fetched by id with assigned, deleted and isexcluded filters. They can
 * also be attached to an actual entry, checked for unsynchronized client or matter rows, and
 * marked excluded from the Exclusion table. Every write here sets isSynchronized to 0, which makes
 * the affected rows match getProposedEntriesForSync.
 */
package com.telvofen.time.dao;

import com.telvofen.time.core.model.entity.ProposedEntry;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

public class ProposedEntryDAO extends BaseDteDAO<ProposedEntry, String> {
	protected ProposedEntryDAO(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, ProposedEntry.class);
	}

	public List<ProposedEntry> getProposedEntriesForSync() throws SQLException {
        // Returns rows whose isSynchronized is false; the writes in this class set that flag to
        // produce such rows.
        return this.queryBuilder().where().eq("isSynchronized", false).query();
    }
	public List<ProposedEntry> getProposedEntriesWithIds(Collection<String> ids, boolean includeExcluded) throws SQLException
	{
		List<ProposedEntry> entries;
		// When includeExcluded is true this delegates to the overload, which also requires
		// isSynchronized true; the false branch skips that check. Both branches return only
		// unassigned, undeleted, non-excluded rows.
		if(includeExcluded)
		{
			entries = getProposedEntriesWithIds(ids);
		}
		else
		{
			entries = this.queryBuilder()
					.where()
					.in("_id", ids)
					.and().eq("assigned", false)
					.and().eq("deleted", false)
					.and().eq("isexcluded", false)
					.query();
		}

		return entries;
	}

    /**
     * Returns only unassigned, synchronized, undeleted, non-excluded rows among ids; an id that
     * fails any filter is dropped without notice.
     */
    public List<ProposedEntry> getProposedEntriesWithIds(Collection<String> ids) throws SQLException
	{
		List<ProposedEntry> entries;

		entries = this.queryBuilder()
				.where()
				.in("_id", ids)
				.and().eq("assigned", false)
				.and().eq("isSynchronized", true)
				.and().eq("deleted", false)
				.and().eq("isexcluded", false)
				.query();

		return entries;
	}

	/**
	 * All rows whose actualentry equals the given id, with no other filters, so assigned and
	 * deleted rows are included.
	 */
	public List<ProposedEntry> getProposedEntriesForTimeEntry(String actualEntryId) throws SQLException
	{
		return this.queryBuilder()
				.where()
				.eq("actualentry", actualEntryId)
				.query();
	}

	/**
	 * columnName is placed in the SQL as a column name while value is bound as a parameter; with
	 * LIKE, % or _ in value act as wildcards. Only _id is loaded into the returned objects.
	 */
	public List<ProposedEntry> getProposedEntriesForValidation(String columnName, String value) throws SQLException
	{
		return queryBuilder()
				.selectColumns("_id")
				.where()
				.like(columnName, new SelectArg(SqlType.STRING, value))
				.query();
	}

	/**
	 * One statement sets assigned, actualentry and isSynchronized = false on every row whose _id
	 * is in entryIds and returns the number of rows changed.
	 */
	public int assignProposedEntriesToActualEntry(String actualEntryId, Collection<String> entryIds) throws SQLException
	{
		UpdateBuilder<ProposedEntry, String> ubp = this.updateBuilder();
		ubp.updateColumnValue("assigned", true);
		ubp.updateColumnValue("actualentry", actualEntryId);
		ubp.updateColumnValue("isSynchronized", false);
		ubp.where().in("_id", entryIds);
		return ubp.update();
	}

	public GenericRawResults<String[]> getProposedEntriesIdsWhereValidationsNotSynchronized() throws SQLException {
        // Positional indices refer to args: %1$s is ProposedEntry._id, %3$s client, %7$s matter,
        // %11$s the literal 0. Expanded, it selects ProposedEntry._id, client and matter from
        // ProposedEntry where client is set and its Client row (by Client.id) has isSynchronized =
        // 0, or matter is set and its Matter row (by Matter._id) has isSynchronized = 0. Each
        // result is a String[] of id, client and matter, at most 1000 per call.
        final String sql = "select %1$s,%3$s,%7$s from %2$s " +
                "where (((%3$s is not null and (select %4$s from %5$s where %6$s = %3$s) = %11$s)) " +
                "or ((%7$s is not null and (select %8$s from %9$s where %10$s = %7$s) = %11$s))) " +
                "limit 1000";
        // The char '0' formats through %s as 0.
        Object[] args = {
                "ProposedEntry._id",
                "ProposedEntry",
                "client",
                "Client.isSynchronized",
                "Client",
                "Client.id",
                "matter",
                "Matter.isSynchronized",
                "Matter",
                "Matter._id",
                '0'
        };
        String query = String.format(sql, args);
        return queryRaw(query);
    }

    public void excludeLocalEntries(boolean reindex) throws SQLException, IOException {
		String query;

		// Marks entries whose contactId is listed in Exclusion as deleted, excluded and
		// unsynchronized, skipping those whose contactId is -1, which is bound as a parameter.
		if(reindex) { //Exclude by contactId
			query = new StringBuilder()
						.append("UPDATE ProposedEntry SET deleted = 1, isexcluded = 1, isSynchronized = 0 ")
						.append("WHERE contactId IN (SELECT contactId FROM Exclusion) ")
						.append("AND contactId != ?")
					.toString();
			// The raw results are closed at once to release the statement.
			queryRaw(query, "-1").close();
		}
		else { //Exclude by event type and source id
			// Otherwise an entry matches when eventtypeid and sourceid concatenated equal an
			// Exclusion row's eventTypeId and exclusionString concatenated, e.g. 7 and abc both
			// give 7abc.
			query = new StringBuilder()
						.append("UPDATE ProposedEntry SET deleted = 1, isexcluded = 1, isSynchronized = 0 ")
						.append("WHERE eventtypeid || sourceid IN (SELECT eventTypeId || exclusionString FROM Exclusion)")
					.toString();
            queryRaw(query).close();
		}
	}
}

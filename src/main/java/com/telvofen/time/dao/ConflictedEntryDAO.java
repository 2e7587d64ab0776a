/*
 * Removes ConflictedEntry rows whose workdate is earlier than a given day and returns how many
 * were deleted.
 */
package com.telvofen.time.dao;

import com.telvofen.time.core.model.entity.ConflictedEntry;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import org.joda.time.LocalDate;

public class ConflictedEntryDAO extends BaseDteDAO<ConflictedEntry, String> {
    protected ConflictedEntryDAO(final ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, ConflictedEntry.class);
    }

    /**
     * The comparison is strict, so rows dated on the given day are kept. For example, a cutoff of
     * the 10th removes the 9th and earlier.
     */
    public int deleteOldConflictedEntries(LocalDate date) throws SQLException {
        DeleteBuilder<ConflictedEntry, String> deleteBuilder = deleteBuilder();
        deleteBuilder.where().lt("workdate", date);
        return deleteBuilder.delete();
    }
}

/*
 * Shared DAO base for entry-like entities with String keys, whose rows carry a client, a matter, a
 * userfields text column, walled flags and an autoref. It replaces ORMLite's statement executor
 * with one whose update falls back to writing only the autoref. A delete also removes a related
 * client or matter that its DAO reports as deleted, and lookups that load only _id serve
 * validation and user field matching. Delete reads the static DatabaseHelper, so initHelper must
 * have run first.
 */
package com.telvofen.time.dao;

import com.telvofen.time.core.model.entity.GenericEntry;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ObjectCache;
import com.j256.ormlite.db.DatabaseType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.StatementExecutor;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.table.TableInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public abstract class GenericEntryDao<T extends GenericEntry> extends BaseDteDAO<T, String> {

    protected GenericEntryDao(
            ConnectionSource connectionSource,
            Class<T> dataClass) throws SQLException {

        super(connectionSource, dataClass);
    }

    @Override
    public void initialize() throws SQLException {
        super.initialize();

        // super.initialize builds tableInfo and its own executor, so this replacement must come
        // after it to take effect.
        statementExecutor = new CustomStatementExecutor(databaseType, tableInfo, this);
    }

    @Override
    public int delete(T data) throws SQLException {
        // The entry row is deleted first; its client or matter is then deleted only when isDeleted
        // is true for that primary key. The result counts only the entry rows deleted.
        int result = super.delete(data);

        if (data.getClient() != null) {
            IDatabaseHelper helper = DatabaseHelper.getHelper();
            if (helper.getClientDAO().isDeleted(data.getClient().getPrimaryKey())) {
                helper.getClientDAO().delete(data.getClient());
            }
        }
        if (data.getMatter() != null) {
            IDatabaseHelper helper = DatabaseHelper.getHelper();
            if (helper.getMatterDAO().isDeleted(data.getMatter().getPrimaryKey())) {
                helper.getMatterDAO().delete(data.getMatter());
            }
        }

        return result;
    }

    /**
     * Finds entries whose column matches the given LIKE pattern, loading only the ID column.
     *
     * @param columnName Name of the column to find by
     * @param value      Value of the column
     *
     * @return List of entries with only ID field set
     */
    public List<T> getGenericEntriesForValidation(String columnName, String value) throws SQLException {
        // Only _id is selected, so other fields of the returned objects stay unset. value is bound
        // through a SelectArg, so any % or _ in it acts as a LIKE wildcard.
        return queryBuilder()
                .selectColumns("_id")
                .where()
                .like(columnName, new SelectArg(SqlType.STRING, value))
                .query();
    }


    public List<T> getGenericEntriesForUserFieldValue(int fieldId, String userFieldKeysPartJson)
            throws SQLException {

        // Example: fieldId 7 and part X give "u7":"X", which the LIKE below must find anywhere
        // inside userfields. The escaped result is pasted into the SQL text, not bound.
        String constraint = getConstraintEscaped("\"u" + fieldId + "\":\"" + userFieldKeysPartJson + "\"");

        return queryBuilder()
                .selectColumns("_id")
                .where()
                // LIKE must be used with wildcards, we use escape character to escape the wildcards in our value
                .raw("userfields LIKE '%" + constraint + "%' ESCAPE '~'")
                .query();
    }

    public int updateGenericEntriesWalledUpdateRequiredFlag(List<T> entries) throws SQLException {
        // An empty list returns 0 without a query. Otherwise only those of the given IDs whose
        // rows are already synchronized get the flag, so the count can be smaller than the list.
        if (entries.size() > 0) {
            List<Object> uniqueIds = new ArrayList<>();
            for (T e : entries) {
                uniqueIds.add(e.getId());
            }
            UpdateBuilder<T, String> updater = updateBuilder();
            updater.updateColumnValue("walledupdaterequired", true);
            updater.where()
                    .eq("isSynchronized", true)
                    .and()
                    .in("_id", uniqueIds);

            return updater.update();
        }

        return 0;
    }

    public List<T> getGenericEntriesWhereWalledUpdateRequired() throws SQLException {
        Where<T, String> where = queryBuilder().where();

        // Returns rows that carry the flag set above and are still synchronized.
        return where
                .eq("walledupdaterequired", true)
                .and()
                .eq("isSynchronized", true)
                .query();
    }

    /**
     * Overrides only update; the mapped update is built on the first call and reused for every
     * later one.
     */
    private class CustomStatementExecutor extends StatementExecutor<T, String> {

        private GenericEntryMappedUpdate<T, String> mappedUpdate;

        public CustomStatementExecutor(
                DatabaseType databaseType,
                TableInfo<T, String> tableInfo,
                Dao<T, String> dao) {

            super(databaseType, tableInfo, dao);
        }

        @Override
        public int update(DatabaseConnection databaseConnection, T data, ObjectCache objectCache) throws SQLException {
            if (mappedUpdate == null) {
                mappedUpdate = GenericEntryMappedUpdate.build(GenericEntryDao.this.databaseType,
                        GenericEntryDao.this.tableInfo);
            }
            int value = mappedUpdate.update(databaseConnection, data, objectCache);

            // If the mapped update changed no rows, still store the autoref for the entry
            // as long as it is not synchronized.
            if (value <= 0) {
                // This fallback matches only an unsynchronized row with the same _id, so its count
                // can also be 0, and that count is what update returns.
                UpdateBuilder<T, String> mappedAutoRefUpdate = GenericEntryDao.this.updateBuilder();
                mappedAutoRefUpdate.where()
                        .eq("_id", data.getId())
                        .and()
                        .eq("isSynchronized", false);

                mappedAutoRefUpdate.updateColumnValue("autoref", data.getAutoRef());
                value = mappedAutoRefUpdate.update();
            }
            return value;
        }
    }
}

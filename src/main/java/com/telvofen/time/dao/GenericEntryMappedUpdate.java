/*
 * Builds and runs an ORMLite update for GenericEntry rows that only overwrites a row when the
 * stored copy is not newer than the object being saved. build walks the table's fields once to
 * find the version, modifydate and isSynchronized fields. It then walks them again in the same
 * order to write the SET list and record each argument's FieldType in placeholder order. It ends
 * with a WHERE clause on id, the optional version, and (modifydate <= ? OR isSynchronized = 1).
 * update fills those arguments from the object, bumps the version, runs the statement and, when
 * rows changed, writes the new version back and refreshes any other cached copy.
 */
package com.telvofen.time.dao;

import com.telvofen.time.core.model.entity.GenericEntry;
import com.j256.ormlite.dao.ObjectCache;
import com.j256.ormlite.db.DatabaseType;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.stmt.mapped.BaseMappedStatement;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.table.TableInfo;

import java.sql.SQLException;
import java.util.List;

public class GenericEntryMappedUpdate<T extends GenericEntry, ID> extends BaseMappedStatement<T, ID> {
    /**
     * Version field found during build, or null when the table has none; when null no version is
     * incremented or compared.
     */
    private final FieldType versionFieldType;
    /** index in the _arg array of the version of the object */
    private final int versionFieldTypeIndex;
    private final FieldType modifiedDateFieldType;
    /**
     * Written literally into the SQL as the isSynchronized value that lets an update through
     * whatever the modify dates are.
     */
    private static final int SYNCHRONIZED = 1;

    /**
     * Private so instances come only from build, which makes the argument array line up with the
     * placeholders in the statement.
     */
    private GenericEntryMappedUpdate(TableInfo<T, ID> tableInfo, String statement, FieldType[] argFieldTypes,
                              FieldType versionFieldType, int versionFieldTypeIndex, FieldType modifiedDateFieldType)  {
        super(tableInfo, statement, argFieldTypes);
        this.versionFieldType = versionFieldType;
        this.versionFieldTypeIndex = versionFieldTypeIndex;
        this.modifiedDateFieldType = modifiedDateFieldType;
    }

    /**
     * Throws SQLException without an id field and RuntimeException when no updatable field has the
     * Java name modifydate or isSynchronized, compared case-insensitively. Example: updatable
     * fields name, version, modifydate, isSynchronized give UPDATE t SET name = ?, version = ?,
     * modifydate = ?, isSynchronized = ? WHERE id = ? AND version = ? AND (modifydate <= ? OR
     * isSynchronized = 1) with seven argument types.
     */
    public static <T extends GenericEntry, ID> GenericEntryMappedUpdate<T, ID> build(DatabaseType databaseType, TableInfo<T, ID> tableInfo)
            throws SQLException {
        // need to have an id field
        FieldType idField = tableInfo.getIdField();
        if (idField == null) {
            throw new SQLException("Cannot update " + tableInfo.getDataClass()
                    + " because it doesn't have an id field");
        }
        StringBuilder sb = new StringBuilder(64);
        appendTableName(databaseType, sb, "UPDATE ", tableInfo.getTableName());
        // get all of the fields
        FieldType[] fieldTypes = tableInfo.getFieldTypes();
        // build the set statements first
        int versionFieldTypeIndex = -1;
        int argFieldC = 0;
        FieldType isSynchronizedField = null;
        FieldType versionFieldType = null;
        FieldType modifiedDateField = null;
        // The first pass only counts updatable fields and finds the special ones; the version
        // index is its position among updatable fields, which equals its SET slot because the
        // second pass uses the same filter and order.
        for (FieldType fieldType : fieldTypes) {
            if (isFieldUpdatable(fieldType, idField)) {
                if (fieldType.isVersion()) {
                    versionFieldTypeIndex = argFieldC;
                    versionFieldType = fieldType;
                }

                if (fieldType.getField().getName().equalsIgnoreCase("modifydate")) {
                    modifiedDateField = fieldType;
                }
                if (fieldType.getField().getName().equalsIgnoreCase("isSynchronized")) {
                    isSynchronizedField = fieldType;
                }
                argFieldC++;
            }
        }
        int argFieldD = argFieldC;
        argFieldD++; // id field
        if (versionFieldType != null) {
            argFieldD++; // version field
        }

        // Sized for N SET arguments, the id, the version when present, and the modifydate
        // comparison; isSynchronized is compared with an inlined constant and takes no slot. E.g.
        // N = 4 with a version gives 4 + 1 + 1 + 1 = 7.
        FieldType[] argFieldTypes = new FieldType[argFieldD + 1];
        FieldType[] argFieldTypes1 = tableInfo.getFieldTypes();
        argFieldC = 0;
        boolean first = true;
        // Repeats the first pass's filter so argFieldTypes[i] is the type of the i-th SET
        // placeholder.
        for (FieldType fieldType : argFieldTypes1) {
            if (isFieldUpdatable(fieldType, idField)) {
                if (first) {
                    sb.append("SET ");
                    first = false;
                } else {
                    sb.append(", ");
                }
                appendFieldColumnName(databaseType, sb, fieldType, null);
                argFieldTypes[argFieldC] = fieldType;
                sb.append("= ?");
                argFieldC++;
            }
        }
        sb.append(' ');
        appendWhereFieldEq(databaseType, idField, sb, null);
        // WHERE arguments follow the SET ones in placeholder order: id, then version, then
        // modifydate.
        int inDex = argFieldC;
        argFieldTypes[inDex++] = idField;
        // The version compared here is read from the object before update changes it, so a row
        // whose version was changed elsewhere matches nothing.
        if (versionFieldType != null) {
            sb.append(" AND ");
            appendFieldColumnName(databaseType, sb, versionFieldType, null);
            sb.append("= ?");
            argFieldTypes[inDex++] = versionFieldType;
        }

        // A missing modifydate field aborts the build, so no statement is created without the
        // freshness guard.
        if (modifiedDateField == null) {
            throw new RuntimeException("modifydate field could not be found");
        }
        // A row changes only when its stored modify date is not later than the object's, or the
        // stored row is marked synchronized; otherwise update reports zero rows.
        sb.append(" AND (");
        appendFieldColumnName(databaseType, sb, modifiedDateField, null);
        sb.append("<= ?");
        argFieldTypes[inDex++] = modifiedDateField;

        if (isSynchronizedField == null) {
            throw new RuntimeException("isSynchronized field could not be found");
        }
        sb.append(" OR ");
        appendFieldColumnName(databaseType, sb, isSynchronizedField, null);
        sb.append(String.format("= %s)", SYNCHRONIZED));

        return new GenericEntryMappedUpdate<>(tableInfo, sb.toString(), argFieldTypes, versionFieldType, versionFieldTypeIndex, modifiedDateField);

    }

    /**
     * Update the object in the database.
     */
    public int update(DatabaseConnection databaseConnection, T data, ObjectCache objectCache) throws SQLException {
        try {
            // there is always at least the id field as an argument
            if (argFieldTypes.length <= 1) {
                return 0;
            }
            // getFieldObjects converts the object's value for each argFieldTypes entry, so args
            // lines up with the placeholders, including the modify date used in the WHERE
            // comparison.
            Object[] args = getFieldObjects(data);
            Object newVersion = null;
            if (versionFieldType != null) {
                // if we have versions then we need to increment it here
                Object version = versionFieldType.extractJavaFieldValue(data);
                // Only the SET slot receives the next version; the WHERE slot still holds the
                // current one, so a concurrent change makes the update hit zero rows.
                newVersion = versionFieldType.moveToNextValue(version);
                args[versionFieldTypeIndex] = versionFieldType.convertJavaFieldToSqlArgValue(newVersion);
            }

            // rowC is 0 when the id, version or modify-date condition fails, and that count is
            // what the caller gets back.
            int rowC = databaseConnection.update(statement, args, argFieldTypes);

            // ROWS CHANGED WHEN UPDATED SO PUT IN CACHE WITH MODIFIED DATA
            if (rowC > 0) {
                // The object's version is advanced only after a successful write, so a failed
                // update leaves it unchanged for a retry.
                if (newVersion != null) {
                    // if we have updated the version # then we need to do this
                    versionFieldType.assignField(data, newVersion, false, null);
                }
                if (objectCache != null) {
                    // if we've changed something then see if we need to update our cache
                    Object id = idField.extractJavaFieldValue(data);
                    T cachedData = objectCache.get(clazz, id);
                    // When the cache holds a different instance for the same id, every non-id
                    // field is copied into it so later cache reads see the saved values; if the
                    // cached instance is this object nothing needs copying.
                    if (cachedData != null && cachedData != data) {
                        for (FieldType fieldType : tableInfo.getFieldTypes()) {
                            if (fieldType != idField) {
                                fieldType.assignField(cachedData, fieldType.extractJavaFieldValue(data), false, objectCache);
                            }
                        }
                    }
                }
            }
            logger.debug("update data with statement '{}' and {} args, changed {} rows", statement, args.length, rowC);
            if (args.length > 0) {
                // need to do the (Object) cast to force args to be a single object
                logger.trace("update arguments: {}", (Object) args);
            }
            return rowC;
        } catch (SQLException e) {
            // Wraps database errors with the object and statement text, keeping the original
            // exception as the cause.
            throw SqlExceptionUtil.create("Unable to run update stmt on object " + data + ": " + statement, e);
        }
    }

    /**
     * Append the table-name portion of the query.
     */
    private static void appendTableName(DatabaseType databaseType, StringBuilder sb, String prefix, String tableName) {
        // The prefix is optional; the escaped name is followed by a space so the SET clause can be
        // appended directly.
        if (prefix != null) {
            sb.append(prefix);
        }
        databaseType.appendEscapedEntityName(sb, tableName);
        sb.append(' ');
    }

    /**
     * Excludes the id, which appears only in the WHERE clause, foreign collections, which have no
     * column, and read-only fields; both passes in build need the same answer for each field.
     */
    private static boolean isFieldUpdatable(FieldType fieldType, FieldType idField) {
        if (fieldType == idField) {
            return false;
        } else if (fieldType.isForeignCollection()) {
            return false;
        } else if (fieldType.isReadOnly()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Appends the field-name = ? WHERE portion of the query.
     */
    private static void appendWhereFieldEq(DatabaseType databaseType, FieldType idField, StringBuilder sb, List<FieldType> argFieldTypes) {
        sb.append("WHERE ");
        appendFieldColumnName(databaseType, sb, idField, argFieldTypes);
        sb.append("= ?");
    }

    private static void appendFieldColumnName(DatabaseType databaseType, StringBuilder sb, FieldType fieldType, List<FieldType> argFieldTypes) {
        databaseType.appendEscapedEntityName(sb, fieldType.getColumnName());
        // Every call in this class passes null, so build records argument order in its own array
        // instead of this list.
        if (argFieldTypes != null) {
            argFieldTypes.add(fieldType);
        }
        sb.append(' ');
    }
}

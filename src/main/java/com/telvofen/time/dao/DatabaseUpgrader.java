/*
 * Moves an existing database forward one version step at a time: it adds columns with raw ALTER
 * TABLE statements, creates tables added in later versions, installs a trigger, and runs a comment
 * migration. DatabaseHelper.onUpgrade calls upgradeDatabase with the stored version. The private
 * addColumn overloads turn an ORM data type into each statement. An ALTER TABLE failure is logged
 * and skipped, so a column that already exists does not stop the upgrade, while a
 * createTableIfNotExists failure propagates as SQLException.
 */
package com.telvofen.time.dao;

import android.text.TextUtils;

import com.telvofen.time.core.model.entity.CapturedTime;
import com.telvofen.time.core.model.entity.Client;
import com.telvofen.time.core.model.entity.ConflictedEntry;
import com.telvofen.time.core.model.entity.Contact;
import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.model.entity.EntryTemplate;
import com.telvofen.time.core.model.entity.Exclusion;
import com.telvofen.time.core.model.entity.Matter;
import com.telvofen.time.core.model.entity.Operator;
import com.telvofen.time.core.model.entity.ProposedEntry;
import com.telvofen.time.core.model.entity.Setting;
import com.telvofen.time.core.model.entity.UserFieldValue;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.dao.util.migration.CommentMigrationTool;
import com.telvofen.time.db.SQLiteDatabaseHolder;
import com.telvofen.time.utils.TriggersUtils;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Holds no state; each call works only on the database and connection source it is given.
 */
@Deprecated
final class DatabaseUpgrader {

    private static final Logger LOG = Logger.getLogger(
            DatabaseUpgrader.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());

    private DatabaseUpgrader() {
    }

    /**
     * Receives only the stored version, never the target, so every step after oldVersion up to the
     * last case runs, whatever newVersion onUpgrade was given.
     */
    public static void upgradeDatabase(
            SQLiteDatabaseHolder database,
            ConnectionSource connectionSource,
            int oldVersion) throws SQLException {

        // The cases have no break, so execution starts at the first step the database lacks and
        // falls through every later one. For example, oldVersion 5 starts at case 6 and runs cases
        // 6 to 13. Case 12 shares the step of case 13, so oldVersion 11 runs that step, and an
        // oldVersion at or beyond the last step runs nothing.
        switch (oldVersion + 1) {
            // Every column in this step is NOT NULL with DEFAULT '0'. SQLite requires a non-null
            // default when ALTER TABLE adds a NOT NULL column, and existing rows take that 0.
            case 2:
                // Update to 2 version
                addColumn(connectionSource, "Client", "iswalled", DataType.BOOLEAN, Client.class,
                        false, "0");
                addColumn(connectionSource, "Matter", "iswalled", DataType.BOOLEAN, Matter.class,
                        false, "0");
                addColumn(connectionSource, "UserFieldValue", "iswalled", DataType.BOOLEAN,
                        UserFieldValue.class, false, "0");
                addColumn(connectionSource, "Operator", "iswalled", DataType.BOOLEAN, Operator.class,
                        false, "0");
                addColumn(connectionSource, "Client", "isrestricted", DataType.BOOLEAN,
                        Client.class, false, "0");
                addColumn(connectionSource, "Matter", "isrestricted", DataType.BOOLEAN,
                        Matter.class, false, "0");
                addColumn(connectionSource, "UserFieldValue", "isrestricted", DataType.BOOLEAN,
                        UserFieldValue.class, false, "0");
                addColumn(connectionSource, "UserFieldValue", "isdefault", DataType.BOOLEAN,
                        UserFieldValue.class, false, "0");
                addColumn(connectionSource, "Entry", "iswalled", DataType.BOOLEAN, Entry.class, false, "0");
                addColumn(connectionSource, "EntryTemplate", "iswalled", DataType.BOOLEAN,
                        EntryTemplate.class, false, "0");
                addColumn(connectionSource, "Entry", "walledupdaterequired", DataType.BOOLEAN,
                        Entry.class, false, "0");
                addColumn(connectionSource, "EntryTemplate", "walledupdaterequired", DataType.BOOLEAN,
                        EntryTemplate.class, false, "0");
            case 3:
                TableUtils.createTableIfNotExists(connectionSource, CapturedTime.class);
                TableUtils.createTableIfNotExists(connectionSource, ProposedEntry.class);

                // The five-argument overload adds a nullable column with no default, so rows
                // already stored read NULL, here and in each later step that uses it.
                addColumn(connectionSource, "Setting", "note", DataType.STRING, Setting.class);

                database.getDatabase().execSQL(TriggersUtils.getTriggerForCaptureAccessLost());
            case 4:
                addColumn(connectionSource, "ConflictedEntry", "iswalled", DataType.BOOLEAN,
                        Entry.class, false, "0");
                addColumn(connectionSource, "ConflictedEntry", "walledupdaterequired", DataType.BOOLEAN,
                        Entry.class, false, "0");
            case 5:
                addColumn(connectionSource, "EntryTemplate", "lastused", DataType.STRING,
                        EntryTemplate.class);
            case 6:
                // Entry
                addColumn(connectionSource, "Entry", "captureeventtypeid", DataType.INTEGER,
                        Entry.class);

                // Conflicted entry
                addColumn(connectionSource, "ConflictedEntry", "captureeventtypeid", DataType.INTEGER,
                        ConflictedEntry.class);
                // templates will not be updated
            case 7:
                // The Exclusion table is created only if absent. isexcluded is nullable with no
                // default, so proposed entries already stored hold NULL there rather than 0.
                TableUtils.createTableIfNotExists(connectionSource, Exclusion.class);
                addColumn(connectionSource, "ProposedEntry", "isexcluded", DataType.BOOLEAN,
                        ProposedEntry.class);
            case 8:
                // CapturedTime
                addColumn(connectionSource, "CapturedTime", "utcstart", DataType.STRING,
                        CapturedTime.class);
                addColumn(connectionSource, "CapturedTime", "utcstop", DataType.STRING,
                        CapturedTime.class);

                // ConflictedEntry
                addColumn(connectionSource, "ConflictedEntry", "utcintervals", DataType.SERIALIZABLE,
                        ConflictedEntry.class);
                addColumn(connectionSource, "ConflictedEntry", "utcoffset", DataType.INTEGER,
                        ConflictedEntry.class);

                // Entry
                addColumn(connectionSource, "Entry", "utcintervals", DataType.SERIALIZABLE,
                        Entry.class);
                addColumn(connectionSource, "Entry", "utcoffset", DataType.INTEGER,
                        Entry.class);

                // EntryTemplate
                addColumn(connectionSource, "EntryTemplate", "utcintervals", DataType.SERIALIZABLE,
                        EntryTemplate.class);
                addColumn(connectionSource, "EntryTemplate", "utcoffset", DataType.INTEGER,
                        EntryTemplate.class);
            case 9:
                TableUtils.createTableIfNotExists(connectionSource, Contact.class);
            // istemp is added as nullable but with DEFAULT '0', so existing rows still read 0.
            case 10:
                // Client
                addColumn(connectionSource, "Client", "istemp", DataType.BOOLEAN, Client.class, true,
                        "0");
                // Matter
                addColumn(connectionSource, "Matter", "istemp", DataType.BOOLEAN, Client.class, true,
                        "0");
            case 11:
                // Entry
                addColumn(connectionSource, "Entry", "timecardid",  DataType.STRING, Entry.class);
                // EntryTemplate
                addColumn(connectionSource, "EntryTemplate", "timecardid",  DataType.STRING, EntryTemplate.class);
                // ConflictedEntry
                addColumn(connectionSource, "ConflictedEntry", "timecardid",  DataType.STRING, ConflictedEntry.class);
            case 12:
            case 13:
                // Entry
                addColumn(connectionSource, "Entry", "comment", DataType.STRING, Entry.class);
                // EntryTemplate
                addColumn(connectionSource, "EntryTemplate", "comment", DataType.STRING, EntryTemplate.class);
                // ConflictedEntry
                addColumn(connectionSource, "ConflictedEntry", "comment", DataType.STRING, ConflictedEntry.class);
                // Runs only after the comment column exists in all three tables, once per table on
                // the raw database.
                CommentMigrationTool.moveCommentIntoSeparateColumn("Entry", database);
                CommentMigrationTool.moveCommentIntoSeparateColumn("EntryTemplate", database);
                CommentMigrationTool.moveCommentIntoSeparateColumn("ConflictedEntry", database);
            // oldVersion 0 lands here too, since there is no case 1, so nothing runs for it.
            default:
                break;
        }
    }

    /**
     * ALTER TABLE database NAME ADD COLUMN new column's name datatype NOT NULL DEFAULT 'default value'
     *
     * @param nullable     if false, the column is declared NOT NULL
     * @param defaultValue no DEFAULT clause is added when null or empty
     */
    private static <T> void addColumn(
            ConnectionSource connectionSource,
            String tableName,
            String columnName,
            DataType ormType,
            Class<T> clazz,
            boolean nullable,
            String defaultValue) {

        String sqlType;

        // BOOLEAN maps to SMALLINT; DATE, STRING and SERIALIZABLE map to VARCHAR; INTEGER maps to
        // INT; LONG maps to LONG. Any other type throws here, outside the try below, so that
        // exception is not swallowed and ends upgradeDatabase.
        switch (ormType) {
            case BOOLEAN:
                sqlType = "SMALLINT";
                break;

            case DATE:
            case STRING:
            case SERIALIZABLE:
                sqlType = "VARCHAR";
                break;

            case INTEGER:
                sqlType = "INT";
                break;

            case LONG:
                sqlType = "LONG";
                break;

            default:
                throw new IllegalArgumentException("Unknown column type");
        }

        StringBuilder command = new StringBuilder();
        // Example: Client, istemp, BOOLEAN, nullable, default 0 builds ALTER TABLE 'Client' ADD
        // COLUMN 'istemp' SMALLINT DEFAULT '0'; The names and the default are pasted between
        // single quotes unescaped, so none of them may contain a single quote.
        command.append("ALTER TABLE '")
                .append(tableName)
                .append("' ADD COLUMN '")
                .append(columnName)
                .append("' ")
                .append(sqlType);

        if (!nullable) {
            command.append(" NOT NULL");
        }
        if (!TextUtils.isEmpty(defaultValue)) {
            command.append(" DEFAULT ")
                    .append("'")
                    .append(defaultValue)
                    .append("'");
        }
        command.append(";");

        try {
            // The DAO serves only to run the raw statement, which names its own table, so clazz
            // does not decide which table is altered. A failure, such as SQLite rejecting a
            // duplicate column, is logged as a warning and the upgrade continues.
            DaoManager.createDao(connectionSource, clazz).executeRaw(command.toString());
        } catch (Exception ex) {
            LOG.warn(ex.getMessage(), ex);
        }
    }

    private static <T> void addColumn(
            ConnectionSource connectionSource,
            String tableName,
            String columnName,
            DataType ormType,
            Class<T> clazz) {

        // Adds a nullable column with no DEFAULT clause.
        addColumn(connectionSource, tableName, columnName, ormType, clazz, true, null);
    }
}

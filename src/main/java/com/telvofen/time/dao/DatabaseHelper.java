/*
 * Owns the app's one SQLite open helper: it creates the entity tables and a trigger on a fresh
 * database, hands schema upgrades to DatabaseUpgrader, and clears either all tables or a fixed
 * subset. A static instance is set once by initHelper, read by getHelper and nulled by
 * releaseHelper, so initHelper must run before any code asks for a DAO. DAOs are built lazily by
 * reflection and cached per DAO class in a concurrent map. The cache is emptied on close and after
 * a successful upgrade, so the next request builds fresh DAOs.
 */
package com.telvofen.time.dao;

import android.content.Context;

import com.telvofen.time.core.model.entity.Billable;
import com.telvofen.time.core.model.entity.BillableCategory;
import com.telvofen.time.core.model.entity.CapturedTime;
import com.telvofen.time.core.model.entity.Client;
import com.telvofen.time.core.model.entity.Color;
import com.telvofen.time.core.model.entity.CommonValidation;
import com.telvofen.time.core.model.entity.ConflictedEntry;
import com.telvofen.time.core.model.entity.Contact;
import com.telvofen.time.core.model.entity.CustomColumn;
import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.model.entity.EntryTemplate;
import com.telvofen.time.core.model.entity.EventLog;
import com.telvofen.time.core.model.entity.Exclusion;
import com.telvofen.time.core.model.entity.Group;
import com.telvofen.time.core.model.entity.GroupMember;
import com.telvofen.time.core.model.entity.Matter;
import com.telvofen.time.core.model.entity.Narrative;
import com.telvofen.time.core.model.entity.Operator;
import com.telvofen.time.core.model.entity.ProposedEntry;
import com.telvofen.time.core.model.entity.Setting;
import com.telvofen.time.core.model.entity.SyncParameter;
import com.telvofen.time.core.model.entity.Timekeeper;
import com.telvofen.time.core.model.entity.Translation;
import com.telvofen.time.core.model.entity.UserFieldEntity;
import com.telvofen.time.core.model.entity.UserFieldValue;
import com.telvofen.time.core.utils.DatePersister;
import com.telvofen.time.core.utils.DateTimePersister;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.core.utils.StringBuilderPersister;
import com.telvofen.time.dao.util.ContextDbConfigSupplier;
import com.telvofen.time.db.OrmLiteSqliteOpenHelper;
import com.telvofen.time.db.SQLiteDatabaseHolder;
import com.telvofen.time.utils.TriggersUtils;
import com.j256.ormlite.field.DataPersisterManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper implements IDatabaseHelper {

    private static final Logger LOG = Logger.getLogger(
            DatabaseHelper.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());

    /**
     * Null until initHelper runs and again after releaseHelper; getHelper returns it as is, so a
     * caller that runs before initialization receives null.
     */
    private static DatabaseHelper databaseHelper;

    /**
     * Keyed by the DAO class passed to getDaoImpl; a ConcurrentHashMap lets the unlocked first
     * lookup there run while another thread writes under the lock.
     */
    private Map<Class<?>, BaseDteDAO<?, ?>> daoImpls = new ConcurrentHashMap<>();

     /**
      * Holds 25 entity classes, which createTables, dropTables and clearAllTables walk front to
      * back. onUpgrade does not read this list, so a new entity must be added here for fresh
      * databases and separately in DatabaseUpgrader for existing ones.
      */
     private Class<?>[] tables = {   CommonValidation.class, Operator.class,
            Timekeeper.class, Billable.class, BillableCategory.class, Client.class,
            Color.class, CustomColumn.class,  EventLog.class, Matter.class,
            Setting.class, SyncParameter.class, Translation.class, Narrative.class,
            UserFieldEntity.class, UserFieldValue.class, Entry.class, EntryTemplate.class,
            ConflictedEntry.class, Group.class, GroupMember.class, ProposedEntry.class,
            CapturedTime.class, Exclusion.class, Contact.class};

    /**
     * Reads the name with extension, the version and the password from the same per-context
     * config; the two null arguments are passed through to the superclass unchanged.
     */
    public DatabaseHelper(Context context) {
        super(context, ContextDbConfigSupplier.INSTANCE.getDbConfig(context).getNameExt(),
                null, ContextDbConfigSupplier.INSTANCE.getDbConfig(context).getVersion(),
                null, ContextDbConfigSupplier.INSTANCE.getDbConfig(context).getPassword());
    }

    /**
     * Same as the one-argument constructor, except that keyKey is passed where that constructor
     * passes the configured password.
     */
    public DatabaseHelper(Context context, String keyKey){
        super(context, ContextDbConfigSupplier.INSTANCE.getDbConfig(context).getNameExt(),null,
                ContextDbConfigSupplier.INSTANCE.getDbConfig(context).getVersion(), null, keyKey);
    }

    public static DatabaseHelper getHelper(){
        return databaseHelper;
    }

    /**
     * Only the first call creates the helper; a later call keeps the existing instance and logs an
     * error with a new RuntimeException so the log carries the caller's stack trace.
     */
    public static void initHelper(Context context) {
        if (databaseHelper == null) {
            databaseHelper = OrmLiteSqliteOpenHelper.getHelper(context,
                    ContextDbConfigSupplier.INSTANCE.getDbConfig(context).getPassword(),
                    DatabaseHelper.class);
        } else {
            LOG.error("Reinitialization of database helper", new RuntimeException());
        }
    }

    /**
     * Releases through the superclass first and then nulls the static field, so a later initHelper
     * creates a new helper instead of logging a reinitialization error.
     */
    public static void releaseHelper() {
        OrmLiteSqliteOpenHelper.releaseHelper();
        databaseHelper = null;
    }

    private void clearDAO() {
        daoImpls.clear();
    }

    @Override
    public void onCreate(SQLiteDatabaseHolder database, ConnectionSource connectionSource) {

        try {
            // Persisters are registered before any table is created, so the DateTime, Date and
            // StringBuilder field types are known when createTables builds the table definitions.
            // The trigger comes after all the tables, because SQLite cannot create a trigger on a
            // table that does not exist yet.
            DataPersisterManager.registerDataPersisters(DateTimePersister.getSingleton());
            DataPersisterManager.registerDataPersisters(DatePersister.getSingleton());
            DataPersisterManager.registerDataPersisters(StringBuilderPersister.getSingleton());

            createTables();
            createTriggers(database);
        } catch (SQLException e) {
            LOG.error("Error when creating database tables", e);
            // A failure in table or trigger creation ends onCreate with this unchecked exception,
            // after the cause is logged.
            throw new IllegalStateException("Database not created properly");
        }
    }

    /**
     * Creates the tables in array order; the first failure throws and ends the loop, and the
     * tables created before it stay in place.
     */
    private void createTables() throws SQLException  {
        for (Class<?> table: tables) {
            TableUtils.createTable(connectionSource, table);
        }
    }

    private void createTriggers(SQLiteDatabaseHolder database)  {
        // Runs the TriggersUtils SQL as a single raw statement. DatabaseUpgrader runs the same
        // statement when an old database passes its step to version 3, so new and upgraded
        // databases both end with this trigger.
        database.getDatabase().execSQL(TriggersUtils.getTriggerForCaptureAccessLost());

        LOG.debug("Trigger are added to database");
    }

    private void dropTables() throws SQLException {
        for (Class<?> table: tables) {
            // Passing true makes ORMLite ignore drop errors, so a table that is already gone does
            // not stop the loop.
            TableUtils.dropTable(connectionSource, table, true);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabaseHolder sqldb, ConnectionSource cs, int oldVersion, int newVersion) {

        // Only a forward change runs anything; equal versions or a downgrade leave the schema and
        // the DAO cache alone. Example: oldVersion 9 and newVersion 13 hand 9 to DatabaseUpgrader,
        // which starts at its step for version 10.
        if (newVersion > oldVersion) {
            try {

                DatabaseUpgrader.upgradeDatabase(sqldb, cs, oldVersion);
                LOG.debug("Database upgraded from version " + oldVersion + " to version " + newVersion);
                // Reached only when the upgrade returns normally, so the next getter builds a DAO
                // after the schema change rather than returning one made before it.
                clearDAO();
            } catch (SQLException e) {
                // A SQLException is logged here and not rethrown, and the DAO cache is left as it
                // was.
                LOG.error("Error when upgrading database tables: " + e.getMessage(), e);
            }
        }
    }

    @Override
    public void clearAllTables(){
        try {
            // Takes the same lock as DAO creation in getDaoImpl. clearTable deletes every row but
            // keeps the table. If one table fails, the loop ends, the tables after it keep their
            // rows, and the exception is only logged.
            synchronized (this) {
                for (Class<?> table : tables) {
                    TableUtils.clearTable(connectionSource, table);
                }
            }
        } catch (Exception ex) {
            LOG.error("Error recreate database: " + ex.getMessage(), ex);
        }
    }

    /**
     * Clears only the 11 tables listed below; operator, client, matter, entry, template, captured
     * time and the other tables keep their rows.
     */
    public void clearValidationTables() {
        try {
            synchronized (this) {
                TableUtils.clearTable(connectionSource, CommonValidation.class);
                TableUtils.clearTable(connectionSource, Timekeeper.class);
                TableUtils.clearTable(connectionSource, Billable.class);
                TableUtils.clearTable(connectionSource, BillableCategory.class);
                TableUtils.clearTable(connectionSource, Color.class);
                TableUtils.clearTable(connectionSource, Setting.class);
                TableUtils.clearTable(connectionSource, Translation.class);
                TableUtils.clearTable(connectionSource, Narrative.class);
                TableUtils.clearTable(connectionSource, UserFieldEntity.class);
                TableUtils.clearTable(connectionSource, Group.class);
                TableUtils.clearTable(connectionSource, GroupMember.class);
            }
        } catch (Exception ex) {
            LOG.error("Error cleaning validation tables: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void close() {
        // Closes first, then empties the cache, so a DAO built on the closed connection source is
        // never handed out afterwards.
        super.close();
        clearDAO();
    }

    /**
     * Each getter below passes its own DAO class to getDaoImpl. That class is both the cache key
     * and the class instantiated, so the cast back to it always holds.
     */
    @Override public CommonValidationDAO getCommonValidationDAO() {
        return (CommonValidationDAO)getDaoImpl(CommonValidationDAO.class);
    }

    @Override public BillableDAO getBillableDAO() {
        return (BillableDAO)getDaoImpl(BillableDAO.class);
    }

    @Override public BillableCategoryDAO getBillableCategoryDAO() {
        return (BillableCategoryDAO)getDaoImpl(BillableCategoryDAO.class);
    }

    @Override public ExclusionDAO getExclusionDAO() {
        return (ExclusionDAO)getDaoImpl(ExclusionDAO.class);
    }

    @Override public ClientDAO getClientDAO() {
        return (ClientDAO)getDaoImpl(ClientDAO.class);
    }

    @Override public ColorDAO getColorDAO()   {
        return (ColorDAO)getDaoImpl(ColorDAO.class);
    }

    @Override public CustomColumnDAO getCustomColumnDAO()  {
        return (CustomColumnDAO)getDaoImpl(CustomColumnDAO.class);
    }

    @Override public EventLogDAO getEventLogDAO()  {
        return (EventLogDAO)getDaoImpl(EventLogDAO.class);
    }

    @Override public MatterDAO getMatterDAO()   {
        return (MatterDAO)getDaoImpl(MatterDAO.class);
    }

    @Override public SettingDAO getSettingDAO()   {
        return (SettingDAO)getDaoImpl(SettingDAO.class);
    }

    @Override public SyncParameterDAO getSyncParameterDAO()   {
        return (SyncParameterDAO)getDaoImpl(SyncParameterDAO.class);
    }

    @Override public TranslationDAO getTranslationDAO()   {
        return (TranslationDAO)getDaoImpl(TranslationDAO.class);
    }

    @Override public NarrativeDAO getNarrativeDAO()   {
        return (NarrativeDAO)getDaoImpl(NarrativeDAO.class);
    }

    @Override public UserFieldDAO getUserFieldDAO()   {
        return (UserFieldDAO)getDaoImpl(UserFieldDAO.class);
    }

    @Override public UserFieldValueDAO getUserFieldValueDAO()   {
        return (UserFieldValueDAO)getDaoImpl(UserFieldValueDAO.class);
    }

    @Override public EntryDAO getEntryDAO()   {
        return (EntryDAO)getDaoImpl(EntryDAO.class);
    }

    @Override public EntryTemplateDAO getEntryTemplateDAO()   {
        return (EntryTemplateDAO)getDaoImpl(EntryTemplateDAO.class);
    }

    @Override public ProposedEntryDAO getProposedEntryDAO()   {
        return (ProposedEntryDAO)getDaoImpl(ProposedEntryDAO.class);
    }

    @Override public CapturedTimeDAO getCapturedTimeDAO()   {
        return (CapturedTimeDAO)getDaoImpl(CapturedTimeDAO.class);
    }

    @Override public TimekeeperDAO getTimekeeperDAO()   {
        return (TimekeeperDAO)getDaoImpl(TimekeeperDAO.class);
    }

    @Override public OperatorDAO getOperatorDAO()   {
        return (OperatorDAO)getDaoImpl(OperatorDAO.class);
    }

    @Override public ConflictedEntryDAO getConflictedEntryDAO()   {
        return (ConflictedEntryDAO)getDaoImpl(ConflictedEntryDAO.class);
    }

    @Override public GroupDAO getGroupDAO()   {
        return (GroupDAO)getDaoImpl(GroupDAO.class);
    }

    @Override public GroupMemberDAO getGroupMemberDAO()   {
        return (GroupMemberDAO)getDaoImpl(GroupMemberDAO.class);
    }

    @Override public ContactDAO getContactDAO()   {
        return (ContactDAO)getDaoImpl(ContactDAO.class);
    }

    /**
     * Double-checked lookup: the first get runs without a lock, which covers the usual case of an
     * already cached DAO. The second get, under the lock, stops two threads from both building a
     * DAO for the same class.
     */
    private BaseDteDAO<?, ?> getDaoImpl(Class<?> iface) {
        BaseDteDAO<?, ?> ret = daoImpls.get(iface);
        if (ret == null) {
            synchronized (this) {
                ret = daoImpls.get(iface);
                if (ret == null) {
                    try {
                        // Looks up the constructor that takes a ConnectionSource with
                        // getDeclaredConstructor, so it may be protected, as ExclusionDAO's is;
                        // these DAOs share this package, so the constructor is reachable.
                        BaseDteDAO<?, ?> dao
                                = (BaseDteDAO)iface.getDeclaredConstructor(ConnectionSource.class)
                                                   .newInstance(getConnectionSource());
                        daoImpls.put(iface, dao);
                        ret = dao;
                    }
                    catch (Exception ex) {
                        // Any reflective or SQL failure is rethrown unchecked, and nothing is
                        // cached, so the next call tries again.
                        throw new RuntimeException(ex);
                    }
                }
            }
        }
        return ret;
    }
}

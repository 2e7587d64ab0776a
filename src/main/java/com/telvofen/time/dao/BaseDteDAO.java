/*
 * Extends the ORMLite base DAO with one save routine that chooses between delete and
 * create-or-update from the entity's runtime type and flags. It also adds a helper that escapes
 * text for LIKE patterns and a way to empty the table. createOrUpdateOrDeleteEntity sends the
 * entity to one of three private methods, each returning the number of changed rows. Any exception
 * is logged and becomes a result of 0.
 */
package com.telvofen.time.dao;

import com.telvofen.time.core.model.entity.EntryTemplate;
import com.telvofen.time.core.model.entity.GenericEntry;
import com.telvofen.time.core.model.entity.PersistentEntity;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.utils.ExceptionHandler;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import org.apache.log4j.Logger;

public abstract class BaseDteDAO<T, ID> extends BaseDaoImpl<T, ID> {
    private static final Logger LOG = Logger.getLogger(BaseDteDAO.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());

    public static final String DEFAULT_LOGIN = "*";
    public static final int MAX_SQL_VARIABLES = 500;
    /**
     * Escape character used by getConstraintEscaped.
     */
    public static final String ESCAPE_SYMBOL = "~";


    protected BaseDteDAO(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * PersistentEntity is tested before GenericEntry, so an entity that is both takes the
     * validation path. Any exception is passed to ExceptionHandler and the caller sees 0, which is
     * the same result as "nothing changed".
     */
    public int createOrUpdateOrDeleteEntity(T entity) {
        try {
            if (entity instanceof PersistentEntity)
                return createOrUpdateOrDeleteValidation(entity);
            else if (entity instanceof GenericEntry)
                return createOrUpdateOrDeleteEntry(entity);
            else
                return createOrUpdateData(entity);

        } catch (Exception s) {
            LOG.debug("DAO: " + entity.getClass() + " sql exception when createOrUpdateOrDeleteEntity");
            ExceptionHandler.handleException(LOG, s);
        }
        return 0;
    }

    /**
     * A deleted flag removes the row. Otherwise the count is returned only when ORMLite reports a
     * create or an update, so a null status gives 0.
     */
    private int createOrUpdateOrDeleteValidation(T entity) throws SQLException {
        if (((PersistentEntity)entity).isDeleted())
            return delete(entity);
        else {
            CreateOrUpdateStatus createOrUpdateStatus = createOrUpdate(entity);
            if (createOrUpdateStatus != null) {
                if (createOrUpdateStatus.isCreated() || createOrUpdateStatus.isUpdated())
                    return createOrUpdateStatus.getNumLinesChanged();
            }
            return 0;
        }

    }

    private int createOrUpdateOrDeleteEntry(T entity) throws SQLException {
        CreateOrUpdateStatus createOrUpdateStatus;
        // A row is deleted only when it is both marked deleted and already synchronized. A deleted
        // entry that is not yet synchronized is saved through createOrUpdate instead of being
        // removed.
        if (((GenericEntry)entity).isDeleted() && ((GenericEntry)entity).isSynchronized()) {
            // A conflicted entry is left alone and reports 0, unless it is an EntryTemplate, which
            // is deleted even when conflicted.
            if (((GenericEntry)entity).isConflicted() && !(entity instanceof EntryTemplate))
                return 0;
            return delete(entity);
        }
        else {
            createOrUpdateStatus = createOrUpdate(entity);
        }

        if (createOrUpdateStatus != null) {
            if (createOrUpdateStatus.isCreated() || createOrUpdateStatus.isUpdated())
                return createOrUpdateStatus.getNumLinesChanged();
        }
        return 0;
    }

    private int createOrUpdateData(T entity) throws SQLException {
        CreateOrUpdateStatus createOrUpdateStatus = createOrUpdate(entity);

        if (createOrUpdateStatus != null) {
            if (createOrUpdateStatus.isCreated() || createOrUpdateStatus.isUpdated())
                return createOrUpdateStatus.getNumLinesChanged();
        }
        return 0;
    }

    /**
     * Prepares text for a LIKE pattern that uses ~ as its escape character. The ~ is doubled first
     * so that the ~ signs inserted later are not doubled again. Then % and _ get a ~ prefix and
     * single quotes are doubled. For example, 50%_a'b becomes 50~%~_a''b.
     */
    protected String getConstraintEscaped(String constraint) {
        return constraint.replace(ESCAPE_SYMBOL, ESCAPE_SYMBOL+ESCAPE_SYMBOL)
                        .replace("%", ESCAPE_SYMBOL+"%")
                        .replace("_", ESCAPE_SYMBOL+"_")
                        .replace("'", "'" + "'");
    }

    /**
     * Deletes every row of this DAO's table through TableUtils; the table itself remains.
     */
    public void clear() throws SQLException {
        TableUtils.clearTable(getConnectionSource(), dataClass);
    }
}

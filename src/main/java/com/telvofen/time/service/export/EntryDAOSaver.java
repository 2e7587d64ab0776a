/*
 * Saves imported Entry objects to the database and keeps running counts of saved and failed
 * entries; objects of any other type are ignored. Each entry is created or updated first, and then
 * client/matter validation runs on it through the entities creator service.
 */
package com.telvofen.time.service.export;

import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.dao.AbstractDatabaseService;
import com.telvofen.time.dao.DatabaseHelper;
import com.telvofen.time.service.ServiceManager;

import java.sql.SQLException;

import org.apache.log4j.Logger;

public class EntryDAOSaver extends AbstractDatabaseService implements IEntityProcessor {

	private static final Logger LOG = Logger.getLogger(EntryDAOSaver.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());

	private final DatabaseHelper databaseHelper;

	private int savedEntriesCount;

	private int failedEntriesCount;

	public EntryDAOSaver() {
		// The helper is fetched once here and reused by every process call.
		this.databaseHelper = getDatabaseHelper();
		savedEntriesCount = 0;
		failedEntriesCount = 0;
	}

	@Override
	public void process(Object object) {
		if (object instanceof Entry) {
			try {
				// If createOrUpdate throws SQLException, validation is skipped and the entry is
				// counted as failed rather than saved.
				databaseHelper.getEntryDAO().createOrUpdate((Entry) object);
				ServiceManager.getEntitiesCreatorService().handleClientMatterValidation((Entry) object);

				savedEntriesCount++;
			} catch (SQLException ex) {
				LOG.error(ex.getMessage(), ex);
				failedEntriesCount++;
			}
		}
	}

	/**
	 * The counts build up over the instance's lifetime and are never reset, so a fresh saver is
	 * needed for per-import totals.
	 */
	public int totalSavedEntriesCount() {
		return savedEntriesCount;
	}

	public int totalFailedEntriesCount() {
		return failedEntriesCount;
	}
}

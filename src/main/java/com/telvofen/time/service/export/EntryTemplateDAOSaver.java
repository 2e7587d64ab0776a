/*
 * Saves imported EntryTemplate objects through the entry template DAO and then runs client/matter
 * validation on each; objects of other types are ignored.
 */
package com.telvofen.time.service.export;

import com.telvofen.time.core.model.entity.EntryTemplate;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.dao.AbstractDatabaseService;
import com.telvofen.time.dao.BaseDteDAO;
import com.telvofen.time.dao.DatabaseHelper;
import com.telvofen.time.service.ServiceManager;

import org.apache.log4j.Logger;

public class EntryTemplateDAOSaver extends AbstractDatabaseService implements IEntityProcessor {

	private static final Logger LOG = Logger.getLogger(EntryTemplateDAOSaver.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());

	private final DatabaseHelper databaseHelper;

	public EntryTemplateDAOSaver() {
		this.databaseHelper = getDatabaseHelper();
	}

	@Override
	public void process(Object object) {
		if (object instanceof EntryTemplate) {
			BaseDteDAO entryTemplateDAO = databaseHelper.getEntryTemplateDAO();
			EntryTemplate template = (EntryTemplate) object;
			// Unlike EntryDAOSaver, this catches no exception and keeps no counts, so a failure
			// here propagates to whoever is driving the import.
			entryTemplateDAO.createOrUpdateOrDeleteEntity(template);
			ServiceManager.getEntitiesCreatorService().handleClientMatterValidation(template);
		}
	}
}

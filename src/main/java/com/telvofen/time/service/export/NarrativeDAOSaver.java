/*
 * Stores imported Narrative objects through createOrUpdateOrDeleteEntity and ignores other types;
 * it catches nothing and keeps no counts.
 */
package com.telvofen.time.service.export;

import com.telvofen.time.core.model.entity.Narrative;
import com.telvofen.time.dao.AbstractDatabaseService;
import com.telvofen.time.dao.DatabaseHelper;

public class NarrativeDAOSaver extends AbstractDatabaseService implements IEntityProcessor {

	private final DatabaseHelper databaseHelper;

	public NarrativeDAOSaver() {
		this.databaseHelper = getDatabaseHelper();
	}

	@Override
	public void process(Object object) {
		if (object instanceof Narrative) {
			databaseHelper.getNarrativeDAO().createOrUpdateOrDeleteEntity((Narrative) object);
		}
	}
}

/*
 * Saves imported Exclusion objects with createOrUpdate and ignores objects of any other type.
 */
package com.telvofen.time.service.export;

import com.telvofen.time.core.model.entity.Exclusion;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.dao.AbstractDatabaseService;
import com.telvofen.time.dao.DatabaseHelper;

import java.sql.SQLException;

import org.apache.log4j.Logger;

public class ExclusionDAOSaver extends AbstractDatabaseService implements IEntityProcessor {

	private static final Logger LOG = Logger.getLogger(ExclusionDAOSaver.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());

	private final DatabaseHelper databaseHelper;

	public ExclusionDAOSaver() {
		this.databaseHelper = getDatabaseHelper();
	}

	@Override
	public void process(Object object) {
		if (object instanceof Exclusion) {
			try {
				// An SQLException is logged and swallowed, so one failed exclusion does not stop
				// the rest of the import and the caller gets no signal.
				databaseHelper.getExclusionDAO().createOrUpdate((Exclusion) object);
			} catch (SQLException ex) {
				LOG.error(ex.getMessage(), ex);
			}
		}
	}
}

/*
 * Reads numeric sync parameters by id from the database, returning -1 when none is stored or the
 * lookup fails.
 */
package com.telvofen.time.service.impl;

import com.telvofen.time.core.model.entity.SyncParameter;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.dao.AbstractDatabaseService;
import com.telvofen.time.service.SyncParameterService;
import com.telvofen.time.utils.ExceptionHandler;

import org.apache.log4j.Logger;

public class SyncParameterServiceImpl extends AbstractDatabaseService implements SyncParameterService {
	private static final Logger LOG = Logger.getLogger(SyncParameterServiceImpl.class.getSimpleName(),
			TelvoFenLoggerFactory.getInstance());

	/**
	 * Being private, the constructor stops other classes from creating instances with new.
	 */
	private SyncParameterServiceImpl() {
		
	}
	
	@Override
	public long getSyncParameterById(int id) {
		try {
			SyncParameter entity = getDatabaseHelper().getSyncParameterDAO().getSyncParameterById(id);
			if (entity != null) {
				return entity.getValue();
			}
		} catch (Exception e) {
			ExceptionHandler.handleException(LOG, e);			
		}

		// -1 covers both a missing row and a failed query, so callers cannot tell them apart.
		return -1;
	}
	
	
}

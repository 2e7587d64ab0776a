/*
 * Runs a caller's block of database work inside one ORMLite transaction, which commits when the
 * block returns and rolls back when it throws. The result is true on success. Any failure is
 * logged and turned into false, with SQL errors logged at debug level and all other exceptions at
 * error level.
 */
package com.telvofen.time.service.impl;

import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.dao.AbstractDatabaseService;
import com.telvofen.time.service.TransferService;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class TransferServiceImpl extends AbstractDatabaseService implements
		TransferService {

	private static final Logger LOG = Logger.getLogger(
			TransferServiceImpl.class.getSimpleName(),  
			TelvoFenLoggerFactory.getInstance());  
    
	@Override
	public boolean transfer(Callable<Void> callable) {
		try {
			TransactionManager.callInTransaction(getDatabaseHelper()
					.getConnectionSource(), callable);
			return true;
		} catch (SQLException sql) {
			LOG.debug(sql.getMessage(), sql);
			return false;
		} catch (Exception e) {
			LOG.error(e.getMessage(), e); 
		}
		return false;
	}
	
}

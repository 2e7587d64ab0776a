/*
 * Looks up an operator by id through the operator DAO and turns any exception into a handled error
 * and a null result.
 */
package com.telvofen.time.service.impl;

import com.telvofen.time.core.model.entity.Operator;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.dao.AbstractDatabaseService;
import com.telvofen.time.service.OperatorService;
import com.telvofen.time.utils.ExceptionHandler;

import org.apache.log4j.Logger;

public class OperatorServiceImpl extends AbstractDatabaseService implements OperatorService {

	private static Logger LOG = Logger.getLogger(OperatorServiceImpl.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());

    private OperatorServiceImpl() {
        super();
    }

	@Override
	public Operator getOperatorById(String id) {
		try {
            
			return getDatabaseHelper().getOperatorDAO().queryForId(id);
            
		} catch (Exception e) {
            
			ExceptionHandler.handleException(LOG, e);
			return null;
            
		}
	}

}

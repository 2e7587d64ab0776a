/*
 * Turns single-letter codes into validation enums and fetches the common validation master row
 * from its DAO. The private constructor means other classes cannot create instances with new.
 */
package com.telvofen.time.service.impl;

import com.telvofen.time.core.model.entity.CommonValidation;
import com.telvofen.time.core.model.entity.Validation;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.dao.AbstractDatabaseService;
import com.telvofen.time.service.CommonValidationService;
import com.telvofen.time.utils.ExceptionHandler;

import org.apache.log4j.Logger;

public class CommonValidationServiceImpl extends AbstractDatabaseService implements CommonValidationService {

    private static final Logger LOG =
            Logger.getLogger(CommonValidationServiceImpl.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());

    private CommonValidationServiceImpl() {}

    /**
     * Only T and E, in either case, are recognised; any other string becomes ALL. A null value
     * throws NullPointerException because the comparison is called on it.
     */
    @Override
    public Validation.EntryType getEntryTypeFromValue(String value) {
        if (value.equalsIgnoreCase("T")) {
            return Validation.EntryType.TIME;
        } else if (value.equalsIgnoreCase("E")) {
            return Validation.EntryType.EXPENSE;
        } else {
            return Validation.EntryType.ALL;
        }
    }

    /**
     * Y maps to ENABLE and W to WARNING, ignoring case; every other value gives DISABLE. Null
     * throws NullPointerException.
     */
    @Override
    public Validation.EbillingType getEbillingTypeFromValue(String value) {
        if (value.equalsIgnoreCase("Y")) {
            return Validation.EbillingType.ENABLE;
        } else if (value.equalsIgnoreCase("W")) {
            return Validation.EbillingType.WARNING;
        } else {
            return Validation.EbillingType.DISABLE;
        }
    }

    @Override
    public CommonValidation getMasterRow() {
        // Failures are passed to ExceptionHandler and returned as null, so callers must handle a
        // missing row.
        try {
            return getDatabaseHelper().getCommonValidationDAO().getMasterRow();
        } catch (Exception e) {
            ExceptionHandler.handleException(LOG, e);
            return null;
        }
    }
}

package com.telvofen.time.service;

import com.telvofen.time.core.model.entity.CommonValidation;
import com.telvofen.time.core.model.entity.Validation;

/**
 * Service for working with common validation entities
 */
public interface CommonValidationService {
    /**
     * Gets master common validation row from repository. It should be only one row
     */
    CommonValidation getMasterRow();

    /**
     * Return EbillingType enum value that corresponds to the given value index.
     */
    Validation.EbillingType getEbillingTypeFromValue(String type);

    /**
     * Returns EntryType enum value that corresponds to the given value index.
     */
    Validation.EntryType getEntryTypeFromValue(String type);

}

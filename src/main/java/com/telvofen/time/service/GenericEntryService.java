/*
 * Turns validations keyed by ValidationPriority into a Billable. The lookup may throw
 * SQLException.
 */
package com.telvofen.time.service;

import com.telvofen.time.core.model.entity.Billable;
import com.telvofen.time.core.model.entity.Validation;

import java.sql.SQLException;
import java.util.Map;

/**
 * Service for converting validations to billable
 */
public interface GenericEntryService<T> {

    Billable getBillableForValidations(Map<Validation.ValidationPriority, Validation> validations, boolean isOfflineData) throws SQLException;

}

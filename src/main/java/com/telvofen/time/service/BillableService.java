package com.telvofen.time.service;

import com.telvofen.time.core.model.DataFilter;
import com.telvofen.time.core.model.entity.Billable;

/**
 * Service for Billable entities
 */
public interface BillableService {
    /**
     * Retrieves caption of selected BillableType
     */
    String getBillableCategoryName(Billable.BillableType billableType);

    /**
     * Gets caption for selected DataFilter
     */
    String getFilterCaption(DataFilter filter);
}

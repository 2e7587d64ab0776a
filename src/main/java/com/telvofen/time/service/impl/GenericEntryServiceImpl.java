/*
 * Picks one billable from a set of validations by the priority of each billable's type, reloading
 * each candidate from the database before comparing. Validations are walked in the map's iteration
 * order. A later candidate replaces the current best on equal or higher priority, subject to the
 * exceptions in the loop.
 */
package com.telvofen.time.service.impl;

import com.telvofen.time.core.model.entity.Billable;
import com.telvofen.time.core.model.entity.Validation;
import com.telvofen.time.dao.AbstractDatabaseService;
import com.telvofen.time.service.GenericEntryService;

import java.sql.SQLException;
import java.util.Map;

import org.apache.log4j.Logger;

public class GenericEntryServiceImpl<T> extends AbstractDatabaseService implements GenericEntryService<T> {
    private static final Logger LOG = Logger.getLogger(GenericEntryServiceImpl.class);

    @Override
    public Billable getBillableForValidations(Map<Validation.ValidationPriority, Validation> validationPriorityMap, boolean wasPayTypePreviouslySelected) throws SQLException {
        Billable bestBillable = null;
        // Starting at 0 means the first acceptable candidate with a priority of 0 or more becomes
        // the best.
        int currentBestPriority = 0;
        int highestPriority = Billable.BillableType.OTHER.getPriority();

        for (Validation validation : validationPriorityMap.values()) {
            Billable billable = validation.getBillable();
            BILLABLE_EVALUATION_BLOCK: {
                if (billable == null
                        || billable.getPrimaryKey() == null
                        || (billable.getPrimaryKey().isEmpty()
                            && Billable.getBillableType(billable.getCategory()).getPriority() <= 0)) {
                    break BILLABLE_EVALUATION_BLOCK;
                }

                // The refresh reloads the billable's fields from its row. A count other than 1
                // means no row matched the key.
                int count = getDatabaseHelper().getBillableDAO().refresh(billable);

                if (count != 1) {
                    LOG.warn("Invalid billable id [" + billable.getPrimaryKey() + "] for validation [" + validation.getPrimaryKey() + "]");
                    break BILLABLE_EVALUATION_BLOCK;
                }

                boolean isInvalidBillableToOverValid =
                        bestBillable != null
                                && Billable.getBillableType(billable.getCategory()) == Billable.BillableType.INVALID
                                && Billable.getBillableType(bestBillable.getCategory()) != Billable.BillableType.INVALID;

                if (!isInvalidBillableToOverValid && (wasPayTypePreviouslySelected || Billable.getBillableType(billable.getCategory()).getPriority() >= currentBestPriority)) {
                    if (!(billable.getPrimaryKey().isEmpty() && bestBillable != null
                            && Billable.getBillableType(billable.getCategory()).getPriority() == Billable.getBillableType(bestBillable.getCategory()).getPriority())) {

                        bestBillable = billable;
                        currentBestPriority = Billable.getBillableType(billable.getCategory()).getPriority();

                        if (currentBestPriority == highestPriority) {
                            // This break leaves the whole loop, not just the labeled block, once
                            // the best reaches the priority of OTHER.
                            break;
                        }
                    }
                }
            }
        }

        return bestBillable;
    }
}

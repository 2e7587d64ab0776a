/*
 * Per-day entry operations keyed by LocalDate: day totals, creating and saving entries, and the
 * billable type lookup. EntryService extends it.
 */
package com.telvofen.time.service;

import com.telvofen.time.core.model.entity.Billable;
import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.model.entity.GenericEntry;

import org.joda.time.LocalDate;

/**
 * Service for collection of entries
 */
public interface IEntryService {

    /**
     * Counts total work time for the given work date.
     */
    long getDayAmount(LocalDate workDate, boolean includeTemplate);

    Billable.BillableType getBillableTypeForEntry(GenericEntry entry, boolean isOfflineData);

    Entry getNewEntry(LocalDate date, String commQuery, String contact, boolean isOfflineData);

    boolean saveEntry(Entry entry, boolean includeTemplate);

    /**
     * Takes an entry id and a template flag in addition to the work date, which getDayAmount does
     * not.
     */
    long getDayAmountWithoutEntry(LocalDate workDate, String entryId, boolean isTemplate);
}

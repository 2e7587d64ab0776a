/*
 * Fills an entry's validations and time from a template, and refreshes an entry.
 */
package com.telvofen.time.service;

import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.model.entity.GenericEntry;
import com.telvofen.time.core.model.udf.UFResultHolder;

/**
 * Service for working with Entry templates
 */
public interface IEntryTemplateService {

    void refreshEntry(Entry entry);

    /**
     * The setGU and shift flags are shared with fillEntryTimeFromEntryTemplate.
     */
    void fillEntryValidationsFromEntryTemplate(Entry entry, GenericEntry template, UFResultHolder resultHolder1, UFResultHolder resultHolder2, boolean setGU, boolean shift);

    void fillEntryTimeFromEntryTemplate(Entry entry, Entry template, boolean setGU, boolean shift);
}

package com.telvofen.time.ui.event;

import com.telvofen.time.core.model.entity.Entry;

import java.util.List;

import org.joda.time.LocalDate;

/**
 * Asks the timesheet tabs to load their entries again after entries were changed elsewhere (code
 * 1: entries were moved by a transfer). The date and the entries would name what changed; the
 * tabs reload their whole period, so they are not kept.
 */
public class EntriesListReloadEvent extends CodeEvent {

    /**
     * Only the code is passed on; date and entries are never read, so either may be null.
     */
    public EntriesListReloadEvent(int code, LocalDate date, List<Entry> entries) {
        super(code);
    }
}

/*
 * Mutable result of an entries sync. The counters start at zero and the lists start empty, filled
 * directly through public fields.
 */
package com.telvofen.time.core.model;

import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.model.entity.EntryTemplate;

import java.util.ArrayList;
import java.util.List;

public class SyncEntriesResult {
    public int released = 0;
    public int unreleased = 0;

    public List<Entry> savedEntries = new ArrayList<>();
    public List<EntryTemplate> savedEntryTemplates =  new ArrayList<>();

    public boolean entryOutOfTimeDaysExist;
}

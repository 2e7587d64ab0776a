/*
 * Pairs a fixed template with the entry made from it. The entry can be swapped through setEntry,
 * while the template cannot change after construction.
 */
package com.telvofen.time.core.model;

import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.model.entity.EntryTemplate;

import java.io.Serializable;

public class TimeSaverEntry implements Serializable {

    private static final long serialVersionUID = 658897503009467860L;

    private Entry mEntry;
    private final EntryTemplate mTemplate;
    /**
     * Starts true; a caller must call setPersisted(false) to mark the entry as not yet stored.
     */
    private boolean mIsPersisted = true;

    public TimeSaverEntry(EntryTemplate template, Entry entry) {
        mTemplate = template;
        mEntry = entry;
    }

    public Entry getEntry() {
        return mEntry;
    }

    public void setEntry(Entry entry) {
        mEntry = entry;
    }

    public boolean isPersisted() {
        return mIsPersisted;
    }

    public void setPersisted(boolean isPersisted) {
        mIsPersisted = isPersisted;
    }

    public EntryTemplate getTemplate() {
        return mTemplate;
    }
}

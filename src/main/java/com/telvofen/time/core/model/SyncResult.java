/*
 * Reports how a sync went. Both success flags start true and both not-found flags start false, so
 * a step that never runs still reads as successful and found. The entry counts start at zero and
 * are only stored, never computed here. Each setter overwrites its single field without
 * cross-checks, so a result can say successful and not-found at the same time.
 */
package com.telvofen.time.core.model;

public class SyncResult {
    private boolean syncExclusionSuccessful = true;
    private boolean syncContactsSuccessful = true;
    private boolean syncExclusionNotFound = false;
    private boolean syncContactsNotFound = false;
    private int releasedEntries;
    private int unreleasedEntries;
    /**
     * Starts false and is set only through setEntryOutOfTimeDaysExist.
     */
    private boolean entryOutOfTimeDaysExist;

    public boolean isSyncExclusionSuccessful() {
        return syncExclusionSuccessful;
    }

    public void setSyncExclusionSuccessful(boolean syncExclusionSuccessful) {
        this.syncExclusionSuccessful = syncExclusionSuccessful;
    }

    public boolean isSyncContactsSuccessful() {
        return syncContactsSuccessful;
    }

    public void setSyncContactsSuccessful(boolean syncContactsSuccessful) {
        this.syncContactsSuccessful = syncContactsSuccessful;
    }

    public boolean isSyncExclusionNotFound() {
        return syncExclusionNotFound;
    }

    public void setSyncExclusionNotFound(boolean syncExclusionNotFound) {
        this.syncExclusionNotFound = syncExclusionNotFound;
    }

    public boolean isSyncContactsNotFound() {
        return syncContactsNotFound;
    }

    public void setSyncContactsNotFound(boolean syncContactsNotFound) {
        this.syncContactsNotFound = syncContactsNotFound;
    }

    public int getReleasedEntries() {
        return releasedEntries;
    }

    public void setReleasedEntries(int releasedEntries) {
        this.releasedEntries = releasedEntries;
    }

    public int getUnreleasedEntries() {
        return unreleasedEntries;
    }

    public void setUnreleasedEntries(int unreleasedEntries) {
        this.unreleasedEntries = unreleasedEntries;
    }

    public boolean isEntryOutOfTimeDaysExist() {
        return entryOutOfTimeDaysExist;
    }

    public void setEntryOutOfTimeDaysExist(boolean entryOutOfTimeDaysExist) {
        this.entryOutOfTimeDaysExist = entryOutOfTimeDaysExist;
    }
}

/*
 * Checks a list of proposed entries, either for event types that count as non-excludable or for
 * one contact id shared by all entries.
 */
package com.telvofen.time.ui.utils;

import com.telvofen.time.core.model.entity.ProposedEntry;

import java.util.List;

public class CaptureUtils {

    /**
     * Returns true at the first entry whose type is ACTIVITY_GAP or MERGED_TYPES; an empty list
     * gives false.
     */
    public static boolean containtsNonExcludable(List<ProposedEntry> entryList) {
        for (ProposedEntry item : entryList) {
            if (item.getEventTypeId() == ResourceUtils.ACTIVITY_GAP || item.getEventTypeId() == ResourceUtils.MERGED_TYPES) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsContactFields(List<ProposedEntry> entryList) {
        return getContactId(entryList) != -1;
    }

    /**
     * Returns the id only when every entry carries the same id other than -1 and 0, e.g. 7, 7
     * gives 7 while 7, 9 or 7, 0 gives -1; an empty list also gives -1, which
     * containsContactFields reads as false.
     */
    public static long getContactId(List<ProposedEntry> entryList) {
        long result = -1;
        for (ProposedEntry item : entryList) {
            if (item.getContactId() == -1 || item.getContactId() == 0 || (result != -1 && item.getContactId() != result)) {
                return -1;
            }

            if (result == -1)
                result = item.getContactId();
        }

        return result;
    }

}

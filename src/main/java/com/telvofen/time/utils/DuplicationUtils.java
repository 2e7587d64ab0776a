/*
 * Builds a correction entry from an existing entry. The deep copy keeps the other data, while the
 * steps below give it a new random id, clear its time, text and intervals, and flag it as a
 * correction.
 */
package com.telvofen.time.utils;

import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.utils.DeepCopyUtils;

import java.util.UUID;

public class DuplicationUtils {

    public static Entry createCorrectionEntry(Entry entry) {
        Entry result = (Entry) DeepCopyUtils.copy(entry);

        result.setId(UUID.randomUUID().toString());
        result.setManualAdjustment(0L);
        result.setAmount(0L);
        result.setNarrative("");
        result.setIntervals(null);
        result.setIntervalsString(null);
        result.setCorrection(true);
        // An autoRef of -1 together with synchronized true is exactly what EntryUtils.isEntryNew
        // tests, so the copy passes that check.
        result.setAutoRef(-1L);
        result.setSynchronized(true);
        result.setReleased(false);
        result.setConverted(false);
        result.setTimeCardId(null);

        return result;
    }
}

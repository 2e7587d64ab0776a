/*
 * Gathers the open intervals of today's entries, plus past days' entries when asked, into
 * interval–entry pairs. The pairs are sorted by their own comparison before being returned.
 */
package com.telvofen.time.service.impl;

import android.util.Pair;

import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.model.entity.Interval;
import com.telvofen.time.core.utils.PairComparableByFirst;
import com.telvofen.time.service.ServiceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IntervalsService {

    /**
     * Plain carrier with public fields and no logic of its own.
     */
    public static class IntervalsDataHolder {
        public List<Interval> intervals;
        public Interval openedInterval;
        public long manualAdjustment;
    }

    public static final int OPENED_INTERVAL_LENGTH = 6;
    public static final int CLOSED_INTERVAL_LENGTH = 12;

    /**
     * Entries whose opened interval is null are skipped, so the result can be shorter than the
     * entry list.
     */
    public static List<? extends Pair<Interval, Entry>> getOpenedIntervalsForCurrentDay(boolean isTkhrTabs) {

        // raw list so the comparable pairs can be sorted
        List openIntervalsOnly = new ArrayList<>();

        List<Entry> entries = ServiceManager.getEntryService().getEntriesWithOpenedIntervalForCurrentDay();

        if (isTkhrTabs) {
            // This adds to the list returned by the entry service in place, so that list must
            // accept additions.
            entries.addAll(ServiceManager.getEntryService().getEntriesWithOpenedIntervalForPastDays());
        }

        for (Entry entry : entries) {
            if (entry.getOpenedInterval() == null) continue;
            openIntervalsOnly.add(new PairComparableByFirst<Interval, Entry>(entry.getOpenedInterval(), entry));
        }

        Collections.sort(openIntervalsOnly);

        return openIntervalsOnly;
    }
}

/*
 * Gathers the captured-time data for a single day: optionally the proposed entries for that date,
 * minus those whose ids are in proposedEntryIds, and the captured time amount for that same day.
 * The three-argument constructor always loads proposed entries; with the flag false,
 * getProposedEntries on the result stays null.
 */
package com.telvofen.time.loader;

import android.content.Context;

import com.telvofen.time.core.model.entity.ProposedEntry;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.service.CapturedTimeService;
import com.telvofen.time.service.ServiceManager;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

public class CapturedTimeTreeLoader extends UiBaseLoader<CapturedTimeTreeLoader.CapturedTimeData> {
    private static final Logger LOG = Logger.getLogger(CapturedTimeTreeLoader.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());
    /**
     * Ids to leave out; this must be non-null whenever proposed entries are loaded and the day has
     * any, since contains is called on it.
     */
    private Set<String> proposedEntryIds;
    private LocalDate from;
    private boolean loadProposedEntries;

    public CapturedTimeTreeLoader(Context context, LocalDate from, Set<String> proposedEntryIds) {
        this(context, from, proposedEntryIds, true);
    }

    public CapturedTimeTreeLoader(Context context, LocalDate from, Set<String> proposedEntryIds, boolean loadProposedEntries) {
        super(context);
        this.from = from;
        this.proposedEntryIds = proposedEntryIds;
        this.loadProposedEntries = loadProposedEntries;
    }

    @Override
    public CapturedTimeData loadInBackground() {
        CapturedTimeData data = new CapturedTimeData();
        if (loadProposedEntries) {
            List<ProposedEntry> proposedEntries = ServiceManager.getProposedEntryService().getProposedEntriesForDate(from);
            // Filters in place through the iterator, so the service must return a list that
            // supports removal.
            Iterator<ProposedEntry> iterator = proposedEntries.iterator();
            while (iterator.hasNext()) {
                ProposedEntry proposedEntry = iterator.next();
                if (proposedEntryIds.contains(proposedEntry.getId())) {
                    iterator.remove();
                }
            }
            data.proposedEntries = proposedEntries;
        }
        CapturedTimeService capturedTimeService = ServiceManager.getCapturedTimeService();
        // Passing from as both bounds limits the amount to that one day; the same id set goes to
        // the service as for the filter above.
        data.totalAmount = capturedTimeService.getCapturedTimeAmountForDates(from, from, proposedEntryIds);
        return data;
    }

    public static class CapturedTimeData {
        private List<ProposedEntry> proposedEntries;
        private long totalAmount;

        public List<ProposedEntry> getProposedEntries() {
            return proposedEntries;
        }

        public long getTotalAmount() {
            return totalAmount;
        }
    }
}

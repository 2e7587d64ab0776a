/*
 * Manages proposed entries and exclusions: excluding captured entries, linking proposed entries to
 * a real time entry, and returning records, ids and counts for sync and cleanup.
 */
package com.telvofen.time.service;

import android.content.Context;

import com.telvofen.time.core.model.ClientAssignment;
import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.model.entity.Exclusion;
import com.telvofen.time.core.model.entity.ProposedEntry;

import java.util.Collection;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * Service for dealing with ProposedEntries and Exclusions
 */
public interface ProposedEntryService {

    void excludeCapturedEntries(List<ProposedEntry> capturedEntries, boolean isOffline, String description);

    List<Exclusion> getExclusionsForSync();

    /**
     * Takes one base entry id and a collection of other ids, and returns an int.
     */
    int assignProposedEntriesToActualEntry(String baseEntryId, Collection<String> nextEntryIds);

    void assignProposedEntryClientMatterToActualEntry(Entry entry, List<ProposedEntry> baseProposedEntries);

    /**
     * entriesCount is passed separately from the proposedEntries list.
     */
    ClientAssignment getClientAssignmentForThread(Context context, List<ProposedEntry> proposedEntries, int entriesCount);

    List<ProposedEntry> getProposedEntriesForSync();

    List<ProposedEntry> getProposedEntriesForDate(LocalDate reviewDate);

    void clearProposedEntriesForTimeEntry(String entryId);

    /**
     * Same two-dimensional string array shape as
     * EntryService.getEntriesDataWhereValidationsNotSynchronized.
     */
    String[][] getProposedEntriesIdsWhereValidationsNotSynchronized();

    int deleteOldProposedEntries();

    List<ProposedEntry> getProposedEntriesForIds(List<String> ids);

    void deleteProposedEntries(List<ProposedEntry> proposedEntries);

    long getProposedEntriesCount();
}

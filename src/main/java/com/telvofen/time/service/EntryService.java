/*
 * Declares the main operations on time entries: saving, releasing and deleting them, choosing
 * between a local and a server copy, merging proposed or other entries into one entry, and
 * computing daily, weekly and chart totals. It combines the per-day amount methods of
 * IEntryService with the billable lookup that GenericEntryService gives for Entry. It adds sync
 * queries that return entries, counts and validation data.
 */
package com.telvofen.time.service;

import android.content.Context;

import com.telvofen.time.core.model.DataFilter;
import com.telvofen.time.core.model.TimeSaverEntry;
import com.telvofen.time.core.model.entity.Billable;
import com.telvofen.time.core.model.entity.Client;
import com.telvofen.time.core.model.entity.ConflictedEntry;
import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.model.entity.EntryTemplate;
import com.telvofen.time.core.model.entity.GenericEntry;
import com.telvofen.time.core.model.entity.Matter;
import com.telvofen.time.core.model.entity.ProposedEntry;
import com.telvofen.time.core.model.entity.Validation;
import com.telvofen.time.ui.model.DailyTotal;
import com.telvofen.time.ui.view.chart.StatisticChartView;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.LocalDate;

/**
 * Service for working with entries
 */
public interface EntryService extends IEntryService, GenericEntryService<Entry> {

    /**
     * Overload without the resolveConflict flag. Both take the entry's validations keyed by
     * ValidationPriority and return a boolean result.
     */
    boolean saveEntry(Entry entry, Map<Validation.ValidationPriority, Validation> validations, boolean isOffline);

    boolean saveEntry(Entry entry, Map<Validation.ValidationPriority, Validation> validations, boolean isOffline, boolean resolveConflict);

    void setEntriesReleased(List<Entry> entries, boolean isReleased);

    /**
     * Works from a date range and returns an int. setEntriesReleased takes an explicit list and a
     * release flag and returns nothing.
     */
    int releaseEntriesForPeriod(LocalDate startReleaseDate, LocalDate endReleaseDate);

    Entry getEntryById(String entryId);

    boolean isEntryByUserFieldValue(String udfValueId, String userfieldId, String entryId);

    /**
     * Paired with applyLocalVersion. Only the local variant takes a refillUserFields flag.
     */
    boolean applyServerVersion(Entry entry);

    boolean applyLocalVersion(Entry localEntry, boolean refillUserFields);

    void deleteEntry(Entry entry);

    void deleteEntries(List<Entry> entries);

    boolean isConflictedEntryByUserFieldValue(String udfValueId, String userfieldId, String entryId);

    List<Entry> getConflictedEntries();

    boolean isConflictedEntryExist(String entryId);

    /**
     * Overloads IEntryService.getNewEntry, which takes a LocalDate. This one takes a full
     * DateTime.
     */
    Entry getNewEntry(DateTime date, String commQuery, String contact, boolean isOfflineData);

    /**
     * Two overloads. The second adds setGU, a flag that IEntryTemplateService's fill methods also
     * take.
     */
    void mergeEntryWithProposedEntries(Context context, Entry baseEntry, List<ProposedEntry> nextEntries, boolean isOfflineData);

    void mergeEntryWithProposedEntries(Context context, Entry baseEntry, List<ProposedEntry> nextEntries, boolean isOfflineData, boolean setGU);

    /**
     * Unlike mergeEntryWithProposedEntries, it merges a list of Entry objects and returns an Entry
     * instead of returning nothing.
     */
    Entry mergeAndGetEntry(Context context, Entry baseEntry, List<Entry> nextEntries, String commQuery, boolean isOfflineData);

    List<Entry> getEntriesWithOpenedIntervalForCurrentDay();

    List<Entry> getEntriesWithOpenedIntervalForPastDays();

    Entry getEntryForTimeSaver(EntryTemplate template);

    List<Entry> getEntriesByDateResults(LocalDate iconDate, DataFilter dataFilter);

    LinkedHashMap<Validation.ValidationPriority, Validation> getBasicValidationsForEntry(GenericEntry entry);

    /**
     * Redeclared from IEntryService with the same signature, so one implementation satisfies both
     * interfaces.
     */
    @Override
    Billable.BillableType getBillableTypeForEntry(GenericEntry entry, boolean isOfflineData);

    boolean unreleasedEntriesExistForDate(LocalDate entryDate);

    List<Entry> getUnreleasedEntriesForDate(LocalDate entryDate);

    boolean updateGenericEntryWithMruFields(GenericEntry entry);

    List<Entry> getEntriesForTransfer(Client oldClient, Matter oldMatter);

    long getEntriesCountForTransfer(Client oldClient, Matter oldMatter);

    List<Entry> getEntriesForSync(boolean isOfflineData);

    long getEntriesForSyncCount();

    /**
     * Returns a two-dimensional string array rather than entities. ProposedEntryService has a
     * method returning the same shape for proposed entries.
     */
    String[][] getEntriesDataWhereValidationsNotSynchronized();

    void deleteOldEntriesAndValidations();

    int deleteNotUsedValidations();

    DateTime getLastEntryStopTimeBefore(DateTime entryDate);

    Entry getLastRunningEntry(boolean isOffline);

    boolean isProposedEntryByUserFieldValue(String name, String description, String billing);

    boolean isEntryTemplateByUserFieldValue(String name, String description, String billing);

    long getEntriesCount();

    long getEntriesCountByPeriod(LocalDate startDate, LocalDate endDate);

    /**
     * Returns totals as a Map keyed by LocalDate for an explicit range. getWeekTotals returns a
     * List and takes only the week's start date.
     */
    Map<LocalDate, DailyTotal> getPeriodTotals(LocalDate startDate, LocalDate endDate, DataFilter filter, boolean includeTemplates, boolean initFromStorage);

    List<DailyTotal> getWeekTotals(LocalDate startWeekDate, DataFilter filter, boolean includeTemplates, boolean initFromStorage);

    boolean refreshEntryValidations(GenericEntry entry);

    boolean refreshEntry(Entry entry);

    /**
     * Two overloads. The second drops the DataFilter.
     */
    List<StatisticChartView.StatisticPageData> getStatisticPageData(LocalDate viewedStartDate, LocalDate lastDate, DataFilter filter, boolean includeTemplates);

    List<StatisticChartView.StatisticPageData> getStatisticPageData(LocalDate viewedStartDate, LocalDate lastDate, boolean includeTemplates);

    List<TimeSaverEntry> getTimeSaverEntries();

    void deleteOldUserFields();

    List<Entry> getEntriesWhereWalledUpdateRequired();

    ConflictedEntry getConflictedEntry(String entryId);

    /**
     * Compares the local entry with entryWall and returns ConflictedEntry rows. tryResolve takes
     * the same pair and the same includeTemplateFields flag.
     */
    List<ConflictedEntry.ConflictRow> getConflictsFor(Entry entryMine, Entry entryWall, int count, boolean includeTemplateFields);

    List<Entry> getMergeableEntries(Entry baseEntry);

    long getConflictedEntriesCount();

    Entry tryResolve(Entry entry, Entry entryWall, boolean includeTemplateFields);

    /**
     * Derives a single LocalDate work date from a Joda Interval.
     */
    LocalDate calculateWorkDate(Interval timeInterval);

    /**
     * Takes a date and an entry id but, unlike IEntryService.getDayAmountWithoutEntry, no template
     * flag.
     */
    long getDayNegativeAmountWithoutEntry(LocalDate date, String entryId);

}

/*
 * Declares operations on entry templates: creating and saving them with their validations and user
 * field values, building entries from a template, and listing and sync queries. It joins
 * IEntryTemplateService's fill methods with the billable lookup that GenericEntryService gives for
 * EntryTemplate.
 */
package com.telvofen.time.service;

import com.telvofen.time.core.model.TimeSaverEntry;
import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.model.entity.EntryTemplate;
import com.telvofen.time.core.model.entity.GenericEntry;
import com.telvofen.time.core.model.entity.Validation;
import com.telvofen.time.core.model.udf.UFResultHolder;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public interface EntryTemplateService extends IEntryTemplateService, GenericEntryService<EntryTemplate> {

    /**
     * Takes the same date, commQuery, contact and offline arguments as EntryService.getNewEntry,
     * plus the template to build from.
     */
    Entry createEntryFromTimeSaver(EntryTemplate timeSaver, DateTime date, String commQuery, String contact, boolean isOfflineData);

    List<EntryTemplate> getEntryTemplatesForSync(boolean offline_data);

    EntryTemplate getNewEntryTemplate(String nickName, String motherTemplateId);

    void saveTemplate(EntryTemplate template, String userFieldValueId);

    /**
     * The timer variant on the next lines has the same signature. Both return a boolean result.
     */
    boolean createAndSaveTemplate(EntryTemplate template, Map<Validation.ValidationPriority, Validation> validations, String userFieldName, String userFieldDescription);

    boolean createAndSaveTimerTemplate(EntryTemplate template, Map<Validation.ValidationPriority, Validation> validations, String userFieldName, String userFieldDescription);

    void setEntryTemplateStatus(EntryTemplate entryTemplate, String userFieldValueId);

    EntryTemplate getTemplateForEntry(Entry entry, LocalDate prevEntryDate);

    /**
     * Five-argument overload of IEntryTemplateService's method. It ends in refillUserFields
     * instead of setGU and shift.
     */
    void fillEntryValidationsFromEntryTemplate(Entry entry, GenericEntry template, UFResultHolder resultHolder1, UFResultHolder resultHolder2, boolean refillUserFields);

    long getEntryTemplatesCount();

    long getEntryTemplatesForSyncCount();

    void refreshEntryTemplate(EntryTemplate entryTemplate);

    List<EntryTemplate> getEntryTemplatesOrderByNickname(String commQuery);

    List<String> getTemplateGroups();

    void deleteEntryTemplates(List<EntryTemplate> entryTemplates);

    List<EntryTemplate> getEntryTemplatesWhereWalledUpdateRequired();

    /**
     * Same signature as EntryService.getTimeSaverEntries.
     */
    List<TimeSaverEntry> getTimeSaverEntries();

    boolean isEntryTemplateNew(EntryTemplate template);

    boolean isEntryTemplateFirmWide(EntryTemplate template);
}

/*
 * Manages timesaver templates (EntryTemplate) kept in the entry template DAO and turns them into
 * entries. Templates are read for sync, counted, listed, soft-deleted in a batch and saved with
 * operator, timekeeper and device metadata. The time-saver list pairs each template with the entry
 * the entry service finds for it, using the running timer's entry when the ids match.
 * createEntryFromTimeSaver refreshes a template, builds a new entry, copies client, matter,
 * narrative, user fields and time-derived amount into it, then stamps the template's status with
 * that entry's id. Copying skips whatever keys SettingsService reports as no-copy fields.
 */
package com.telvofen.time.service.impl;

import android.text.TextUtils;

import com.telvofen.time.core.model.TimeSaverEntry;
import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.model.entity.EntryTemplate;
import com.telvofen.time.core.model.entity.GenericEntry;
import com.telvofen.time.core.model.entity.Interval;
import com.telvofen.time.core.model.entity.Operator;
import com.telvofen.time.core.model.entity.Timekeeper;
import com.telvofen.time.core.model.entity.UserFieldEntity;
import com.telvofen.time.core.model.entity.UserFieldValue;
import com.telvofen.time.core.model.entity.Validation;
import com.telvofen.time.core.model.udf.UFResultHolder;
import com.telvofen.time.core.model.udf.UserField;
import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.utils.DeviceUtils;
import com.telvofen.time.core.utils.EqualsUtil;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.core.utils.IntervalsUtils;
import com.telvofen.time.core.utils.RoundingUtils;
import com.telvofen.time.core.utils.UDFUtils;
import com.telvofen.time.service.EntryTemplateService;
import com.telvofen.time.service.ServiceManager;
import com.telvofen.time.synchronization.EntitiesCreatorServiceImpl;
import com.telvofen.time.synchronization.EntryConverter;
import com.telvofen.time.utils.ExceptionHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;

/**
 * DAO exceptions inside the try blocks go to ExceptionHandler, and the method then returns an
 * empty list, zero, null or false instead of throwing.
 */
public class EntryTemplateServiceImpl extends GenericEntryServiceImpl<EntryTemplate> implements EntryTemplateService {
    private static final Logger LOG = Logger.getLogger(EntryTemplateServiceImpl.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());

    /**
     * Supplies the application name, version name and original application name stamped onto
     * templates when they are saved.
     */
    private DeviceUtils deviceUtils = DeviceUtils.getInstance();

    /**
     * Private, so no other class can construct this service directly.
     */
    private EntryTemplateServiceImpl() {
    }

    /**
     * When the flag is set, EntryConverter rewrites the templates into single-interval form before
     * they are returned; on failure the caller gets an empty list, never null.
     */
    @Override
    public List<EntryTemplate> getEntryTemplatesForSync(boolean convetToSingleInterval) {
        try {
            List<EntryTemplate> entryTemplates = getDatabaseHelper().getEntryTemplateDAO().getEntryTemplatesForSync();
            if (convetToSingleInterval) {
                return EntryConverter.convertEntryTemplatesIntoSingleInterval(entryTemplates);
            } else {
                return entryTemplates;
            }
        } catch (Exception e) {
            ExceptionHandler.handleException(LOG, e);
        }

        return Collections.emptyList();
    }

    /**
     * A failed count returns 0, which the caller cannot tell apart from having no templates to
     * sync.
     */
    @Override
    public long getEntryTemplatesForSyncCount() {
        try {
            return getDatabaseHelper().getEntryTemplateDAO().getEntryTemplatesForSyncCount();
        } catch (Exception e) {
            ExceptionHandler.handleException(LOG, e);
        }

        return 0;
    }

    /**
     * Reloads the entry's operator and timekeeper through their DAOs; if either refresh fails the
     * error is logged and the entity keeps whatever state it had.
     */
    @Override
    public void refreshEntry(final Entry entry) {
        try {
            getDatabaseHelper().getOperatorDAO().refresh(entry.getOperator());
            getDatabaseHelper().getTimekeeperDAO().refresh(entry.getTimekeeper());
        } catch (Exception e) {
            ExceptionHandler.handleException(LOG, e);
        }
    }

    /**
     * Same reload as refreshEntry but for a template; createEntryFromTimeSaver calls it first so
     * the template's operator and timekeeper are loaded before copying.
     */
    @Override
    public void refreshEntryTemplate(final EntryTemplate entryTemplate) {
        try {
            getDatabaseHelper().getOperatorDAO().refresh(entryTemplate.getOperator());
            getDatabaseHelper().getTimekeeperDAO().refresh(entryTemplate.getTimekeeper());
        } catch (Exception e) {
            ExceptionHandler.handleException(LOG, e);
        }
    }

    /**
     * Produces one TimeSaverEntry per template, even when no entry exists for it, in which case
     * the entry part is null.
     */
    @Override
    public List<TimeSaverEntry> getTimeSaverEntries() {
        List<TimeSaverEntry> result = new ArrayList<>();
        List<EntryTemplate> entryTemplates;

        try {
            // If the query fails, the loop runs over an empty list and the method returns an empty
            // result.
            entryTemplates = getDatabaseHelper().getEntryTemplateDAO().getTemplatesForTimeSaver();
        } catch (Exception e1) {
            ExceptionHandler.handleException(LOG, e1);
            entryTemplates = Collections.emptyList();
        }

        // May be null when no timer entry is active; the id check below guards against that.
        Entry currentEntry = TimerService.getTimerService().getCurrentEntry();

        for (EntryTemplate entryTemplate : entryTemplates) {
            Entry timeSaverEntry = ServiceManager.getEntryService().getEntryForTimeSaver(entryTemplate);

            if(timeSaverEntry != null) {
                ServiceManager.getEntryService().refreshEntry(timeSaverEntry);
                // When the template's entry is the one the timer is running (ids compared ignoring
                // case), the timer's in-memory entry is shown instead, after taking the stored
                // autoRef, so the list reflects live timer state with the persisted reference.
                if(currentEntry != null && timeSaverEntry.getId().equalsIgnoreCase(currentEntry.getId())) {
                    currentEntry.setAutoRef(timeSaverEntry.getAutoRef());
                    timeSaverEntry = currentEntry;
                }
            }

            result.add(new TimeSaverEntry(entryTemplate, timeSaverEntry));
        }

        return result;
    }

    /**
     * Soft delete: templates are flagged deleted and unsynchronized, their status cleared, then
     * written back rather than removed.
     */
    @Override
    public void deleteEntryTemplates(final List<EntryTemplate> entries) {
        try {
            getDatabaseHelper().getEntryTemplateDAO().callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() {
                    for (EntryTemplate entry : entries) {
                        // Each template has its own try, so one failing write is logged and the
                        // batch goes on with the rest.
                        try {
                            entry.setDeleted(true);
                            entry.setSynchronized(false);
                            entry.setStatus(null);
                            getDatabaseHelper().getEntryTemplateDAO().createOrUpdate(entry);
                        } catch (Exception e) {
                            ExceptionHandler.handleException(LOG, e);
                        }
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            ExceptionHandler.handleException(LOG, e);
        }
    }

    /**
     * The status set at the end is "{" + entry id + "}", for example id abc gives "{abc}"; it is
     * only set on the object here, not written to the database.
     */
    @Override
    public Entry createEntryFromTimeSaver(EntryTemplate entryTemplate, DateTime dateTime, String userFields, String userFieldsGroup, boolean singleInterval) {
        refreshEntryTemplate(entryTemplate);
        Entry entry = ServiceManager.getEntryService().getNewEntry(dateTime, userFields, userFieldsGroup, singleInterval);
        // Passes showHintOnEmptyTime as true, so an entry created with no time still gets an
        // amount computed from one time unit.
        fillEntryValidationsFromEntryTemplate(entry, entryTemplate, null, null, true, singleInterval);
        setEntryTemplateStatus(entryTemplate, entry.getId());

        return entry;
    }

    @Override
    public void fillEntryTimeFromEntryTemplate(Entry targetEntry, Entry sourceEntry, boolean includeOpenInterval, boolean singleInterval) {
        // Day offset used to move each interval onto the target's work date; a source on Monday
        // and a target on Wednesday give 2, so a Monday 9:00 to 10:00 interval becomes Wednesday
        // 9:00 to 10:00.
        int daysBetween = Days.daysBetween(sourceEntry.getWorkDate(), targetEntry.getWorkDate()).getDays();
        Set<String> noCopyFields = SettingsService.getNoCopyFields();

        // With Java precedence this reads "hr" is no-copy, or the source has no intervals and a
        // zero manual adjustment; in either case the target keeps its own time.
        if ((noCopyFields.contains("hr") || (sourceEntry.getIntervals().isEmpty()) && sourceEntry.getManualAdjustment() == 0)) {

            // Makes the same getIntervalsString call the normal path makes at the end, so both
            // exits end with it.
            targetEntry.getIntervalsString(singleInterval);
            return;
        }

        List<Interval> entryIntervals = sourceEntry.getIntervals();

        List<Interval> intervals = new ArrayList<>();
        for (Interval interval : entryIntervals) {
            // Open intervals are copied only when includeOpenInterval is true.
            if (includeOpenInterval || !interval.isOpened()) {
                Interval newInterval = new Interval(interval.getStartTime().plusDays(daysBetween),
                        interval.getStopTime().plusDays(daysBetween));
                intervals.add(newInterval);
            }
        }

        // With "ss" in the no-copy set the intervals are not copied; their total is folded into
        // the manual adjustment, e.g. an adjustment of 600 plus intervals totalling 3600 gives
        // 4200, and the target's intervals stay as they were.
        if (noCopyFields.contains("ss")) {
            targetEntry.setManualAdjustment(sourceEntry.getManualAdjustment() +
                    IntervalsUtils.getTotalTimeForEntryIntervals(intervals, singleInterval));

        } else {
            targetEntry.setIntervals(intervals);
            targetEntry.setManualAdjustment(sourceEntry.getManualAdjustment());
        }

        targetEntry.getIntervalsString(singleInterval);

    }

    /**
     * Delegates with showHintOnEmptyTime false; the isSetDuration argument is passed in the
     * singleInterval position.
     */
    @Override
    public void fillEntryValidationsFromEntryTemplate(Entry targetEntry, GenericEntry sourceEntry, UFResultHolder targetEntryUFResultHolder, UFResultHolder sourceEntryUFResultHolder,
                                                      boolean isSetDuration) {
        fillEntryValidationsFromEntryTemplate(targetEntry, sourceEntry, targetEntryUFResultHolder, sourceEntryUFResultHolder, false, isSetDuration);
    }

    @Override
    public void fillEntryValidationsFromEntryTemplate(Entry targetEntry, GenericEntry sourceEntry, UFResultHolder targetEntryUFResultHolder, UFResultHolder sourceEntryUFResultHolder,
                                                      boolean showHintOnEmptyTime, boolean singleInterval) {

        Set<String> noCopyFields = SettingsService.getNoCopyFields();

        // Client is copied unless its field key is in the no-copy set.
        if (!noCopyFields.contains(EntitiesCreatorServiceImpl.FieldKeyType.CLIENT.getValue())) {
            targetEntry.setClient(sourceEntry.getClient());
        }
        // Matter is copied only when the target has a client after the step above, whether copied
        // or already there, and matter is not in the no-copy set.
        if ((targetEntry.getClient() != null)
                && !noCopyFields.contains(EntitiesCreatorServiceImpl.FieldKeyType.MATTER.getValue())) {
            targetEntry.setMatter(sourceEntry.getMatter());
        }
        if (!noCopyFields.contains("na")) {
            targetEntry.setNarrative(sourceEntry.getNarrative());
        }
        // Comment is copied unconditionally and the target is marked as created in the timesaver.
        targetEntry.setComment(sourceEntry.getComment());
        targetEntry.setCreatedInTimesaver(true);

        //user fields
        if (targetEntryUFResultHolder == null) {
            // Holders the caller did not supply are looked up here, so null is allowed for either
            // argument.
            targetEntryUFResultHolder = ServiceManager.getUserFieldsService().getUserFields(targetEntry);
        }

        if (sourceEntryUFResultHolder == null) {
            sourceEntryUFResultHolder = ServiceManager.getUserFieldsService().getUserFields(sourceEntry);
        }
        // Stored copy of the target, or the target itself if not yet saved; its configured fields
        // and raw user-field map decide which custom values survive the rebuild below.
        Entry addedEntry = ServiceManager.getEntryService().getEntryById(targetEntry.getId());

        if (addedEntry == null) {
            addedEntry = targetEntry;
        }

        UFResultHolder addedEntryUFResultHolder = ServiceManager.getUserFieldsService().getUserFields(addedEntry);
        Map<Integer, Object> userFieldsMap = UDFUtils.getUserFieldsMap(addedEntry);
        UFResultHolder addedEntryUserFields = new UFResultHolder();
        // Snapshot of the stored entry's configured user-field keys, used only for the
        // custom-field check later.
        addedEntryUserFields.setUserFields(new HashMap<>(addedEntryUFResultHolder.getUserFields()));
        // User fields are addressed by level 1 to 20; a level is skipped if either side lacks it,
        // their parents differ, or "u" plus the level, e.g. "u3", is no-copy.
        for (int i = 1; i <= 20; i++) {
            UserField sourceField = sourceEntryUFResultHolder.getUserField(i);
            UserField targetField = targetEntryUFResultHolder.getUserField(i);

            //set user field where the same user field is searched
            if ((sourceField == null) || (targetField == null)
                    || !EqualsUtil.areEqual(targetField.getParent(), sourceField.getParent())
                    || noCopyFields.contains("u" + i)) {
                continue;
            }

            // List fields are copied through updateValidation, and only when the source value has
            // a non-empty identifier.
            if (targetField.getType() == UserFieldEntity.UserFieldType.LIST) {
                UserFieldValue sourceValue = (UserFieldValue) sourceField.getValue();
                if ((sourceValue != null) && !TextUtils.isEmpty(sourceValue.getIdentifier())) {
                    ServiceManager.getUserFieldsService().updateValidation(targetEntry, sourceValue, (UserFieldValue) targetField.getValue(), targetEntryUFResultHolder);
                }
            } else {
                // Other types take the source entry's raw value as text; empty values and numeric
                // zeros are skipped, and float values are divided by 100, so a stored "250"
                // becomes "2.5".
                Object sourceValueObject = sourceEntry.getUserFieldValue(i);
                String sourceValueString = sourceValueObject != null ? sourceValueObject.toString() : null;
                if (!TextUtils.isEmpty(sourceValueString) &&
                        !((targetField.getType() == UserFieldEntity.UserFieldType.FLOAT || targetField.getType() == UserFieldEntity.UserFieldType.INT)
                                && Float.valueOf(sourceValueString) == 0f)) {
                    if (targetField.getType() == UserFieldEntity.UserFieldType.FLOAT) {
                        sourceValueString = String.valueOf(Float.valueOf(sourceValueString) / 100);
                    }
                    targetEntryUFResultHolder.getUserField(i).setValue(sourceValueString);
                }

            }
        }

        // The value holder is cleared and rebuilt from the target holder: levels with a value add
        // their identifier, levels without one are removed.
        targetEntry.clearUserFieldValueHolder();

        for (Map.Entry<Integer, UserField> targetUserFieldEntry : targetEntryUFResultHolder.getUserFieldsMap().entrySet()) {
            if (targetUserFieldEntry.getValue().getValue() != null) {
                targetEntry.addUserFieldValueHolder(targetUserFieldEntry.getValue().getLevel(), targetUserFieldEntry.getValue().getValueIdentifier());
            } else {
                //property without value
                targetEntry.removeUserFieldValueHolder(targetUserFieldEntry.getValue().getLevel());
            }
        }

        //custom field (user field no presented in config)
        for (int i : userFieldsMap.keySet()) {
            // Values in the stored entry's map whose level is not a configured user field and that
            // are strings are added back, so custom fields survive the clear above.
            if (!addedEntryUserFields.getUserFields().containsKey(i) && (userFieldsMap.get(i) instanceof String)) {
                targetEntry.addUserFieldValueHolder(i, (String) userFieldsMap.get(i));
            }
        }

        //set amount for entry
        long time = targetEntry.getManualAdjustment() + IntervalsUtils.getTotalTimeForEntryIntervals(targetEntry.getIntervals(), singleInterval);
        // When the hint is requested and there is no time at all, one unit is added so rounding
        // gets 1 instead of 0.
        long hintTime = 0;
        if (showHintOnEmptyTime && time == 0) {
            hintTime = 1;
        }
        // Amount is the rounded total of manual adjustment plus interval time, rounded under the
        // validations the user fields service returns for the target.
        targetEntry.setAmount(RoundingUtils.roundTime(ServiceManager.getUserFieldsService().getEntryValidations(targetEntry, targetEntryUFResultHolder),
                time + hintTime));
    }

    /**
     * Updates an existing row only; if nothing is updated the error is logged and no row is
     * created, and the caller is not told.
     */
    @Override
    public void saveTemplate(EntryTemplate entryTemplate, String operatorId) {
        entryTemplate.setSynchronized(false);
        entryTemplate.setModifyDate(DateTime.now());
        entryTemplate.setApplication(deviceUtils.getApplicationName());
        entryTemplate.setLastModifiedBy(ServiceManager.getOperatorService().getOperatorById(operatorId));

        try {
            int updateResult = getDatabaseHelper().getEntryTemplateDAO().update(entryTemplate);
            if (updateResult == 0) {
                LOG.error("Template with id [" + entryTemplate.getId() + "] could not be found");
            }
        } catch (Exception e) {
            ExceptionHandler.handleException(LOG, e);
        }
    }

    /**
     * Returns true only when every step up to createOrUpdate finishes without an exception.
     */
    @Override
    public boolean createAndSaveTemplate(EntryTemplate entryTemplate, Map<Validation.ValidationPriority, Validation> validations, String timekeeperId, String operatorId) {
        try {
            // With operator templates enabled, the timekeeper is a new object whose identifier is
            // "op=" plus the operator id, e.g. operator 42 gives "op=42", instead of a looked-up
            // timekeeper.
            if (SettingsService.isOperatorTemplatesEnabled()) {
                Timekeeper timekeeper = new Timekeeper();
                timekeeper.setIdentifier("op=" + operatorId);
                entryTemplate.setTimekeeper(timekeeper);
            } else {
                entryTemplate.setTimekeeper(ServiceManager.getTimekeeperService().getTimekeeperById(timekeeperId));
            }

            // Validations are computed from the template when the caller passes none; billable is
            // then derived from them and the unrestricted-override setting.
            if (validations == null) {
                validations = ServiceManager.getUserFieldsService().getEntryValidations(entryTemplate);
            }

            entryTemplate.setBillable(getBillableForValidations(validations, SettingsService.isAllowUnrestrictedBillableOverrides()));
            entryTemplate.setExpense(false);
            // Templates get a fixed constant entry date rather than the current time.
            entryTemplate.setEntryDate(new DateTime(1899, 12, 30, 0, 0));
            entryTemplate.setModifyDate(DateTime.now());
            entryTemplate.setDeleted(false);
            entryTemplate.setApplication(deviceUtils.getApplicationName());
            Operator operator = ServiceManager.getOperatorService().getOperatorById(operatorId);
            entryTemplate.setOperator(operator);
            entryTemplate.setLastModifiedBy(operator);
            entryTemplate.setVersion(deviceUtils.getVersionName());
            entryTemplate.setOriginalApplication(deviceUtils.getOriginalApplicationName());
            entryTemplate.setSynchronized(false);

            getDatabaseHelper().getEntryTemplateDAO().createOrUpdate(entryTemplate);
            return true;
        } catch (Exception e) {
            ExceptionHandler.handleException(LOG, e);
        }
        return false;
    }

    /**
     * Timer templates are stored with no intervals, zero adjustment and zero amount, then saved
     * the same way as other templates.
     */
    @Override
    public boolean createAndSaveTimerTemplate(EntryTemplate entryTemplate, Map<Validation.ValidationPriority, Validation> validations,
                                              String timekeeperId, String operatorId) {
        //save without time
        entryTemplate.setIntervalsString(null);
        entryTemplate.setManualAdjustment(0);
        entryTemplate.setAmount(0);
        return createAndSaveTemplate(entryTemplate, validations, timekeeperId, operatorId);
    }

    /**
     * Returns null on failure, unlike the other list methods, which return an empty list.
     */
    @Override
    public List<EntryTemplate> getEntryTemplatesOrderByNickname(String orderBy) {
        try {
            return getDatabaseHelper().getEntryTemplateDAO().getEntryTemplatesOrderByNickname(orderBy);
        } catch (Exception e) {
            ExceptionHandler.handleException(LOG, e);
        }

        return null;
    }

    /**
     * Looks up a template only when the entry's work date equals the given date; any other date
     * gives null.
     */
    @Override
    public EntryTemplate getTemplateForEntry(Entry entry, LocalDate date) {
        try {
            if (entry.getWorkDate().equals(date)) {
                return getDatabaseHelper().getEntryTemplateDAO().getTemplateForEntry(entry);
            }
        } catch (Exception e) {
            ExceptionHandler.handleException(LOG, e);
        }
        return null;
    }

    @Override
    public List<String> getTemplateGroups() {
        try {
            return getDatabaseHelper().getEntryTemplateDAO().getTemplateGroups(true);
        } catch (Exception e) {
            ExceptionHandler.handleException(LOG, e);
            return Collections.emptyList();
        }
    }

    /**
     * The new template's amount is its default amount rounded under the validations computed for
     * it.
     */
    @Override
    public EntryTemplate getNewEntryTemplate(String timekeeperId, String operatorId) {
        EntryTemplate entryTemplate = new EntryTemplate();
        entryTemplate.setTimekeeper(ServiceManager.getTimekeeperService().getTimekeeperById(timekeeperId));
        entryTemplate.setOperator(ServiceManager.getOperatorService().getOperatorById(operatorId));
        entryTemplate.setAmount(RoundingUtils.roundTime(ServiceManager.getUserFieldsService()
                .getEntryValidations(entryTemplate), entryTemplate.getAmount()));

        return entryTemplate;
    }

    @Override
    public void setEntryTemplateStatus(EntryTemplate timesaver, String status) {
        timesaver.setStatus("{" + status + "}");
    }

    /**
     * A template with no timekeeper counts as firm-wide.
     */
    @Override
    public boolean isEntryTemplateFirmWide(EntryTemplate timesaver) {
        return (timesaver.getTimekeeper() == null);
    }

    @Override
    public boolean isEntryTemplateNew(EntryTemplate timesaver) {
        // New means synchronized yet still carrying an autoRef of -1.
        return (timesaver.isSynchronized() && (timesaver.getAutoRef() == -1));
    }

    @Override
    public List<EntryTemplate> getEntryTemplatesWhereWalledUpdateRequired() {
        try {
            return getDatabaseHelper().getEntryTemplateDAO().getGenericEntriesWhereWalledUpdateRequired();
        } catch (Exception e) {
            ExceptionHandler.handleException(LOG, e);
        }
        return Collections.emptyList();
    }

    /**
     * Returns 0L when counting fails.
     */
    @Override
    public long getEntryTemplatesCount() {
        try {
            return getDatabaseHelper().getEntryTemplateDAO().countOf();
        } catch (Exception e) {
            ExceptionHandler.handleException(LOG, e);
        }
        return 0L;
    }
}

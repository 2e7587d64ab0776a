/*
 * Decides which of five caller-supplied action tokens (release, unrelease, delete, correct,
 * duplicate) apply to time entries. It uses the union mode of ActionService, so an action is
 * offered if any selected entry allows it. Each token is matched with equals and routed to a rule
 * that combines the entry's released, converted, correction and open-interval state with
 * SettingsService flags. After the union, getApplicableActions drops unrelease for a mixed
 * released and unreleased selection, and drops correct when more than one item is given.
 */
package com.telvofen.time.service.impl;

import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.settings.SettingsService;

import java.util.Collection;
import java.util.Set;

public class EntryActionService extends ActionService<Entry, Object> {

    private final Object mActionDelete;
    private final Object mActionRelease;
    private final Object mActionUnrelease;
    private final Object mActionCorrect;
    private final Object mActionDuplicate;

    public EntryActionService(Object actionRelease, Object actionUnrelease,
                              Object actionDelete, Object actionCorrect, Object actionDuplicate) {
        // The array order fixes the order in which actions are tested, not the order of the
        // returned HashSet.
        super(ActionRestrictionMode.MODE_ALLOW_ALL_APPLICABLE, new Object[]{actionRelease, actionDelete, actionUnrelease, actionCorrect, actionDuplicate});
        mActionDelete = actionDelete;
        mActionRelease = actionRelease;
        mActionUnrelease = actionUnrelease;
        mActionCorrect = actionCorrect;
        mActionDuplicate = actionDuplicate;
    }

    @Override
    public boolean isActionApplicable(Entry item, Object action) {
        boolean result;
        // Any token other than the five supplied throws IllegalArgumentException. A null action
        // throws NullPointerException from equals.
        if (action.equals(mActionRelease)) {
            result = canRelease(item);
        } else if (action.equals(mActionUnrelease)) {
            result = canUnrelease(item);
        } else if (action.equals(mActionDelete)) {
            result = canDelete(item);
        } else if (action.equals(mActionCorrect)) {
            result = canCorrect(item);
        } else if (action.equals(mActionDuplicate)) {
            result = canDuplicate(item);
        } else {
            throw new IllegalArgumentException("Unknown action [" + action + "]");
        }
        return result;
    }

    private boolean canDelete(Entry entry) {
        // Delete is refused only when a settings flag forbids it for an entry that is released or
        // converted.
        return (!(entry.isReleased() && SettingsService.deleteReleasedEntriesForbidden()) &&
                !(entry.isConverted() && SettingsService.deleteConvertedEntriesForbidden())
        );
    }

    /**
     * Correction is offered for a non-correction entry only when negative entries are allowed and
     * the entry is converted, or is released while unrelease is disabled.
     */
    private boolean canCorrect(Entry entry) {
        return SettingsService.isNegativeEntriesAllowed() &&
                !entry.isCorrection() &&
                ((entry.isReleased() && SettingsService.isUnreleaseDisabled()) || entry.isConverted());
    }

    private boolean canUnrelease(Entry entry) {
        return entry.isReleased() && !SettingsService.isUnreleaseDisabled() && !entry.isConverted();
    }

    private static boolean canRelease(Entry entry) {
        // An entry that is released, converted or has an opened interval cannot be released.
        return !(entry.isReleased() || entry.isConverted() || entry.getOpenedInterval() != null);
    }

    /**
     * True only for a mixed selection. For example, 2 released out of 3 gives true, while 3 of 3
     * or 0 of 3 gives false.
     */
    private static boolean containsReleased(Collection<Entry> entries) {
        int selectedReleased = 0;
        for (Entry entry : entries) {
            if (entry.isReleased()) {
                selectedReleased++;
            }
        }
        return (selectedReleased > 0 && selectedReleased != entries.size());
    }

    @Override
    public Set<Object> getApplicableActions(Collection<Entry> items) {
        // The superclass returns a freshly built set, so removing from it here changes only this
        // result.
        Set<Object> result = super.getApplicableActions(items);
        if (containsReleased(items)) {
            result.remove(mActionUnrelease);
        }
        if (items.size() > 1) {
            result.remove(mActionCorrect);
        }
        return result;
    }

    private boolean canDuplicate(Entry entry) {
        return true;
    }

}

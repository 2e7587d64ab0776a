/*
 * Prepares a move of entries from one client and matter to another. It first has the services
 * create each non-null client and matter if absent. It then takes the entries the entry service
 * selects for the old pair, points each one at the new client and matter, and rebuilds its user
 * field values. Entries whose work date lies past the future-date limit for their billable type
 * are only counted; the rest are returned in Results.
 */
package com.telvofen.time.loader;

import android.content.Context;

import com.telvofen.time.core.model.entity.Billable;
import com.telvofen.time.core.model.entity.Client;
import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.model.entity.Matter;
import com.telvofen.time.core.model.udf.UFResultHolder;
import com.telvofen.time.core.model.udf.UserField;
import com.telvofen.time.core.settings.EntryFutureLimitProvider;
import com.telvofen.time.core.settings.IDaysLimitProvider;
import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.settings.SettingsServiceWrapper;
import com.telvofen.time.core.utils.UDFUtils;
import com.telvofen.time.service.ServiceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;

public class PrepareTransferLoader extends UiBaseLoader<PrepareTransferLoader.Results> {
    private final Client oldClient;
    private final Client newClient;
    private final Matter oldMatter;
    private final Matter newMatter;

    public PrepareTransferLoader(Context context, Client oldClient, Matter oldMatter, Client newClient, Matter newMatter) {
        super(context);
        this.oldClient = oldClient;
        this.oldMatter = oldMatter;
        this.newClient = newClient;
        this.newMatter = newMatter;
    }

    @Override
    public Results loadInBackground() {
        // Any of the four may be null; null ones are skipped here, and the old pair is passed to
        // the transfer query as given.
        if (oldClient != null) {
            ServiceManager.getClientService().createIfNotExists(oldClient);
        }
        if (oldMatter != null) {
            ServiceManager.getMatterService().createIfNotExists(oldMatter);
        }
        if (newClient != null) {
            ServiceManager.getClientService().createIfNotExists(newClient);
        }
        if (newMatter != null) {
            ServiceManager.getMatterService().createIfNotExists(newMatter);
        }

        List<Entry> transferEntries = ServiceManager.getEntryService().getEntriesForTransfer(oldClient, oldMatter);
        Results results = new Results();
        results.entries = new ArrayList<Entry>();
        results.numberOfCreateBillableFutureLimitViolation = 0;
        for (Entry entry : transferEntries) {
            ServiceManager.getEntryService().refreshEntryValidations(entry);
            // Taken before the client and matter change, so it holds the entry's values as they
            // were.
            Map<Integer, Object> updatedUdfs = UDFUtils.getUserFieldsMap(entry);
            UFResultHolder oldUDFieldsHolder = new UFResultHolder();
            UFResultHolder tmpUFHolder = ServiceManager.getUserFieldsService().getUserFields(entry);
            // A shallow copy into a new HashMap, so the snapshot of old field keys is held apart
            // from the holder the service returned.
            oldUDFieldsHolder.setUserFields(new HashMap<>(tmpUFHolder.getUserFields()));

            entry.setClient(newClient);
            entry.setMatter(newMatter);
            // MRU fields are applied only when both targets are set.
            if (newClient != null && newMatter != null) {
                ServiceManager.getEntryService().updateGenericEntryWithMruFields(entry);
            }

            Map<Integer, UserField> newUserFields = ServiceManager.getUserFieldsService().getUserFields(entry).getUserFieldsMap();

            // Values are rebuilt from scratch, starting with every field of the new client and
            // matter that has a value, keyed by its level.
            entry.clearUserFieldValueHolder();
            for (Map.Entry<Integer, UserField> newUserField: newUserFields.entrySet()) {
                if (newUserField.getValue().getValue() != null)
                    entry.addUserFieldValueHolder(newUserField.getValue().getLevel(), newUserField.getValue().getValueIdentifier());
            }
            // Old values are then kept when their id was not among the entry's old user fields and
            // the value is a String; e.g. with updatedUdfs {5:"A", 7:"B"} and old field keys {5},
            // only 7 is re-added, with "B".
            for (int id : updatedUdfs.keySet()) {
                if (!oldUDFieldsHolder.getUserFields().containsKey(id) && updatedUdfs.get(id) instanceof String) {
                    entry.addUserFieldValueHolder(id, (String) updatedUdfs.get(id));
                }
            }

            final Billable.BillableType billableTypeForEntry = ServiceManager.getEntryService().
                    getBillableTypeForEntry(entry, SettingsService.isAllowUnrestrictedBillableOverrides());
            IDaysLimitProvider entryFutureLimitProvider = new EntryFutureLimitProvider(new SettingsServiceWrapper(),
                    billableTypeForEntry);
            // The isAfter check is strict: with a limit of 7, a work date exactly 7 days from
            // today is kept, and one 8 days out is counted as a violation.
            LocalDate validBillableDate = LocalDate.now().plusDays(entryFutureLimitProvider.getLimit());
            if (entry.getWorkDate().isAfter(validBillableDate)) {
                results.numberOfCreateBillableFutureLimitViolation++;
            } else {
                results.entries.add(entry);
            }
        }
        return results;
    }

    /**
     * An inner, non-static class, so it can only be created through a loader instance, as
     * loadInBackground does.
     */
    public class Results {
        public ArrayList<Entry> entries;
        public int numberOfCreateBillableFutureLimitViolation;
    }
}

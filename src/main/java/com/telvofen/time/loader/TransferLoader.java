/*
 * Saves a list of already prepared entries inside a single call to the transfer service's transfer
 * method. For each entry the callable recomputes its amount from its intervals and manual
 * adjustment, rounded by the rules of its validations. When the amount check returns a delta, it
 * corrects the manual adjustment; it then saves the entry and posts a progress event. Unused
 * validations and temporary clients and matters are deleted only after a successful transfer.
 */
package com.telvofen.time.loader;

import android.content.Context;

import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.model.entity.Validation;
import com.telvofen.time.core.model.udf.UFResultHolder;
import com.telvofen.time.core.provider.ServerCapabilitiesProvider;
import com.telvofen.time.core.utils.DateUtils;
import com.telvofen.time.core.utils.IntervalsUtils;
import com.telvofen.time.core.utils.RoundingUtils;
import com.telvofen.time.service.ServiceManager;
import com.telvofen.time.ui.event.TransferProgressEvent;
import com.telvofen.time.utils.EntryUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;

public class TransferLoader extends UiBaseLoader<TransferLoader.TransferResults> {

    private final ServerCapabilitiesProvider serverCapabilitiesProvider;
    private final List<Entry> entriesForTransfer;

    public TransferLoader(Context context, ServerCapabilitiesProvider serverCapabilitiesProvider, List<Entry> entriesForTransfer ) {
        super(context);
        this.serverCapabilitiesProvider = serverCapabilitiesProvider;
        this.entriesForTransfer = entriesForTransfer;
    }

    public static class TransferResults {
        /**
         * Status is 0 for an empty list, this value on failure, and the entry count on success.
         */
        public static final int TRANSFER_ERROR = -2;
        public int transferStatus = 0; //value > 0 means amount of  transferred entries
        /**
         * Date captions of entries whose manual adjustment was corrected; a Set, so several
         * entries on one day add one caption.
         */
        public Set <String> correctedEntriesDates = new HashSet<>();
    }

    @Override
    public TransferResults loadInBackground() {
        TransferResults transferResults = new TransferResults();

        // Returns status 0 without calling the transfer service or the cleanup below.
        if (entriesForTransfer.size() == 0) {
            return transferResults;
        }

        boolean isSuccessful = ServiceManager.getTransferService().transfer(new Callable<Void>() {
            @Override
            public Void call() throws Exception {

                boolean singleInterval = serverCapabilitiesProvider.getServerCapabilitiesData().isSingleInterval();
                int i = 0;
                for (Entry entry : entriesForTransfer) {
                    UFResultHolder ufResultHolder = ServiceManager.getUserFieldsService().getUserFields(entry);
                    Map<Validation.ValidationPriority, Validation> mapValidation = ServiceManager.getUserFieldsService().getEntryValidations(entry, ufResultHolder);
                    RoundingUtils.RoundingParams roundingParams = RoundingUtils.getRoundingParams(mapValidation);
                    // Rounding input is the adjustment plus the interval total; e.g. an adjustment
                    // of 5 and intervals totalling 40 round from 45, using the params taken from
                    // the entry's validations.
                    long rounded = RoundingUtils.roundTime(roundingParams,
                            entry.getManualAdjustment() + IntervalsUtils.getTotalTimeForEntryIntervals(entry.getIntervals(), singleInterval));
                    entry.setAmount(rounded);
                    // A non-null result means the amount needed correction; it becomes the new
                    // manual adjustment and the entry's date is recorded.
                    final Long amountDelta = EntryUtils.validateEntryAmountAndGetManualAdjustment(getContext(), entry, roundingParams, false, singleInterval);

                    if (amountDelta != null) {
                        transferResults.correctedEntriesDates.add(DateUtils.getDateCaption(entry.getWorkDate(),
                                DateUtils.getDateInLocalFormat(entry.getWorkDate())));
                        entry.setManualAdjustment(amountDelta);
                    }
                    // The third argument tells saveEntry whether the adjustment was corrected.
                    ServiceManager.getEntryService().saveEntry(entry, mapValidation, amountDelta != null, singleInterval);
                    // Pre-increment, so events report 1 through n of n.
                    EventBus.getDefault().post(new TransferProgressEvent(++i, entriesForTransfer.size()));
                }
                return null;
            }
        });

        // On failure it returns before cleanup, so temporary clients and matters stay.
        if (!isSuccessful) {
            transferResults.transferStatus = TransferResults.TRANSFER_ERROR;
            return transferResults;
        } else {
            transferResults.transferStatus = entriesForTransfer.size();
        }

        ServiceManager.getEntryService().deleteNotUsedValidations();
        ServiceManager.getClientService().deleteTempClients();
        ServiceManager.getMatterService().deleteTempMatters();

        return transferResults;
    }
}

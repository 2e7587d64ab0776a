/*
 * Works out how many days ahead an entry may be dated, reading both limits from ITimeSettings each
 * time getLimit is called.
 */
package com.telvofen.time.core.settings;

import com.telvofen.time.core.model.entity.Billable;

public class EntryFutureLimitProvider implements IDaysLimitProvider {

    private final ITimeSettings settings;
    private final Billable.BillableType billableType;

    public EntryFutureLimitProvider(ITimeSettings settings, Billable.BillableType billableType) {
        this.settings = settings;
        this.billableType = billableType;
    }

    @Override
    public int getLimit() {
        // Billable entries get the smaller of the two limits, and every other type uses
        // entryFutureLimit alone. Example: with limits 5 and 30, a billable entry gets 5 and any
        // other gets 30.
        return billableType == Billable.BillableType.BILLABLE &&
                settings.createBillableFutureLimit() <= settings.entryFutureLimit() ?
                settings.createBillableFutureLimit() : settings.entryFutureLimit();
    }
}

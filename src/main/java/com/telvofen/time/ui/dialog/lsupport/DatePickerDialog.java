/*
 * Shows a DatePickerView bounded by a past limit from SettingsService and a future limit from a
 * provider. On OK it posts a SaveEntryDataEvent carrying 4 and the picked date. The future limit
 * is written to the saved state, so a recreated dialog without a provider can still build its
 * view.
 */
package com.telvofen.time.ui.dialog.lsupport;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.telvofen.time.core.settings.IDaysLimitProvider;
import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.ui.event.SaveEntryDataEvent;
import com.telvofen.time.ui.view.DatePickerView;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.LocalDate;

public class DatePickerDialog extends YesNoDialog {
    public static final String TAG = DatePickerDialog.class.getName();

    private LocalDate currentDate;
    private IDaysLimitProvider futureLimitProvider;
    private DatePickerView datePickerView;

    private static final String STATE_FUTURE_LIMIT = "future_limit";
    /**
     * Null unless the saved state held a limit.
     */
    private Integer restoredFutureLimit;

    public void setFutureLimitProvider(IDaysLimitProvider futureLimitProvider) {
        this.futureLimitProvider = futureLimitProvider;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in onCreate, so the limit is already available when getContentView builds the view.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_FUTURE_LIMIT)) {
            restoredFutureLimit = savedInstanceState.getInt(STATE_FUTURE_LIMIT);
        }

        positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The event is posted before the dialog is dismissed.
                EventBus.getDefault().post(new SaveEntryDataEvent(4, getSelectedDate()));
                dialog.dismiss();
            }
        };
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Prefers the live provider and falls back to the restored value. Nothing is written if
        // neither exists.
        Integer limit = futureLimitProvider != null ? Integer.valueOf(futureLimitProvider.getLimit()) : restoredFutureLimit;
        if (limit != null) {
            outState.putInt(STATE_FUTURE_LIMIT, limit);
        }
    }

    @Override
    public View getContentView() {
        int pastLimit = SettingsService.getEntryPastLimit();
        // setFutureLimitProvider must be called before the view is built; after recreation the saved limit is used.
        int futureLimit = futureLimitProvider != null ? futureLimitProvider.getLimit() : restoredFutureLimit;
        // currentDate goes to the constructor and, when non-null, is also applied with setDate.
        datePickerView = new DatePickerView(getActivity(), pastLimit, futureLimit, currentDate);

        if (currentDate != null){
            datePickerView.setDate(currentDate);
        }

        return datePickerView;
    }

    private LocalDate getSelectedDate() {
        return datePickerView.getSelectedDate();
    }

    /**
     * Read only in getContentView, so it takes effect only if called before the view is built.
     */
    public void setCurrentDate(LocalDate date){
        currentDate = date;
    }
}

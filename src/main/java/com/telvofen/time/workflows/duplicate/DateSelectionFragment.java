/*
 * Implements the date selection view that DateSelectionStep drives. The step sets the day limits,
 * the preset date and one listener per action before showing the dialog. The picker is built from
 * those values only when the dialog asks for its content. Both buttons read the picker's date,
 * dismiss the dialog and call the listener stored for their action. The captions are kept by the
 * YesNoDialog base.
 */
package com.telvofen.time.workflows.duplicate;

import android.content.DialogInterface;
import android.view.View;

import com.telvofen.time.core.settings.IDaysLimitProvider;
import com.telvofen.time.ui.dialog.lsupport.YesNoDialog;
import com.telvofen.time.ui.view.DatePickerView;

import java.util.EnumMap;

import org.joda.time.LocalDate;

/**
 * Dialog with a date picker, limited to the given days before and after today, that reports the
 * picked date to the Next listener on confirmation, or to the Cancel listener.
 */
public class DateSelectionFragment extends YesNoDialog implements IDateSelectionView {

    /**
     * This map holds at most one listener per action, and a later set replaces the earlier one. An
     * action without a listener only dismisses the dialog.
     */
    private final EnumMap<Action, ActionListener> listeners = new EnumMap<>(Action.class);
    private IDaysLimitProvider pastDaysLimitProvider;
    private IDaysLimitProvider futureDaysLimitProvider;
    private LocalDate selectedDate;
    private DatePickerView datePickerView;

    public DateSelectionFragment() {
        // Both buttons go through trigger, so cancelling also reads and keeps the picker's current
        // date.
        positiveListener = (dialog, which) -> trigger(dialog, Action.Next);
        negativeListener = (dialog, which) -> trigger(dialog, Action.Cancel);
    }

    private void trigger(DialogInterface dialog, Action action) {
        // The picked date is stored back, so if the content is built again the picker reopens on
        // it rather than on the first preset.
        selectedDate = datePickerView.getSelectedDate();
        dialog.dismiss();
        ActionListener listener = listeners.get(action);
        if (listener != null) {
            listener.triggered(selectedDate);
        }
    }

    @Override
    public View getContentView() {
        // Both limit providers must be set before the content is built. Their limits are read once
        // here, so a later change only takes effect in a new content view.
        datePickerView = new DatePickerView(getActivity(), pastDaysLimitProvider.getLimit(), futureDaysLimitProvider.getLimit(), null);
        // Without a preset date, setDate is skipped and the picker keeps its own starting date.
        if (selectedDate != null) {
            datePickerView.setDate(selectedDate);
        }
        return datePickerView;
    }

    @Override
    public void setSelectedDate(LocalDate selectedDate) {
        this.selectedDate = selectedDate;
    }

    @Override
    public void setListener(Action action, ActionListener listener) {
        listeners.put(action, listener);
    }

    @Override
    public void setPastDaysLimitProvider(IDaysLimitProvider pastDaysLimitProvider) {
        this.pastDaysLimitProvider = pastDaysLimitProvider;
    }

    @Override
    public void setFutureDaysLimitProvider(IDaysLimitProvider futureDaysLimitProvider) {
        this.futureDaysLimitProvider = futureDaysLimitProvider;
    }

    public String getCancellationCaption() {
        return getNegativeCaption();
    }

    public void setCancellationCaption(String caption) {
        setNegativeCaption(caption);
    }

    public String getConfirmationCaption() {
        return getPositiveCaption();
    }

    public void setConfirmationCaption(String caption) {
        setPositiveCaption(caption);
    }
}

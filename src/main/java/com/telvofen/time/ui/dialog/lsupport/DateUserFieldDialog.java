/*
 * Lets the user pick a date for a user-defined field and publishes the choice. getContentView
 * builds a DatePickerView seeded from the field's current value, or from today's date when it has
 * none. The positive listener set in onCreate later reads the picked date back from that view, so
 * the view must exist before the button is pressed. The field survives recreation through the
 * saved-state bundle, and setUserField must be called before the dialog is first shown.
 */
package com.telvofen.time.ui.dialog.lsupport;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.telvofen.time.core.model.udf.DateUserField;
import com.telvofen.time.core.model.udf.UserField;
import com.telvofen.time.core.utils.DateUtils;
import com.telvofen.time.ui.event.SaveEntryDataEvent;
import com.telvofen.time.ui.view.DatePickerView;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.LocalDate;

public class DateUserFieldDialog extends YesNoDialog {

    public final static String TAG = DateUserFieldDialog.class.getName();

    private DatePickerView datePickerView;

    private static final String ARG_USER_FIELD = "user_field";

    private UserField userField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (null != savedInstanceState) {
            // Restores the field passed in through setUserField, which would otherwise be lost
            // when the fragment is recreated.
            userField = (UserField) savedInstanceState.getSerializable(ARG_USER_FIELD);
        }

        positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LocalDate value = datePickerView.getSelectedDate();

                // A fresh DateUserField is built rather than the original being edited; it carries
                // the formatted date string and the original field's level.
                DateUserField dateUserField = new DateUserField();
                dateUserField.setValue(DateUtils.getStringFromSpecialFieldDate(value));
                dateUserField.setLevel(userField.getLevel());

                EventBus.getDefault().post(new SaveEntryDataEvent(10, dateUserField));
                dialog.dismiss();
            }
        };
    }

    @Override
    public View getContentView() {
        LocalDate date;
        // The stored value is cast straight to LocalDate, so a non-null value must already be one.
        if (null != userField.getValue()) {
            date = (LocalDate) userField.getValue();
        } else {
            date = LocalDate.now();
        }
        datePickerView = new DatePickerView(getActivity(), -1, -1, date);

        if (null != date) {
            datePickerView.setDate(date);
        }
        return datePickerView;
    }

    public void setUserField(UserField userField) {
        this.userField = userField;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(ARG_USER_FIELD, userField);
    }

}

package com.telvofen.time.ui.view.udf;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.TextView;

import com.telvofen.time.core.utils.DateUtils;

import org.joda.time.LocalDate;

/**
 * A date user field. Its value is the stored date text (yyyy-MM-dd), shown as a local date; the
 * date is picked in a dialog opened by a tap on the row.
 */
public class DateForm extends UserFieldForm {

    private final TextView dateView;
    private String value = "";

    public DateForm(Context context) {
        super(context);
        dateView = new TextView(context);
        dateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        initRow(dateView);
    }

    @Override
    public void setValue(String value) {
        this.value = value != null ? value : "";
        if (TextUtils.isEmpty(value)) {
            dateView.setText("");
            return;
        }
        try {
            LocalDate date = DateUtils.getSpecialUserFieldDate(value);
            dateView.setText(DateUtils.getDateCaption(date));
        } catch (IllegalArgumentException e) {
            dateView.setText(value);
        }
    }

    @Override
    public String getValue() {
        return value;
    }
}

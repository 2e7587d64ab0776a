/*
 * Builds one form view per user field. A factory picks the form type for the field, the field's
 * note becomes the caption, and the value is shown either as a formatted validation with a
 * priority level or as the field's own text. The IdNameFormatter, set up from the stored
 * name-display preference, decides how validation values are written.
 */
package com.telvofen.time.ui.view.list.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.telvofen.time.core.model.entity.UserFieldValue;
import com.telvofen.time.core.model.entity.Validation;
import com.telvofen.time.core.model.udf.UserField;
import com.telvofen.time.core.model.udf.ValidationUserField;
import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.ui.formatters.IdNameFormatter;
import com.telvofen.time.ui.model.NameDisplay;
import com.telvofen.time.ui.view.EntryDetailsValidationView;
import com.telvofen.time.ui.view.udf.UserFieldForm;
import com.telvofen.time.ui.view.udf.UserFieldViewFactory;

import java.util.List;

public final class UserFieldsListAdapter extends AbstractListAdapter<UserField> {

    private final IdNameFormatter idNameFormatter;

    public UserFieldsListAdapter(Context context, PreferencesManager preferences, List<UserField> listByType) {
        super(context, listByType);
        idNameFormatter = new IdNameFormatter(preferences.getNameDisplayId(NameDisplay.NAME_ID.getId()), SettingsService.validationIdRegex());
    }

    @Override
    public UserFieldForm getView(int position, View convertView, ViewGroup parent) {
        UserField userField = (UserField) getItem(position);
        // A new form is created on every call, and convertView is never reused.
        UserFieldForm userFieldForm = UserFieldViewFactory.getUserFieldView(userField, context);
        userFieldForm.setCaption(userField.getNote());
        if (userField.getValue() != null) {
            if (userField instanceof ValidationUserField) {
                UserFieldValue value = (UserFieldValue) userField.getValue();
                String valueToDisplay = idNameFormatter.format(value);
                // The cast requires the factory to return this view type for validation fields.
                EntryDetailsValidationView entryDetailsValidationView = (EntryDetailsValidationView) userFieldForm;
                entryDetailsValidationView.setValue(valueToDisplay, Validation.ValidationPriority.fromLevel(userField.getLevel()));
                // The tooltip is enabled when the value has a note, or when it is restricted and
                // carries a restricted message.
                if (!TextUtils.isEmpty(value.getNote()) || (value.isRestricted() && !TextUtils.isEmpty(value.getRestrictedMessage()))) {
                    entryDetailsValidationView.setTooltipVisible();
                }
            } else {
                // Other field types show the field's toString, not the raw value.
                userFieldForm.setValue(userField.toString());
            }
        }
        // The field is kept as the view's tag so callers can map the view back to it.
        userFieldForm.setTag(userField);
        return userFieldForm;
    }
}

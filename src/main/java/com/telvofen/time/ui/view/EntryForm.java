/*
 * Inflates the entry form layout into itself, finds its rows once, and captions them with
 * translated text; the getters hand those rows to the holding fragment, which wires their taps.
 * fillEntryData pushes an entry into the rows: the work date and timer only for an Entry, client
 * and matter through setValidation, then hours, narrative, user field data and the e-billing row.
 * fillUserFields runs the other way and reads the typed user field rows back into the fields and
 * the entry. fillEntryData can make the timer and e-billing rows visible again, so the template
 * setters keep them hidden only when called after it.
 */
package com.telvofen.time.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.model.entity.GenericEntry;
import com.telvofen.time.core.model.entity.RestrictedValidation;
import com.telvofen.time.core.model.entity.UserFieldEntity;
import com.telvofen.time.core.model.entity.Validation;
import com.telvofen.time.core.model.udf.UFResultHolder;
import com.telvofen.time.core.model.udf.UserField;
import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.core.utils.EbillingStatusUtils;
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.ui.R;
import com.telvofen.time.ui.formatters.IdNameFormatter;
import com.telvofen.time.ui.model.NameDisplay;
import com.telvofen.time.ui.view.list.adapter.UserFieldsListAdapter;
import com.telvofen.time.ui.view.udf.TextForm;
import com.telvofen.time.ui.view.udf.UserFieldForm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;

/**
 * The form of an entry or template: work date, client, matter, hours, user fields, narrative,
 * comment and e-billing status. The fragment that holds it reacts to taps on its rows.
 */
public class EntryForm extends LinearLayout {

    private final EntryDetailsValidationView workDateLayout;
    private final EntryDetailsValidationView clientLayout;
    private final EntryDetailsValidationView matterLayout;
    private final EntryHoursLayout hoursLayout;
    private final ViewGroup userFieldsLayout;
    private final EditText narrativeEditText;
    private final TextForm commentView;
    private final EntryDetailsValidationView ebillingStatusLayout;
    /**
     * Created with an empty list, so the getter returns a usable adapter before fillEntryData
     * supplies any fields.
     */
    private final UserFieldsListAdapter userFieldsListAdapter;
    /**
     * Built once from the preferences read at construction, so a later name display change shows
     * only on a new form.
     */
    private final IdNameFormatter idNameFormatter;

    public EntryForm(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Passing this as root attaches the layout's children directly to the form, so the
        // findViewById calls below search within it.
        LayoutInflater.from(context).inflate(R.layout.view_entry_form, this);
        workDateLayout = findViewById(R.id.entry_details_workdate);
        clientLayout = findViewById(R.id.entry_details_client_layout);
        matterLayout = findViewById(R.id.entry_details_matter_layout);
        hoursLayout = findViewById(R.id.entry_details_hours);
        userFieldsLayout = findViewById(R.id.entry_form_user_fields);
        narrativeEditText = findViewById(R.id.entry_form_narrative);
        commentView = findViewById(R.id.comment_field);
        ebillingStatusLayout = findViewById(R.id.entry_ebilling_layout);

        // The stored name display choice and the validation id regex from SettingsService fix how
        // client and matter ids and names are shown for the form's life.
        PreferencesManager preferencesManager = new PreferencesManager(context);
        idNameFormatter = new IdNameFormatter(preferencesManager.getNameDisplayId(NameDisplay.NAME_ID.getId()),
                SettingsService.validationIdRegex());
        userFieldsListAdapter = new UserFieldsListAdapter(context, preferencesManager, new ArrayList<>());

        // Captions are set only here; fillEntryData changes values, not captions.
        workDateLayout.setCaption(TranslationService.getTranslation(Translations.ENTRY_WORKDATE));
        clientLayout.setCaption(TranslationService.getTranslation(Translations.ENTRY_CLIENT_CAPTION));
        matterLayout.setCaption(TranslationService.getTranslation(Translations.ENTRY_MATTER_CAPTION));
        ebillingStatusLayout.setCaption(TranslationService.getTranslation(Translations.EBILLING_STATUS_CAPTION));
        narrativeEditText.setHint(TranslationService.getTranslation(Translations.ENTRY_NARATIVE_CAPTION));
    }

    public EntryDetailsValidationView getWorkDateLayout() {
        return workDateLayout;
    }

    public EntryDetailsValidationView getClientLayout() {
        return clientLayout;
    }

    public EntryDetailsValidationView getMatterLayout() {
        return matterLayout;
    }

    public EntryHoursLayout getHoursLayout() {
        return hoursLayout;
    }

    public EntryDetailsValidationView getEbillingStatusLayout() {
        return ebillingStatusLayout;
    }

    public ViewGroup getUserFieldsLayout() {
        return userFieldsLayout;
    }

    public UserFieldsListAdapter getUserFieldsListAdapter() {
        return userFieldsListAdapter;
    }

    public EditText getNarrativeEditText() {
        return narrativeEditText;
    }

    public TextForm getCommentView() {
        return commentView;
    }

    /**
     * Shows the entry's values; the user field rows are built from the adapter by the fragment.
     */
    public void fillEntryData(GenericEntry entry, List<UserField> userFields) {
        // Only an Entry has a work date, and the timer is offered only when that date is today; an
        // entry dated yesterday shows no timer.
        if (entry instanceof Entry) {
            LocalDate workDate = ((Entry) entry).getWorkDate();
            workDateLayout.setValue(workDate);
            hoursLayout.showOrHideTimer(LocalDate.now().equals(workDate));
        } else {
            workDateLayout.setVisibility(GONE);
            hoursLayout.showOrHideTimer(false);
        }
        setValidation(clientLayout, entry.getClient(), Validation.ValidationPriority.CL);
        setValidation(matterLayout, entry.getMatter(), Validation.ValidationPriority.MA);
        hoursLayout.setHours(entry.getAmount(), entry.isCorrection());
        // Captured time is hidden on every fill; a caller that wants it must show it with
        // showOrHideCapturedTime(true) afterwards.
        hoursLayout.showOrHideCapturedTime(false);
        narrativeEditText.setText(entry.getNarrative());
        userFieldsListAdapter.setData(userFields);
        showEbillingStatus(entry.getEBillingStatus());
    }

    private void setValidation(EntryDetailsValidationView row, RestrictedValidation validation, Validation.ValidationPriority priority) {
        // A null client or matter still calls setValue, with null, so the row is cleared rather
        // than keeping an earlier value.
        if (validation == null) {
            row.setValue(null, priority);
            return;
        }
        row.setValue(idNameFormatter.format(validation), priority);
        // The tooltip shows when there is a note, or when the validation is restricted and carries
        // a message; restricted with an empty message shows none. This method only turns the
        // tooltip on.
        if (!TextUtils.isEmpty(validation.getNote())
                || (validation.isRestricted() && !TextUtils.isEmpty(validation.getRestrictedMessage()))) {
            row.setTooltipVisible();
        }
    }

    /**
     * The row shows, when the e-billing hub is on and the entry has a status, how many messages of
     * its most severe kind the status holds.
     */
    private void showEbillingStatus(String statusXml) {
        // An empty or null XML string is not parsed; a null result or a status whose exist() is
        // false hides the row.
        EbillingStatusUtils.EbillingStatus status = TextUtils.isEmpty(statusXml) ? null : EbillingStatusUtils.getEbillingStatus(statusXml);
        if (status == null || !status.exist()) {
            ebillingStatusLayout.setVisibility(GONE);
            return;
        }
        EbillingStatusUtils.SeverityType severity = status.getPrimarySeverity();
        // Only messages of the primary severity are counted; a WARNING status with 2 warnings gets
        // EBH_WARNINGS with count 2, whatever info messages it also holds.
        int count = status.getMessagesBySeverity(severity).size();
        Translations caption;
        switch (severity) {
            case ERROR:
                caption = count == 1 ? Translations.EBH_ERROR : Translations.EBH_ERRORS;
                break;
            case WARNING:
                caption = count == 1 ? Translations.EBH_WARNING : Translations.EBH_WARNINGS;
                break;
            // Any other severity uses the plural info caption, even for a single message.
            default:
                caption = Translations.EBH_INFOS;
                break;
        }
        // The count is passed to the translation as its argument.
        ebillingStatusLayout.setValue(TranslationService.getTranslation(caption, count));
        ebillingStatusLayout.setVisibility(VISIBLE);
    }

    /**
     * Writes the values typed in the user field rows (free text, numbers, yes/no) into their
     * fields and the entry; an emptied row clears its field. List and date fields are set through
     * their pickers, so their rows are left alone.
     */
    public void fillUserFields(GenericEntry entry, UFResultHolder originalHolder, Map<Integer, Object> originalValues) {
        // Rows are matched to fields by the UserField stored as each child's tag; children that
        // are not UserFieldForm or have no such tag are skipped.
        for (int i = 0; i < userFieldsLayout.getChildCount(); i++) {
            View child = userFieldsLayout.getChildAt(i);
            if (!(child instanceof UserFieldForm) || !(child.getTag() instanceof UserField)) continue;
            UserField field = (UserField) child.getTag();
            if (field.getType() == UserFieldEntity.UserFieldType.LIST || field.getType() == UserFieldEntity.UserFieldType.DATE) continue;
            String text = ((UserFieldForm) child).getValue();
            // The field's level is the key under which the entry's value holder is added or
            // removed.
            int level = field.getLevel();
            if (TextUtils.isEmpty(text)) {
                // An emptied row removes the holder instead of storing an empty value.
                field.setValue(null);
                entry.removeUserFieldValueHolder(level);
            } else {
                field.setValue(text);
                // The value identifier is read after setValue(text), once the new text is in the
                // field.
                entry.addUserFieldValueHolder(level, field.getValueIdentifier());
            }
        }
    }

    /** A template has no work date, timer, captured time or e-billing status. */
    public void setIsEntryTemplate() {
        // GONE rather than INVISIBLE, so the hidden rows take no space.
        workDateLayout.setVisibility(GONE);
        ebillingStatusLayout.setVisibility(GONE);
        hoursLayout.showOrHideTimer(false);
        hoursLayout.showOrHideCapturedTime(false);
    }

    /** A timer template has its own timer, so the hours row goes too. */
    public void setIsTimerTemplate() {
        // Hides everything an entry template hides, then the whole hours row.
        setIsEntryTemplate();
        hoursLayout.setVisibility(GONE);
    }
}

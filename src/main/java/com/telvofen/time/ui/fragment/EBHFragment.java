/*
 * Reads the entry from the fragment arguments and parses its e-billing status XML with
 * EbillingStatusUtils. addMessages is then called once per severity, and each call appends its
 * views to the same LinearLayout. A missing entry or status is passed to the parser as an empty
 * string.
 */
package com.telvofen.time.ui.fragment;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.telvofen.time.core.model.entity.GenericEntry;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.core.utils.EbillingStatusUtils;
import com.telvofen.time.core.utils.EbillingStatusUtils.SeverityType;
import com.telvofen.time.ui.R;

import java.util.List;

/**
 * The e-billing hub status of an entry (argument "entry"): its errors, then its warnings, then
 * its other messages, each kind under a heading with its count.
 */
public class EBHFragment extends BaseFragment {

    public static final String TAG = EBHFragment.class.getName();

    @Override
    protected String getTitle() {
        return TranslationService.getTranslation(Translations.EBILLING_STATUS_CAPTION);
    }

    @Override
    protected boolean hasOptionMenu() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.entry_fragment_ebh, container, false);
        LinearLayout messagesLayout = view.findViewById(R.id.entry_ebh_messages);
        // Uses the argument key from EntryFormFragment, and the entry may be absent. The next line
        // handles a null entry or a null status.
        GenericEntry entry = (GenericEntry) requireArguments().getSerializable(EntryFormFragment.ARG_ENTRY);
        String statusXml = entry != null ? entry.getEBillingStatus() : null;
        EbillingStatusUtils.EbillingStatus status = EbillingStatusUtils.getEbillingStatus(statusXml != null ? statusXml : "");
        // The order of these three calls sets the order on screen: errors first, then warnings,
        // then info.
        addMessages(messagesLayout, status.getMessagesBySeverity(SeverityType.ERROR), Translations.EBH_ERROR, Translations.EBH_ERRORS, R.color.entry_ebh_error);
        addMessages(messagesLayout, status.getMessagesBySeverity(SeverityType.WARNING), Translations.EBH_WARNING, Translations.EBH_WARNINGS, R.color.entry_ebh_warning);
        addMessages(messagesLayout, status.getMessagesBySeverity(SeverityType.INFO), Translations.EBH_INFOS, Translations.EBH_INFOS, R.color.entry_ebh_info);
        return view;
    }

    /**
     * An empty list adds nothing, so a severity with no messages gets no heading. Otherwise it
     * adds a coloured heading, chosen by count and given the count, then one line per message. For
     * example, two warnings use the "many" key with 2, and one error uses the "one" key with 1.
     */
    private void addMessages(LinearLayout layout, List<EbillingStatusUtils.Message> messages, Translations one, Translations many, int color) {
        if (messages.isEmpty()) return;
        TextView heading = new TextView(getActivity());
        heading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        heading.setTextColor(ContextCompat.getColor(requireContext(), color));
        // The count is passed as the translation argument in both the singular and the plural
        // case.
        heading.setText(TranslationService.getTranslation(messages.size() == 1 ? one : many, messages.size()));
        heading.setPadding(0, 24, 0, 8);
        layout.addView(heading);
        for (EbillingStatusUtils.Message message : messages) {
            TextView text = new TextView(getActivity());
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            text.setText("\u2022 " + message.getMessage());
            text.setPadding(0, 8, 0, 8);
            layout.addView(text);
        }
    }
}

/*
 * Empty-state view for a day with no timesheet entries. It inflates its layout into itself and
 * fills in a translated caption and a new-entry button. The button label depends on memo mode,
 * which is read from preferences once when the view is built. Callers can then set the date and
 * caption, wire the button's click listener, or hide the button.
 */
package com.telvofen.time.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.ui.R;

public class NoEntriesView extends LinearLayout {

    private TextView tvDate;
    private TextView tvCaption;
    private Button btnNewEntry;

    public NoEntriesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NoEntriesView(Context context) {
        super(context);
        init();
    }

    private void init() {

        PreferencesManager preferencesManager = new PreferencesManager(getContext());
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.timesheet_no_entries_view, this, true);

        tvDate = (TextView)v.findViewById(R.id.no_entries_date);
        tvCaption = (TextView)v.findViewById(R.id.no_entries_message);
        btnNewEntry = (Button)v.findViewById(R.id.add_new);

        tvCaption.setText(TranslationService.getTranslation(Translations.NO_ENTRIES_ENTERED));
        // Memo mode is read only here, so changing the preference later does not relabel the
        // button in an existing view.
        btnNewEntry.setText(TranslationService.getTranslation((preferencesManager.getMemoMode()) ? Translations.ADD_TIME_MEMO : Translations.ADD_TIME_ENTRY));
    }

    public void setDateCaption(String dateFormatted) {
        tvDate.setText(dateFormatted);
        // Only this method makes the date visible, and nothing in this class hides it again.
        tvDate.setVisibility(View.VISIBLE);
    }

    public void setCaption(String caption) {
        tvCaption.setText(caption);
    }

    public void setOnNewEntryClickListener(View.OnClickListener listener)
    {
        btnNewEntry.setOnClickListener(listener);
    }

    public void hideNewEntryBtn(boolean hide)
    {
        // GONE also frees the button's space in the layout, unlike INVISIBLE.
        btnNewEntry.setVisibility((hide) ? GONE : VISIBLE);
    }

    public Button getBtnNewEntry() {
        return btnNewEntry;
    }

}

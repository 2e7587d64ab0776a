/*
 * Lists time entries with client, matter, narrative and total hours, plus a checkbox that is
 * visible only in selection mode. Selection state and check callbacks come from
 * SelectableListAdapter. Client and matter labels go through one IdNameFormatter, built from the
 * stored name display setting and the id validation regex. The total's text color shows whether
 * the entry is released, converted or neither.
 */
package com.telvofen.time.ui.view.list.adapter;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.telvofen.time.core.model.entity.Color;
import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.model.entity.GenericEntry;
import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.core.utils.DateUtils;
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.ui.R;
import com.telvofen.time.ui.formatters.IdNameFormatter;
import com.telvofen.time.ui.model.NameDisplay;
import com.telvofen.time.ui.utils.CustomColorService;

import java.util.ArrayList;
import java.util.List;

public class EntriesListAdapter<T extends GenericEntry> extends SelectableListAdapter<T> {

    private final CustomColorService cs = CustomColorService.getInstance();

    /**
     * Created once in the constructor, so the name display preference is read only when the
     * adapter is built.
     */
    IdNameFormatter idNameFormatter;

    public EntriesListAdapter(Context context, PreferencesManager settingsProvider) {
        this(context, settingsProvider, new ArrayList<T>());
    }

    public EntriesListAdapter(Context context, PreferencesManager settingsProvider, List<T> genericEntries) {
        super(context, R.layout.list_item_entries, genericEntries);
        idNameFormatter = new IdNameFormatter(settingsProvider.getNameDisplayId(NameDisplay.NAME_ID.getId()), SettingsService.validationIdRegex());
    }

    public List<T> getEntries() {
        // Returns the backing list itself, so a caller that changes it changes the adapter's rows
        // without any notifyDataSetChanged.
        return dataObjects;
    }

    public void clear() {
        // Clears in place, which also empties a list the caller passed to the constructor or got
        // from getEntries.
        dataObjects.clear();
        notifyDataSetChanged();
    }

    @Override
    protected BasicViewHolder createHolder(View convertView) {
        ViewHolder holder = new ViewHolder();
        holder.entryChecked = (CheckBox) convertView.findViewById(R.id.entry_checked);
        // One listener per created row view. It reads the row position from the tag that
        // bindHolder resets on every bind, so it stays correct when the view is recycled for
        // another row. It listens for clicks, not checked changes, so the setChecked call in
        // bindHolder does not fire it.
        holder.entryChecked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int key = (Integer) v.getTag();
                CheckBox cb = (CheckBox) v;
                if (cb.isChecked()) {
                    setItemSelection(key, true);
                } else {
                    removeSelection(key);
                }
                fireOnItemCheck(key, cb.isChecked());
            }
        });

        holder.entryClient = (TextView) convertView.findViewById(R.id.entry_client_tv);
        holder.entryMatter = (TextView) convertView.findViewById(R.id.entry_matter_tv);
        holder.entryNarrative = (TextView) convertView.findViewById(R.id.entry_narrative_tv);
        holder.entryTotal = (TextView) convertView.findViewById(R.id.entry_total_tv);

        return holder;
    }

    @Override
    protected void bindHolder(BasicViewHolder holder, int position) {
        ViewHolder cvh = (ViewHolder) holder;
        // Rows must actually be Entry instances even though T is only bounded by GenericEntry; any
        // other subtype makes this cast throw.
        Entry data = (Entry) cvh.data;
        cvh.entryChecked.setChecked(isItemChecked(position));
        cvh.entryChecked.setTag(position);
        cvh.entryChecked.setVisibility(isSelectionMode ? View.VISIBLE : View.GONE);
        // A client that is not synchronized shows its identifier with the INVALID_CLIENT_CAPTION
        // translation in place of its name. No client sets empty text, so a recycled view shows
        // nothing from its previous row; matter follows the same rules.
        if (data.getClient() != null) {
            if (data.getClient().isSynchronized()) {
                cvh.entryClient.setText(idNameFormatter.format(data.getClient().getIdentifier(), data.getClient().getName()));
            } else
                cvh.entryClient.setText(idNameFormatter.format(data.getClient().getIdentifier(), TranslationService.getTranslation(Translations.INVALID_CLIENT_CAPTION)));
        } else cvh.entryClient.setText("");
        if (data.getMatter() != null) {
            if (data.getMatter().isSynchronized()) {
                cvh.entryMatter.setText(idNameFormatter.format(data.getMatter().getIdentifier(), data.getMatter().getName()));
            } else
                cvh.entryMatter.setText(idNameFormatter.format(data.getMatter().getIdentifier(), TranslationService.getTranslation(Translations.INVALID_MATTER_CAPTION)));
        } else cvh.entryMatter.setText("");
        cvh.entryNarrative.setText(data.getNarrative() != null ? data.getNarrative() : null);
        // The amount is formatted by DateUtils in the display time mode from settings, then
        // followed by a space and the translated short hour unit.
        cvh.entryTotal.setText(DateUtils.getDateStringFromLong(data.getAmount(), SettingsService.getDisplayTimeMode()) + " " + TranslationService.getTranslation(Translations.HOUR_SHORT));

        // Released wins over converted: an entry that is both gets the RELEASED color, and one
        // that is neither keeps UNRELEASED.
        int color = cs.getColor(Color.ColorTarget.UNRELEASED);
        if (data.isReleased()) {
            color = cs.getColor(Color.ColorTarget.RELEASED);
        } else if (data.isConverted()) {
            color = cs.getColor(Color.ColorTarget.CONVERTED);
        }
        cvh.entryTotal.setTextColor(color);
    }

    private static class ViewHolder extends BasicViewHolder {
        CheckBox entryChecked;
        TextView entryClient;
        TextView entryMatter;
        TextView entryNarrative;
        TextView entryTotal;
    }
}

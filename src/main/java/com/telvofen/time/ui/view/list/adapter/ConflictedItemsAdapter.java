/*
 * Shows each ConflictRow as a caption with its two values side by side, collapsing the pair into
 * one shared value when they match. HolderBasedListAdapter inflates conflicts_row and calls
 * createHolder once per new row view. It then calls bindHolder on every bind, with the row already
 * stored in the holder's data field.
 */
package com.telvofen.time.ui.view.list.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvofen.time.core.model.entity.ConflictedEntry;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.ui.R;

import java.util.ArrayList;
import java.util.List;

public class ConflictedItemsAdapter extends HolderBasedListAdapter<ConflictedEntry.ConflictRow> {
    public ConflictedItemsAdapter(Context context, List<ConflictedEntry.ConflictRow> conflictRows) {
        super(context, R.layout.conflicts_row, conflictRows);
    }

    public ConflictedItemsAdapter(Context context) {
        // Starts with an empty list that setData can fill later.
        super(context, R.layout.conflicts_row, new ArrayList<ConflictedEntry.ConflictRow>());
    }

    @Override
    protected BasicViewHolder createHolder(View convertView) {
        ConflictItemViewHolder holder = new ConflictItemViewHolder();
        holder.caption = (TextView) convertView.findViewById(R.id.conflict_caption);
        holder.value1 = (TextView) convertView.findViewById(R.id.conflict_value1);
        holder.value2 = (TextView) convertView.findViewById(R.id.conflict_value2);
        holder.commonValue = (TextView) convertView.findViewById(R.id.conflict_common_value);
        holder.valuesPair = (LinearLayout) convertView.findViewById(R.id.conflict_pair);

        // The local and server captions never change per row, so they are set once when the row
        // view is created instead of on every bind.
        TextView localCaption = (TextView) convertView.findViewById(R.id.conflict_item_local_tv);
        localCaption.setText(TranslationService.getTranslation(Translations.CONFLICT_LOCAL_CAPTION));

        TextView serverCaption = (TextView) convertView.findViewById(R.id.conflict_item_server_tv);
        serverCaption.setText(TranslationService.getTranslation(Translations.CONFLICT_SERVER_CAPTION));
        return holder;
    }

    @Override
    protected void bindHolder(BasicViewHolder holder, int position) {
        ConflictItemViewHolder vh = (ConflictItemViewHolder) holder;
        // HolderBasedListAdapter.getView fills vh.data from getItem(position) just before calling
        // this method.
        ConflictedEntry.ConflictRow row = (ConflictedEntry.ConflictRow) vh.data;
        vh.caption.setText(row.getCaption());
        applyValues(row.getValue1(), row.getValue2(), vh);
    }

    private void applyValues(String value1, String value2, ConflictItemViewHolder vh) {
        // A null or empty value becomes the translated EMPTY text first. Two blanks then compare
        // equal and show once, and equalsIgnoreCase below never sees null.
        if (TextUtils.isEmpty(value1)) value1 = TranslationService.getTranslation(Translations.EMPTY);
        if (TextUtils.isEmpty(value2)) value2 = TranslationService.getTranslation(Translations.EMPTY);

        // The comparison ignores case: "Smith" and "SMITH" display once as "Smith", value1's
        // spelling. Both branches set both visibilities because a recycled row view keeps the
        // state of its previous row.
        if (value1.equalsIgnoreCase(value2)) {
            vh.valuesPair.setVisibility(View.GONE);
            vh.commonValue.setVisibility(View.VISIBLE);
            vh.commonValue.setText(value1);
        } else {
            vh.commonValue.setVisibility(View.GONE);
            vh.valuesPair.setVisibility(View.VISIBLE);

            vh.value1.setText(value1);
            vh.value2.setText(value2);
        }
    }

    private static class ConflictItemViewHolder extends BasicViewHolder {
        TextView caption;
        TextView value1;
        TextView value2;
        TextView commonValue;
        LinearLayout valuesPair;
    }
}

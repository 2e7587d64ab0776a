/*
 * Feeds a navigation drawer list from a list of menu items, inflating one row per item with an
 * icon glyph, a title and an optional value line. One highlighted item is tracked as an integer
 * that is compared against each item's ordinal. It is set at construction and later through
 * setSelectedItem. Changing it, removing an item or replacing the list each call
 * notifyDataSetChanged so the rows are rebuilt.
 */
package com.telvofen.time.ui.view.list.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources.Theme;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.github.johnkil.print.PrintView;
import com.telvofen.time.ui.R;
import com.telvofen.time.ui.view.NavigationMenuItem;

import java.util.List;

public class NavigationMenuAdapter extends BaseAdapter {

    private Context context;
    private List<NavigationMenuItem>  items;
    private int defaultColor;
    private int selectedColor;
    /**
     * Holds the ordinal of the highlighted item rather than a list index; the constructor argument
     * replaces the 0 default.
     */
    private int selectedItem = 0;

    public NavigationMenuAdapter(Context context, List<NavigationMenuItem> items, int selectedItem) {
        this.context = context;
        this.items = items;
        defaultColor = context.getResources().getColor(android.R.color.transparent);
        selectedColor = context.getResources().getColor(R.color.selected_menu_item_bg);
        this.selectedItem = selectedItem;

    }

    /**
     * The list reference is stored without a copy, so this removal also changes the list object
     * handed to the constructor or to updateItems.
     */
    public void removeSlidingMenuItem(NavigationMenuItem item) {
        items.remove(item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public NavigationMenuItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Swaps in a new list reference; later removals act on this list instead of the old one.
     */
    public void updateItems(List<NavigationMenuItem> items){
        this.items = items;
        notifyDataSetChanged();
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Only a fresh row inflates the layout and caches its three child views in a ViewHolder
        // tag; a recycled row reuses that tag, so both branches must yield the same holder fields.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.list_item_sliding_menu, parent, false);
            holder.icon = (PrintView) convertView.findViewById(R.id.view_icon);
            holder.title = (TextView) convertView.findViewById(R.id.item);
            holder.value = (TextView) convertView.findViewById(R.id.item_extras);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        NavigationMenuItem item = items.get(position);

        holder.icon.setIconFont(context.getResources().getString(item.getIconFontResId()));
        // The icon resource holds an integer code point that is turned into its UTF-16 chars, so a
        // value of 65 shows "A" and a value above 0xFFFF yields a two-char surrogate pair.
        holder.icon.setIconText(String.valueOf(Character.toChars(context.getResources().getInteger(item.getIconResId()))));
        holder.title.setText(item.getName());

        TypedValue typedValue = new TypedValue();
        Theme theme = context.getTheme();
        theme.resolveAttribute(R.attr.colorPrimary, typedValue, true);

        // Matching on ordinal keeps the highlight on the same item even after other items are
        // removed and positions shift; every other row is reset to the selector drawable because a
        // recycled view may still carry the highlight colour.
        if ((item.ordinal() == selectedItem)) {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.drawer_selected_item));
        } else {
           convertView.setBackgroundResource(R.drawable.selector_list_item_drawer);
        }

        // A null or empty value hides the extras line with GONE so it takes no space; both
        // branches set visibility because recycled rows keep their old state.
        if (!TextUtils.isEmpty(item.getValue())) {
            holder.value.setVisibility(View.VISIBLE);
            holder.value.setText(item.getValue());
        } else {
            holder.value.setVisibility(View.GONE);
        }
        return convertView;
    }

    static class ViewHolder {
        PrintView icon;
        TextView title;
        TextView value;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Skips the refresh when the value is unchanged.
     */
    public void setSelectedItem(int position) {
        if (selectedItem != position) {
            selectedItem = position;
            notifyDataSetChanged();
        }
    }

}

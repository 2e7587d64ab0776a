/*
 * Expandable list of Validation items in titled groups, with a text filter and a check mark on the
 * item whose primary key equals selectedValidationPk. groupItems is what the list displays, while
 * originalGroupItems keeps the full data that every filter pass rebuilds from. Both fields point
 * to the same object until a non-empty query publishes new lists. itemsIds collects every primary
 * key seen by the constructor and addChildItems so repeated items are skipped.
 */
package com.telvofen.time.ui.view.list.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.telvofen.time.core.model.entity.Validation;
import com.telvofen.time.ui.R;
import com.telvofen.time.ui.icon.IconicFontDrawable;
import com.telvofen.time.ui.icon.Icons;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ExpandableValidationAdapter<T extends Validation> extends BaseExpandableListAdapter implements Filterable {

    private Context context;
    /**
     * The groups being displayed; publishResults replaces this with the filter's output.
     */
    private List<List<T>> groupItems;
    /**
     * The unfiltered groups; performFiltering reads only this.
     */
    private List<List<T>> originalGroupItems;
    /**
     * Only column 0 of each row is displayed, as the group title.
     */
    private String[][] groupNames;
    private String selectedValidationPk;
    private int selectedColor;
    private Set<String> itemsIds;

    public ExpandableValidationAdapter(Context context, String[][] groupNames, List<List<T>> groupItems, String selectedValidationPk) {
        this.context = context;
        this.groupNames = groupNames;
        this.groupItems = groupItems;
        this.originalGroupItems = groupItems;
        this.selectedValidationPk = selectedValidationPk;
        this.selectedColor = context.getResources().getColor(R.color.blue_h2);

        itemsIds = new HashSet<String>();

        // Seeds itemsIds from the initial data so addChildItems will not add an item that is
        // already present.
        for (List<T> groupItem : this.groupItems) {
            for (T t : groupItem) {
                itemsIds.add(t.getPrimaryKey());
            }
        }
    }

    /**
     * Skips items whose primary key is already in itemsIds, including repeats within the same
     * call: with itemsIds {A} and items [A, B, B], only one B is added. While a filter is active,
     * each new item also goes into the full list so it survives clearing the filter. When both
     * fields are the same object, a second add would insert it twice, so it is skipped. Notifies
     * only if something was added.
     */
    public void addChildItems(int position, List<T> items) {
        boolean isAdded = false;
        for (T item : items) {
            if (!itemsIds.contains(item.getPrimaryKey())) {
                itemsIds.add(item.getPrimaryKey());
                groupItems.get(position).add(item);
                if (groupItems != originalGroupItems) {
                    originalGroupItems.get(position).add(item);
                }
                isAdded = true;
            }
        }

        if (isAdded) {
            notifyDataSetChanged();
        }
    }

    /**
     * Appends straight to the displayed group; unlike addChildItems it neither checks nor records
     * the primary key and leaves originalGroupItems alone.
     */
    public void addChildItem(int position, T item) {
        groupItems.get(position).add(item);
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return groupItems.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groupItems.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupItems.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groupItems.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder;
        if (convertView == null) {
            holder = new GroupViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_validation_group, parent, false);
            holder.tvGroupName = (TextView) convertView.findViewById(R.id.name);
            holder.tvGroupValue = (TextView) convertView.findViewById(R.id.value);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        holder.tvGroupName.setText(groupNames[groupPosition][0]);

        return convertView;
    }

    @Override
    @SuppressLint("NewApi")
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_validation_child, parent, false);

            holder = new ChildViewHolder();
            holder.tvCaption = (TextView) convertView.findViewById(R.id.tvCaption);
            holder.tvDetail = (TextView) convertView.findViewById(R.id.tvDetail);
            holder.checked = convertView.findViewById(R.id.checked);

            // The check drawable is built once per inflated child view, in the blue_h2 color read
            // in the constructor; later binds only toggle its visibility.
            IconicFontDrawable checkDrawable = new IconicFontDrawable(context);
            checkDrawable.setIcon(Icons.CHECK);
            checkDrawable.setIconColor(selectedColor);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                holder.checked.setBackground(checkDrawable);
            } else {
                holder.checked.setBackgroundDrawable(checkDrawable);
            }

            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }

        T item = groupItems.get(groupPosition).get(childPosition);
        holder.tvCaption.setText(item.getIdentifier());
        holder.tvDetail.setText(item.getName());
        // Visibility is set in both directions because recycled child views keep the state of the
        // item they showed before.
        holder.checked.setVisibility(selectedValidationPk != null && item != null && selectedValidationPk.equals(item.getPrimaryKey()) ? View.VISIBLE : View.GONE);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    private final Filter filter = new Filter() {

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults results) {
            // After this, getGroupCount, getChildrenCount and getChild all read the filtered
            // lists; an empty query brings back originalGroupItems itself.
            groupItems = (List<List<T>>) results.values;
            notifyDataSetChanged();
        }

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults results = new FilterResults();

            // Keep items whose identifier or name contains the query, ignoring case
            if (TextUtils.isEmpty(charSequence)) {
                // Returning the original object makes groupItems and originalGroupItems the same
                // again, so addChildItems goes back to a single add.
                results.values = originalGroupItems;
                results.count = originalGroupItems.size();
            } else {
                // Every group is kept, even when empty, so group positions stay aligned with
                // groupNames: query "ab" over [[Abc, Xyz], [Def]] gives [[Abc], []]. The 2 is only
                // an initial capacity.
                List<List<T>> fullGroupItems = new ArrayList<List<T>>(2);
                for (List<T> array : originalGroupItems) {
                    List<T> filteredItems = new ArrayList<T>();
                    for (T item : array) {
                        // The identifier is lowercased without a null check, while a null name is
                        // skipped and only the identifier is tested. Lowercasing uses the default
                        // locale.
                        if (item.getIdentifier().toLowerCase().contains(charSequence.toString().toLowerCase()) || item.getName() != null && item.getName().toLowerCase().contains(charSequence.toString().toLowerCase())) {
                            filteredItems.add(item);
                        }
                    }
                    fullGroupItems.add(filteredItems);
                }
                results.values = fullGroupItems;
                // The count is the number of groups, not the number of matching items.
                results.count = fullGroupItems.size();
            }

            return results;
        }
    };

    private final static class GroupViewHolder {
        TextView tvGroupName;
        TextView tvGroupValue;
    }

    private final static class ChildViewHolder {
        View checked;
        TextView tvCaption;
        TextView tvDetail;
    }

}

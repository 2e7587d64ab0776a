/*
 * Lists validation entities behind a text filter and keeps two lists. originalValidations holds
 * every item, and validations is what getCount, getItem and getView read: either all items or the
 * last filter result. A set of primary keys stops the add methods from adding duplicates. The
 * narrative flag is taken from the first item and decides both which field is shown under the
 * identifier and which field the filter searches.
 */
package com.telvofen.time.ui.view.list.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.telvofen.time.core.model.entity.Narrative;
import com.telvofen.time.core.model.entity.PersistentEntity;
import com.telvofen.time.core.model.entity.Validation;
import com.telvofen.time.ui.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ValidationAdapter<T extends Validation> extends ArrayAdapter<T> {

    class ViewHolder {
        public TextView tvCaption;
        public TextView tvDetail;
    }

    private Context context;
    private List<T> originalValidations;
    private List<T> validations;
    /**
     * Primary keys of the items added so far; the add methods skip any key already present, and
     * remove drops the key so the item can be added again.
     */
    private Set<String> originalValidationsPks;
    /**
     * When true the note is shown and searched; otherwise the name is used.
     */
    private boolean isNarrative;


    private Filter filter = new Filter() {
        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults filterResults) {
            // Only the visible list is replaced; originalValidations is untouched, so a later
            // empty constraint brings every item back.
            validations = (List<T>) filterResults.values;
            notifyDataSetChanged();
        }

        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            Filter.FilterResults filterResults = new Filter.FilterResults();

            // An empty or null constraint yields a copy of all items rather than the list itself,
            // so later changes to the visible list leave originalValidations alone.
            if (TextUtils.isEmpty(constraint)) {
                filterResults.values = new ArrayList<T>(originalValidations);
                filterResults.count = originalValidations.size();
                return filterResults;
            }

            List<T> result = new ArrayList<T>();

            for (T validation : originalValidations) {
                // Case-insensitive substring match on the identifier, plus the name for ordinary
                // validations or the note for narratives. Example: constraint "ab" matches
                // identifier "XAB1", or the name "Tab" when the items are not narratives.
                if (validation.getIdentifier().toLowerCase().contains(constraint.toString().toLowerCase())
                        || !isNarrative && (validation.getName() != null && validation.getName().toLowerCase().contains(constraint.toString().toLowerCase()))
                        || isNarrative && (validation.getNote() != null && validation.getNote().toLowerCase().contains(constraint.toString().toLowerCase()))) {

                    result.add(validation);
                }
            }
            filterResults.values = result;
            filterResults.count = result.size();

            return filterResults;
        }
    };

    public ValidationAdapter(Context context, List<T> objects) {
        // ArrayAdapter also receives the list, but getCount, getItem and getView are overridden to
        // read the adapter's own copies.
        super(context, 0, 0, objects);

        // Both lists are copies, so later changes to the caller's list do not show up here.
        this.originalValidations = new ArrayList<T>(objects);
        this.context = context;
        this.validations = new ArrayList<T>(objects);

        this.originalValidationsPks = new HashSet<>(objects.size());
        for (T validation : objects) {
            originalValidationsPks.add(validation.getPrimaryKey());
        }
        if (objects.size() > 0) {
            // The type is taken from the first item only. With an empty initial list it is taken
            // from the first item added later.
            isNarrative = objects.get(0) instanceof Narrative;
        }
    }

    @Override
    public int getCount() {
        return validations.size();
    }

    @Override
    public T getItem(int index) {
        return validations.get(index);
    }

    public void addValidations(Collection<? extends T> newValidations) {
        // Items whose primary key is already present are skipped; new ones go to the end of both
        // lists, so they appear even while a filter is active.
        for (T entity : newValidations) {
            if (!originalValidationsPks.contains(entity.getPrimaryKey())) {
                if (originalValidations.isEmpty()) isNarrative = entity instanceof Narrative;
                originalValidations.add(entity);
                validations.add(entity);
                originalValidationsPks.add(entity.getPrimaryKey());
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public void clear() {
        // ArrayAdapter's own list is cleared before the three local collections.
        super.clear();

        originalValidations.clear();
        validations.clear();
        originalValidationsPks.clear();
    }

    @Override
    public View getView(int index, View view, ViewGroup parent) {
        ViewHolder holder = null;

        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.validation_details_row, parent, false);
        }

        holder = (ViewHolder) view.getTag();

        // A holder is created whenever the view has none in its tag, so views without a tag are
        // bound too.
        if (holder == null) {
            holder = new ViewHolder();
            holder.tvCaption = (TextView) view.findViewById(R.id.tvCaption);
            holder.tvDetail = (TextView) view.findViewById(R.id.tvDetail);

            view.setTag(holder);
        }

        Validation entity = validations.get(index);
        holder.tvCaption.setText(entity.getIdentifier());
        holder.tvDetail.setText(isNarrative ? entity.getNote() : entity.getName());

        return view;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    public void setData(List<T> values) {
        // Only the visible list is replaced, and the passed reference is kept as is;
        // originalValidations and the keys stay as they were, and the list is not notified.
        this.validations = values;
    }

    public void addItem(T validation) {
        if (!originalValidationsPks.contains(validation.getPrimaryKey())) {
            if (originalValidations.isEmpty()) isNarrative = validation instanceof Narrative;
            originalValidations.add(validation);
            validations.add(validation);
            originalValidationsPks.add(validation.getPrimaryKey());
            notifyDataSetChanged();
        }
    }

    public void addItem(T validation, int position) {
        if (!originalValidationsPks.contains(validation.getPrimaryKey())) {
            if (originalValidations.isEmpty()) isNarrative = validation instanceof Narrative;
            // The same index is used for both lists, so it must be valid in each.
            validations.add(position, validation);
            originalValidations.add(position, validation);
            originalValidationsPks.add(validation.getPrimaryKey());
            notifyDataSetChanged();
        }
    }

    public void modifyItem(T validation, int position) {
        // Only the visible list changes; originalValidations and the primary keys keep the old
        // item.
        validations.set(position, validation);
        notifyDataSetChanged();
    }

    public T remove(int index) {
        // The index refers to the visible list; the item is then removed from originalValidations
        // by equals and its key is dropped, and ArrayAdapter.remove notifies observers by default.
        Validation validation = validations.remove(index);
        originalValidationsPks.remove(validation.getPrimaryKey());
        originalValidations.remove(validation);
        super.remove((T) validation);
        return (T) validation;
    }
}

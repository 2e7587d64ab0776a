package com.telvofen.time.ui.view.list.adapter;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Provides interface to store selection state
 *
 * @param <E> list data
 */
public abstract class MultipleSelectionListAdapter<E> extends HolderBasedListAdapter<E> {

    /**
     * Maps position to flag; a position set to false stays as a key until removeSelection or
     * clearSelection drops it.
     */
    protected HashMap<Integer, Boolean> selection;

    public MultipleSelectionListAdapter(Context context, int textViewResourceId, List<E> objects) {
        super(context, textViewResourceId, objects);
        selection = new HashMap<Integer, Boolean>();
    }

    /**
     * used to mark as selected given element
     */
    public void setNewSelection(int position, boolean value) {
        selection.put(position, value);
        notifyDataSetChanged();
    }

    /**
     * used to check if given element was selected
     */
    public boolean isPositionChecked(int position) {
        Boolean result = selection.get(position);
        // A position never touched reads as not checked.
        return result == null ? false : result;
    }

    /**
     * Returns list of current selections (by position)
     */
    public Set<Integer> getCurrentCheckedPosition() {
        // Returns the live key set, so positions explicitly set to false are included too.
        return selection.keySet();
    }

    /**
     * removes item from selection by given position
     */
    public void removeSelection(int position) {
        selection.remove(position);
        notifyDataSetChanged();
    }

    /**
     * clears current selection
     */
    public void clearSelection() {
        // Replaces the map rather than clearing it, so a key set taken earlier keeps the old
        // selection.
        selection = new HashMap<Integer, Boolean>();
        notifyDataSetChanged();
    }
}

/*
 * Keeps a position-to-boolean map of checked rows for a holder-based list adapter, broadcasts each
 * change to registered listeners and then refreshes the list. Callers can read back the checked
 * positions, or the matching items through getItem. setSelectable toggles selection mode.
 * attachActionMode switches it on and adds a listener that titles the action mode with the number
 * of checked rows and finishes it when none remain. Turning selection mode off finishes the action
 * mode, empties the map and removes all listeners.
 */
package com.telvofen.time.ui.view.list.adapter;

import android.content.Context;

import androidx.appcompat.view.ActionMode;

import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides interface to handle selection state
 *
 * @param <E> list item object
 */
public abstract class SelectableListAdapter<E> extends HolderBasedListAdapter<E> {

    /**
     * Called from setItemSelection after the map is updated but before notifyDataSetChanged.
     */
    public static interface OnItemCheckListener {
        public void onItemCheck(int position, boolean isChecked);
    }

    protected List<OnItemCheckListener> onItemCheckListeners;
    protected boolean isSelectionMode;
    private ActionMode actionMode;
    /**
     * Stores false as well as true, so the presence of a key alone does not mean the row is
     * checked.
     */
    private Map<Integer, Boolean> selection;

    public SelectableListAdapter(Context context, int textViewResourceId, List<E> objects) {
        super(context, textViewResourceId, objects);
        selection = new HashMap<Integer, Boolean>();
        onItemCheckListeners = new ArrayList<OnItemCheckListener>();
    }

    /**
     * needed to add some object to trigger on some object event
     */
    public void addOnItemCheckListener(OnItemCheckListener onItemCheckListener) {
        this.onItemCheckListeners.add(onItemCheckListener);
    }

    /**
     * removes item change listener
     */
    public void removeOnItemCheckListener(OnItemCheckListener onItemCheckListener) {
        this.onItemCheckListeners.remove(onItemCheckListener);
    }

    /**
     * used to mark as selected given element
     */
    public void setItemSelection(int position, boolean value) {
        // Listeners fire before the refresh, so the action mode title is already updated when the
        // rows redraw.
        selection.put(position, value);
        SelectableListAdapter.this.fireOnItemCheck(position, value);
        notifyDataSetChanged();
    }

    /**
     * used to check if given element was selected
     */
    public boolean isItemChecked(int position) {
        // An unknown position reads as false instead of unboxing null.
        Boolean result = selection.get(position);
        return result == null ? false : result;
    }

    /**
     * Returns list of current selections (by position)
     */
    public Set<Integer> getCurrentSelection() {
        // Returns the map's live key set, which includes positions stored as false and stops
        // reflecting the adapter once clearSelection swaps in a new map.
        return selection.keySet();
    }

    public ArrayList<Integer> getSelectedItemsIndexs() {
        // Copies only positions set to true; order follows the hash map.
        ArrayList<Integer> selectedItems = new ArrayList<Integer>();
        for (Map.Entry<Integer, Boolean> entry : selection.entrySet()) {
            if (entry.getValue()) {
                selectedItems.add(entry.getKey());
            }
        }
        return selectedItems;
    }

    /**
     * Each checked position is passed to getItem, so it must still be in range for the current
     * data; the order follows the hash map, not the list.
     */
    public List<E> getSelectedItems() {
        List<E> selectedItems = new ArrayList<E>();
        for (Map.Entry<Integer, Boolean> entry : selection.entrySet()){
            if (entry.getValue()) {
                selectedItems.add((E) SelectableListAdapter.this.getItem(entry.getKey()));
            }
        }

        return selectedItems;
    }

    /**
     * removes item from selection by given position
     */
    public void removeSelection(int position) {
        // Removes the entry without firing listeners, so the action mode count is not refreshed
        // here.
        selection.remove(position);
        notifyDataSetChanged();
    }

    /**
     * clears current selection
     */
    public void clearSelection() {
        // Swaps in a new map; no item-check event is fired.
        selection = new HashMap<Integer, Boolean>();
        SelectableListAdapter.this.notifyDataSetChanged();
    }

    public void setSelectable(boolean isSelectable) {
        if (this.isSelectionMode == isSelectable) {
            return;
        }

        this.isSelectionMode = isSelectable;

        if (!isSelectionMode) {
            // The action mode is finished first; then the selection is cleared and every listener,
            // including the one added by attachActionMode, is dropped.
            if (actionMode != null) {
                actionMode.finish();
                actionMode = null;
            }
            clearSelection();
            onItemCheckListeners.clear();
        }

        SelectableListAdapter.this.notifyDataSetChanged();
    }

    public boolean isSelectionMode() {
        return isSelectionMode;
    }

    public void attachActionMode(ActionMode actionMode) {
        if (actionMode == null) {
            return;
        }
        // A non-null mode turns selection on and replaces any earlier action mode; each call adds
        // another listener, and every such listener reads the field, so all of them act on the
        // newest mode.
        setSelectable(true);
        this.actionMode = actionMode;

        addOnItemCheckListener(new OnItemCheckListener() {
            @Override
            public void onItemCheck(int position, boolean isChecked) {
                // Counts only checked positions, so the mode finishes when none remain checked.
                int selectedCount = SelectableListAdapter.this.getSelectedItemsIndexs().size();
                if (selectedCount == 0) {
                    SelectableListAdapter.this.actionMode.finish();
                } else {
                    // The title is the count plus the translated SELECTED_COUNT text, so 3 checked
                    // rows give "3 " followed by that text.
                    SelectableListAdapter.this.actionMode.setTitle(selectedCount + " " + TranslationService.getTranslation(Translations.SELECTED_COUNT));
                }
            }
        });

    }

    /**
     * Listeners run in the order they were added.
     */
    protected void fireOnItemCheck(int position, boolean isChecked) {
        for (OnItemCheckListener onItemCheckListener : onItemCheckListeners) {
            onItemCheckListener.onItemCheck(position, isChecked);
        }
    }

}

/*
 * Tracks which child rows of an expandable list are checked, keyed first by group position and
 * then by child position, and notifies registered listeners on each change. The checked state is
 * read back as index sets, as index lists, or as child objects fetched through getChild.
 * setSelectable toggles selection mode. attachActionMode turns it on and registers a listener that
 * retitles the action mode with the checked count, or finishes it once the count drops to zero.
 * Leaving selection mode finishes the action mode, wipes the selection and drops every listener.
 */
package com.telvofen.time.ui.view.list.adapter;

import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.widget.BaseExpandableListAdapter;

import androidx.appcompat.view.ActionMode;

import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * @param <E> child item object
 */
public abstract class SelectableExpandableAdapter<E> extends BaseExpandableListAdapter {

    /**
     * Called once per setItemSelection, after the new value is stored, so a listener can read the
     * updated counts.
     */
    public static interface OnItemCheckListener {
        public void onItemCheck(int groupPosition, int childPosition, boolean isChecked);
    }

    protected final List<OnItemCheckListener> onItemCheckListeners = new ArrayList<OnItemCheckListener>();
    /**
     * Set only by attachActionMode and cleared when selection mode ends; the built-in counting
     * listener reads this field when it runs.
     */
    protected ActionMode actionMode;
    protected boolean isSelectionMode;

    // selection state of children, per group
    private SparseArray<SparseBooleanArray> selection = new SparseArray<SparseBooleanArray>();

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
     * The group's child map is created lazily on first use. No notifyDataSetChanged happens here,
     * so redrawing rows is left to the caller or to a listener.
     */
    public void setItemSelection(int groupPosition, int childPosition, boolean value) {
        if (selection.get(groupPosition) == null) {
            selection.put(groupPosition, new SparseBooleanArray());
        }
        selection.get(groupPosition).put(childPosition, value);
        this.fireOnItemCheck(groupPosition, childPosition, value);
    }

    /**
     * used to check if given element was selected
     */
    public boolean isItemChecked(int groupPosition, int childPosition) {
        SparseBooleanArray booleans = selection.get(groupPosition);
        // A missing group, or a missing child within a group, reads as unchecked because
        // SparseBooleanArray.get defaults to false.
        return booleans != null && Boolean.TRUE.equals(booleans.get(childPosition));
    }

    /**
     * Returns list of current selections (by position)
     */
    public SparseArray<Set<Integer>> getCurrentSelection() {
        SparseArray<Set<Integer>> res = new SparseArray<Set<Integer>>();
        // Entries stored as false are skipped, and groups with no true child are left out, so
        // group 2 holding {0:true, 3:false} yields {2:[0]} and a group holding only false entries
        // is absent.
        for (int i = selection.size() - 1; i >= 0; i--) {
            SparseBooleanArray booleans = selection.valueAt(i);
            Set<Integer> cur = new HashSet<Integer>(booleans.size());
            for (int j = booleans.size() - 1; j >= 0; j--) {
                if (booleans.valueAt(j)) {
                    cur.add(booleans.keyAt(j));
                }
            }
            if (!cur.isEmpty()) {
                res.put(selection.keyAt(i), cur);
            }
        }
        return res;
    }

    /**
     * Applies the same filter as getCurrentSelection but builds lists; children are walked from
     * the last index down, so the positions in each list come out in descending order, e.g. [5, 2,
     * 0].
     */
    public SparseArray<List<Integer>> getSelectedItemsIndexs() {
        SparseArray<List<Integer>> selectedItems = new SparseArray<List<Integer>>();
        for (int i = selection.size() - 1; i >= 0; i--) {
            SparseBooleanArray booleans = selection.valueAt(i);
            List<Integer> cur = new ArrayList<Integer>(booleans.size());
            for (int j = booleans.size() - 1; j >= 0; j--) {
                if (booleans.valueAt(j)) {
                    cur.add(booleans.keyAt(j));
                }
            }
            if (!cur.isEmpty()) {
                selectedItems.put(selection.keyAt(i), cur);
            }
        }
        return selectedItems;
    }

    /**
     * @return selected items
     */
    public SparseArray<List<E>> getSelectedItems() {
        SparseArray<List<E>> selectedItems = new SparseArray<List<E>>();
        SparseArray<Set<Integer>> cur = getCurrentSelection();
        // Builds on getCurrentSelection, so only true entries are fetched. Stored positions are
        // passed to getChild as they are, so they must still match the adapter's current groups
        // and children. Order within a group follows HashSet iteration.
        for (int i = cur.size() - 1; i >= 0; i--) {
            Set<Integer> booleans = cur.valueAt(i);
            List<E> selects = new ArrayList<E>(booleans.size());
            int position = cur.keyAt(i);
            for (Integer j : booleans) {
                selects.add((E) getChild(position, j));
            }
            selectedItems.put(position, selects);
        }
        return selectedItems;
    }

    /**
     * clears current selection
     */
    public void clearSelection() {
        // Replaces the map rather than clearing it and fires no item-check event, so listeners and
        // the action mode title are not updated by this call.
        selection = new SparseArray<SparseBooleanArray>();
        SelectableExpandableAdapter.this.notifyDataSetChanged();
    }

    public void setSelectable(boolean isSelectable) {
        // Returns early when the mode is unchanged, so repeated calls neither refresh nor clear
        // listeners.
        if (this.isSelectionMode == isSelectable) {
            return;
        }

        this.isSelectionMode = isSelectable;

        if (!isSelectionMode) {
            // The action mode is finished before the selection and listeners are wiped; the
            // listener added by attachActionMode goes too, so a later attach registers its own
            // again.
            if (actionMode != null) {
                actionMode.finish();
                actionMode = null;
            }
            clearSelection();
            onItemCheckListeners.clear();
        }

        SelectableExpandableAdapter.this.notifyDataSetChanged();
    }

    public boolean isSelectionMode() {
        return isSelectionMode;
    }

    /**
     * Sums the sizes of the per-group sets, so only true entries count; groups {0:[1,4], 3:[2]}
     * give 3. The whole selection is rebuilt on each call.
     */
    public int getSelectedCount() {
        SparseArray<Set<Integer>> cur = getCurrentSelection();
        int counter = 0;
        for (int i = cur.size() - 1; i >= 0; i--) {
            counter += cur.valueAt(i).size();
        }
        return counter;
    }

    public void attachActionMode(ActionMode actionMode) {
        if (actionMode == null) {
            return;
        }

        // setSelectable(true) leaves listeners untouched, so each call adds one more counting
        // listener even when the mode was already on.
        setSelectable(true);
        this.actionMode = actionMode;


        addOnItemCheckListener(new OnItemCheckListener() {
            @Override
            public void onItemCheck(int groupPosition, int childPosition, boolean isChecked) {
                int selectedCount = SelectableExpandableAdapter.this.getSelectedCount();

                // Zero checked children finishes the action mode; otherwise the title becomes the
                // count followed by the translated SELECTED_COUNT text, e.g. "2 " plus that text,
                // and invalidate asks the mode to refresh its menu.
                if (selectedCount == 0) {
                    SelectableExpandableAdapter.this.actionMode.finish();
                } else {
                    SelectableExpandableAdapter.this.actionMode.setTitle(selectedCount + " " + TranslationService.getTranslation(Translations.SELECTED_COUNT));
                    SelectableExpandableAdapter.this.actionMode.invalidate();
                }
            }
        });

    }

    /**
     * Listeners run in the order they were added.
     */
    protected void fireOnItemCheck(int groupPosition, int childPosition, boolean isChecked) {
        for (OnItemCheckListener onItemCheckListener : onItemCheckListeners) {
            onItemCheckListener.onItemCheck(groupPosition, childPosition, isChecked);
        }
    }
}

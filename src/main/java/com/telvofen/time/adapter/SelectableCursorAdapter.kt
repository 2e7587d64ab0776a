/*
 * Keeps a set of selected row positions on top of AbstractCursorAdapter and tells registered
 * listeners about each selection change. setSelectable switches selection mode; leaving it
 * finishes any attached ActionMode, empties the selection and removes all listeners.
 * attachActionMode enters selection mode and registers a listener that keeps the action mode title
 * in step with the selection count and finishes the mode when the count reaches zero. The
 * selection holds positions rather than items, so selectedItems maps them back through the current
 * results.
 */
package com.telvofen.time.adapter

import android.content.Context
import androidx.appcompat.view.ActionMode
import com.telvofen.time.core.translations.TranslationService
import com.telvofen.time.core.translations.Translations

abstract class SelectableCursorAdapter<E> : AbstractCursorAdapter<E> {

    var isSelectionMode: Boolean = false
        protected set
    /**
     * Holds row positions, not items, and is not adjusted when the results change.
     */
    private var selection = HashSet<Int>()

    protected var actionMode: ActionMode? = null
    private val onItemCheckListeners = mutableListOf<OnItemCheckListener>()

    constructor(context: Context, results: List<E>?) : super(context, results) {}

    /**
     * Returns the live set, not a copy; clearSelection swaps in a new set, so a reference taken
     * earlier keeps the old positions.
     */
    fun getCurrentSelection(): Set<Int> {
        return selection
    }

    val selectedItems: List<E>
        get() {
        val result = ArrayList<E>()
        for (i in selection) {
            // Stored positions past the end of the current results are skipped.
            val item = getResults()?.getOrNull(i)
            if (item != null) {
                result.add(item)
            }
        }
        return result
    }

    val selectedItemsIndexes: ArrayList<Int>
        get() {
        // A copy, so later selection changes do not show in it.
        return ArrayList(selection)
    }

    fun addOnItemCheckListener(onItemCheckListener: OnItemCheckListener) {
        onItemCheckListeners.add(onItemCheckListener)
    }

    fun removeOnItemCheckListener(onItemCheckListener: OnItemCheckListener) {
        onItemCheckListeners.remove(onItemCheckListener)
    }

    fun setItemSelection(position: Int, select: Boolean) {
        if (select) {
            selection.add(position)
        } else {
            selection.remove(position)
        }
        // Listeners fire even when the position was already in the requested state.
        fireOnItemCheck(position, select)
    }

    fun isItemChecked(position: Int): Boolean {
        return selection.contains(position)
    }

    /**
     * Listeners are not notified, so this call alone does not finish an attached action mode.
     */
    fun clearSelection() {
        selection = HashSet()
        notifyDataSetChanged()
    }

    fun setSelectable(selectable: Boolean) {
        // A call with the current value does nothing, not even the redraw.
        if (isSelectionMode == selectable) return
        isSelectionMode = selectable
        if (!isSelectionMode) {
            actionMode?.let {
                it.finish()
                actionMode = null
            }
            clearSelection()
            // Removes every listener, including any added from outside attachActionMode.
            onItemCheckListeners.clear()
        }
        notifyDataSetChanged()
    }

    fun attachActionMode(actionMode: ActionMode?) {
        // A null mode is ignored; each non-null call registers one more listener.
        actionMode?.let { am ->
            setSelectable(true)
            this.actionMode = am
            addOnItemCheckListener(object : OnItemCheckListener {
                override fun onItemCheck(position: Int, isChecked: Boolean) {
                    // The count is read after the set has changed: unchecking one of two rows
                    // gives 1 and the title "1 " followed by the translated text.
                    val selCount = getCurrentSelection().size
                    if (selCount == 0) {
                        // Finishing the mode does not clear the actionMode field here.
                        this@SelectableCursorAdapter.actionMode?.let {
                            it.finish()
                        }
                    } else {
                        this@SelectableCursorAdapter.actionMode?.let { mode ->
                            mode.title = selCount.toString() + " " + TranslationService.getTranslation(Translations.SELECTED_COUNT)
                        }
                        this@SelectableCursorAdapter.actionMode?.let {
                            // Invalidating the mode refreshes its menu so the items can reflect
                            // the new count.
                            it.invalidate()
                        }
                    }
                }
            })
        }
    }

    private fun fireOnItemCheck(position: Int, isChecked: Boolean) {
        for (listener in onItemCheckListeners) {
            listener.onItemCheck(position, isChecked)
        }
    }

    interface OnItemCheckListener {
        fun onItemCheck(position: Int, isChecked: Boolean)
    }
}

/*
 * An EditText that blocks cut, copy, paste, select-all, share and suggestions. Each constructor
 * ends in disableCopyPaste, which turns off selectability, gives both action-mode menus a callback
 * that refuses to open, and sends touches through a gesture detector that swallows double taps.
 * onTextContextMenuItem filters clipboard-related ids, and onSelectionChanged collapses any range
 * to a caret.
 */
package com.telvofen.time.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.ActionMode
import android.view.GestureDetector
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.EditText

/**
 * Over-riding any functionality that allows data to be copied to the clipboard or other
 * places on the device.
 */
class SecureEditText : EditText {
    constructor(context: Context) : super(context) {
        disableCopyPaste(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        disableCopyPaste(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        disableCopyPaste(context)
    }

    override fun isSuggestionsEnabled(): Boolean {
        return false
    }

    /**
     * Returning false for these ids skips the superclass handling, so the action never runs; any
     * other id gets normal handling.
     */
    override fun onTextContextMenuItem(id: Int): Boolean {
        return when (id) {
            android.R.id.cut,
            android.R.id.copy,
            android.R.id.paste,
            android.R.id.selectAll,
            android.R.id.shareText,
            android.R.id.pasteAsPlainText -> false
            else -> super.onTextContextMenuItem(id)
        }
    }

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        // Only allow moving of the cursor
        if (selStart != selEnd) {
            // Collapses the range to a caret at its end, e.g. a selection 2..5 becomes 5..5, and
            // the superclass is told about the collapsed range rather than the original one.
            setSelection(selEnd, selEnd)
            super.onSelectionChanged(selEnd, selEnd)
        } else {
            super.onSelectionChanged(selStart, selEnd)
        }
    }

    private fun disableCopyPaste(context: Context) {
        setTextIsSelectable(false)
        blockLongTapMenu()
        blockDoubleTapMenu(context)
    }

    private fun blockLongTapMenu() {
        // Prevents the long tap from bringing up the context menu
        isLongClickable = false
        // Returning false from onCreateActionMode stops the action mode from starting, so neither
        // the selection menu nor the insertion menu is shown.
        val blockMenuCallback = object : ActionMode.Callback {
            override fun onActionItemClicked(mode: ActionMode?, item: MenuItem): Boolean {
                return false
            }

            override fun onCreateActionMode(mode: ActionMode?, menu: Menu): Boolean {
                return false
            }

            override fun onDestroyActionMode(mode: ActionMode?) {}
            override fun onPrepareActionMode(mode: ActionMode?, menu: Menu): Boolean {
                return false
            }
        }

        // Remove both the selection and the insertion menus
        customSelectionActionModeCallback = blockMenuCallback
        customInsertionActionModeCallback = blockMenuCallback
    }

    private fun blockDoubleTapMenu(context: Context) {
        val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDoubleTap(event: MotionEvent?): Boolean {
                // Block double click, which is used to paste from clipboard
                return true
            }
        })
        setOnTouchListener(object : OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                // The detector returns true for a double tap it has handled, which consumes the
                // event before the EditText's own touch handling sees it; other events return
                // false and pass through normally.
                return gestureDetector.onTouchEvent(event)
            }
        })
    }
}

package com.telvofen.time.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.telvofen.time.ui.view.list.adapter.ConflictedItemsAdapter;

/**
 * List of one conflict's rows, local against server value; it always holds a
 * ConflictedItemsAdapter, set from every constructor.
 */
public class ConflictsView extends ListView {
    public ConflictsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ConflictsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ConflictsView(Context context) {
        super(context);
        init();
    }

    /**
     * Called from every constructor; an override runs before a subclass's own fields are set.
     */
    protected void init() {
        setAdapter(new ConflictedItemsAdapter(getContext()));
    }

    /**
     * The cast holds because init gives every instance a ConflictedItemsAdapter; any other adapter
     * set later would make it throw ClassCastException.
     */
    @Override
    public ConflictedItemsAdapter getAdapter() {
        return (ConflictedItemsAdapter) super.getAdapter();
    }
}

/*
 * A ListView that installs an EntriesListAdapter of Entry, built with a PreferencesManager for the
 * view's context, from whichever of its three constructors runs. getAdapter hands that adapter
 * back already typed, so callers can reach its entry methods without casting.
 */
package com.telvofen.time.ui.view.list;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.ui.view.list.adapter.EntriesListAdapter;

public class ConflictedEntriesListView extends ListView {
    public ConflictedEntriesListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ConflictedEntriesListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ConflictedEntriesListView(Context context) {
        super(context);
        init();
    }

    /**
     * Each constructor calls this after super, so getContext() is already available when the
     * adapter is built.
     */
    protected void init() {
        final PreferencesManager settingsProvider = new PreferencesManager(getContext());
        setAdapter(new EntriesListAdapter<Entry>(getContext(), settingsProvider));
    }

    @Override
    public EntriesListAdapter<Entry> getAdapter() {
        // The cast holds only while the adapter set in init stays in place; setting any other
        // adapter type makes this throw ClassCastException.
        return (EntriesListAdapter<Entry>) super.getAdapter();
    }
}

/*
 * Fetches the entries that the entry service reports as conflicted and returns that list
 * unchanged, logging at info level before and after the query; it holds no state beyond its
 * context, so every load runs a fresh query.
 */
package com.telvofen.time.loader;

import android.content.Context;

import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.service.ServiceManager;

import java.util.List;

import org.apache.log4j.Logger;

public class ConflictedEntriesLoader extends UiBaseLoader<List<Entry>> {
    private static final long serialVersionUID = -4019311031500678991L;
    private static final Logger LOG = Logger.getLogger(ConflictedEntriesLoader.class.getSimpleName(),
        TelvoFenLoggerFactory.getInstance());

    public ConflictedEntriesLoader(Context context) {
        super(context);
    }

    @Override
    public List<Entry> loadInBackground() {
        LOG.info("Loading conflicted entries...");
        List<Entry> entries = ServiceManager.getEntryService().getConflictedEntries();
        LOG.info("Conflicted entries loaded");
        return entries;
    }
}

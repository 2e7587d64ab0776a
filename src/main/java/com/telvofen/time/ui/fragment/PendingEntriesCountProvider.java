/*
 * Counts entries waiting to be synced and, when configured, adds the count of entry templates
 * waiting to be synced.
 */
package com.telvofen.time.ui.fragment;

import com.telvofen.time.service.EntryService;
import com.telvofen.time.service.EntryTemplateService;

public class PendingEntriesCountProvider implements IPendingEntriesCountProvider {

    /**
     * Fixed at construction; when false, the template service is never queried.
     */
    private boolean includeTemplates = false;

    private EntryService entryService;

    private EntryTemplateService templateService;

    public PendingEntriesCountProvider(boolean includeTemplates,
                                       EntryService entryService,
                                       EntryTemplateService templateService) {
        this.includeTemplates = includeTemplates;
        this.entryService = entryService;
        this.templateService = templateService;
    }

    @Override
    public long getPendingEntriesCount() {
        long count = entryService.getEntriesForSyncCount();
        if (includeTemplates) {
            // With 3 pending entries and 2 pending templates the result is 5 when templates are
            // included, and 3 when they are not.
            count += templateService.getEntryTemplatesForSyncCount();
        }
        return count;
    }
}

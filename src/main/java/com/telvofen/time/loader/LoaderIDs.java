/*
 * Lists one identifier per loader kind; each constant's ordinal follows its position, so inserting
 * or reordering constants changes the ordinal of those after it.
 */
package com.telvofen.time.loader;

public enum LoaderIDs {
    VALIDATION_WEB_LOADER,
    ENTRY_WEB_LOADER,
    ENTRY_CURSOR_LOADER,
    CONFLICTED_ENTRY_LOADER,
    SEARCH_LOADER,
    TIMERS_LOADER,
    NARRATIVE_LOADER,
    WEEK_TOTAL_LOADER,
    CLIENT_LOADER,
    MATTER_LOADER,
    USERFIELD_VALUE_LOADER,
    CALENDAR_FRAGMENT_LOADER,
    TEMPLATES_LOADER,
    REGISTRATION_LOADER,
    EVENT_LOG_LOADER,
    TRANSFER_LOADER,
    CAPTURED_ENTRIES_LOADER,
    CAPTURE_TREE_LOADER,
    STATUS_LOADER,
    PREPARE_TRANSFER_LOADER
}

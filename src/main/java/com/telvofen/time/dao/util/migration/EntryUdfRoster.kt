/*
 * Holds one row's id and its userfields split into comment and remainder.
 */
package com.telvofen.time.dao.util.migration

internal data class EntryUdfRoster(val entryId: String, val commentField: String?, val nonCommentFields: String)

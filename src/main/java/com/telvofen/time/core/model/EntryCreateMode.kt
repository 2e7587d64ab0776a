/*
 * Two entry creation modes, each carrying a fixed display string.
 */
package com.telvofen.time.core.model

enum class EntryCreateMode(val value: String) {
    ENTRY_MODE("Entry"),
    MEMO_MODE("Memo");
}

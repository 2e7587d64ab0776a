/*
 * Callback that receives each parsed GenericEntry, one call per entry.
 */
package com.telvofen.time.synchronization.callback;

import com.telvofen.time.core.model.entity.GenericEntry;

public interface EntryParserListener
{
	void onEntryParsed(GenericEntry entry);
}

/*
 * Base for handlers that collect entries and entry templates as they stood before and after a
 * synchronization, then act on them once. A caller runs init to empty all four lists and reset the
 * one-shot guard, then feeds lists through the set methods, and finally calls finalize to hand the
 * collected data to the subclass. init clears everything before internalInit, so the subclass
 * starts from empty lists.
 */
package com.telvofen.time.synchronization.handlers;

import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.model.entity.EntryTemplate;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseEntriesSynchronizationHandler
{
	protected List<Entry> beforeEntryList = new ArrayList<Entry>();
	protected List<EntryTemplate> beforeEntryTemplateList = new ArrayList<EntryTemplate>();

	protected List<Entry> afterEntryList = new ArrayList<Entry>();
	protected List<EntryTemplate> afterEntryTemplateList = new ArrayList<EntryTemplate>();

	private volatile boolean finalizeDone = false;

	public void init()
	{
		beforeEntryList.clear();
		beforeEntryTemplateList.clear();
		afterEntryList.clear();
		afterEntryTemplateList.clear();
		finalizeDone = false;
		internalInit();
	}

	protected abstract void internalInit();

	/**
	 * Overrides Object.finalize; internalFinalize runs at most once per init, so a later
	 * garbage collector call after an explicit call does nothing.
	 */
	@Override
	public void finalize()
	{
		if (finalizeDone)
		{
			return;
		}
		finalizeDone = true;
		internalFinalize();
	}

	protected abstract void internalFinalize();

	/**
	 * Appends to the list instead of replacing it, so repeated calls before the next init
	 * accumulate and keep duplicates.
	 */
	public void setBeforeEntries(List<Entry> beforeEntries)
	{
		this.beforeEntryList.addAll(beforeEntries);
	}

	public void setAfterEntries(List<Entry> afterEntries)
	{
		this.afterEntryList.addAll(afterEntries);
	}

	public void setBeforeEntryTemplates(List<EntryTemplate> beforeEntryTemplates)
	{
		this.beforeEntryTemplateList.addAll(beforeEntryTemplates);
	}

	public void setAfterEntryTemplates(List<EntryTemplate> afterEntryTemplates)
	{
		this.afterEntryTemplateList.addAll(afterEntryTemplates);
	}
}

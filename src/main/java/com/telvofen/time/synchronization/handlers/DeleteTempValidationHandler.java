/*
 * Runs after a synchronization to purge temporary clients and matters when any collected data
 * refers to one. A client or matter counts as temporary when IdUtils.isValidationTempNumber
 * accepts its identifier. Entries and templates in the before lists match whatever their state.
 * Those in the after lists match only when flagged deleted. If any of the four checks hits, both
 * the client and matter services delete their temporary records and the counts are logged.
 */
package com.telvofen.time.synchronization.handlers;

import com.telvofen.time.core.model.entity.AbstractEntry;
import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.model.entity.EntryTemplate;
import com.telvofen.time.core.utils.IdUtils;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.service.ServiceManager;

import java.util.List;

import org.apache.log4j.Logger;

public class DeleteTempValidationHandler extends BaseEntriesSynchronizationHandler
{
	private static final Logger LOG = Logger.getLogger(DeleteTempValidationHandler.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());

	private boolean entriesHasTemporaryClients(List<Entry> list)
	{
		for (Entry entry : list)
		{
			if (hasTemporaryClients(entry))
			{
				return true;
			}
		}
		return false;
	}

	private boolean entryTemplatesHasTemporaryClients(List<EntryTemplate> list)
	{
		for (EntryTemplate entry : list)
		{
			if (hasTemporaryClients(entry))
			{
				return true;
			}
		}
		return false;
	}


	private boolean deletedEntriesHasTemporaryClients(List<Entry> list)
	{
		for (Entry entry : list)
		{
			if (deletedEntryHasTemporaryClients(entry))
			{
				return true;
			}
		}
		return false;
	}

	private boolean deletedEntryTemplatesHasTemporaryClients(List<EntryTemplate> list)
	{
		for (EntryTemplate entry : list)
		{
			if (deletedEntryHasTemporaryClients(entry))
			{
				return true;
			}
		}
		return false;
	}

	private boolean hasTemporaryClients(AbstractEntry abstractEntry)
	{
		// A null client or matter does not count, and either one being temporary is enough. For
		// example, a real client with a temporary matter returns true.
		boolean hasClient = abstractEntry.getClient() != null && IdUtils.isValidationTempNumber(abstractEntry.getClient().getIdentifier());
		boolean hasMatter = abstractEntry.getMatter() != null && IdUtils.isValidationTempNumber(abstractEntry.getMatter().getIdentifier());
		return hasClient || hasMatter;
	}

	private boolean deletedEntryHasTemporaryClients(AbstractEntry abstractEntry)
	{
		if(abstractEntry.isDeleted())
		{
			return hasTemporaryClients(abstractEntry);
		}
		return false;
	}

	@Override
	protected void internalInit()
	{
	}

	@Override
	protected void internalFinalize()
	{
		// All four checks run before the test, and each scans its list only until the first match;
		// an empty list yields false.
		boolean deletedEntries = deletedEntriesHasTemporaryClients(afterEntryList);
		boolean existedEntries = entriesHasTemporaryClients(beforeEntryList);
		boolean deletedTemplates = deletedEntryTemplatesHasTemporaryClients(afterEntryTemplateList);
		boolean existedTemplates = entryTemplatesHasTemporaryClients(beforeEntryTemplateList);
		if (deletedEntries || existedEntries || deletedTemplates || existedTemplates)
		{
			// Clients and matters are purged together, even when only one of the two kinds was
			// referenced.
			int cnt = ServiceManager.getClientService().deleteTempClients();
			LOG.debug("Deleted temp clients count: " + cnt);
			cnt = ServiceManager.getMatterService().deleteTempMatters();
			LOG.debug("Deleted temp matters count: " + cnt);
		}
	}
}

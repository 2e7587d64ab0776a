/*
 * Reads, soft-deletes, links and excludes proposed time entries and their captured times through
 * the database helper's DAOs. The read methods attach captured times onto each ProposedEntry, and
 * deleteProposedEntries expects those times to be attached already. The client-assignment methods
 * group a thread of entries into hard-client and soft-client buckets and pick a winning entry: the
 * biggest bucket wins, and the latest captured start time breaks ties. Most methods catch
 * failures, log them and return an empty list, 0, -1 or null instead of throwing.
 */
package com.telvofen.time.service.impl;

import android.content.Context;

import com.telvofen.time.core.model.ClientAssignment;
import com.telvofen.time.core.model.entity.AbstractEntry;
import com.telvofen.time.core.model.entity.CapturedTime;
import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.model.entity.Exclusion;
import com.telvofen.time.core.model.entity.ProposedEntry;
import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.dao.AbstractDatabaseService;
import com.telvofen.time.service.ProposedEntryService;
import com.telvofen.time.ui.formatters.IdNameFormatter;
import com.telvofen.time.utils.ExceptionHandler;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class ProposedEntryServiceImpl extends AbstractDatabaseService implements ProposedEntryService {
	private static final Logger LOG = Logger.getLogger(ProposedEntryServiceImpl.class.getSimpleName(),
			TelvoFenLoggerFactory.getInstance());

	@Override
	public List<ProposedEntry> getProposedEntriesForDate(LocalDate date) {
		try {
			// Only captured times for this date are attached below, so an entry spanning several
			// days carries just this day's times.
			List<CapturedTime> capturedTimes = getDatabaseHelper().getCapturedTimeDAO().getCapturedTimesForDate(date);
			Map<String, List<CapturedTime>> timesMap = new HashMap<String, List<CapturedTime>>();
			for (CapturedTime capturedTime : capturedTimes) {
				// Groups times by owning entry id; the map's key set then serves as the id filter
				// for the proposed entry query.
				List<CapturedTime> timesForEntry = timesMap.get(capturedTime.getEntryId());
				if (timesForEntry == null) {
					timesForEntry = new ArrayList<CapturedTime>();
					timesMap.put(capturedTime.getEntryId(), timesForEntry);
				}
				timesForEntry.add(capturedTime);
			}

			// With no captured times the key set is empty, so the result depends on the DAO's
			// handling of an empty id collection.
			List<ProposedEntry> proposedEntries = getDatabaseHelper().getProposedEntryDAO().getProposedEntriesWithIds(timesMap.keySet(), false);
			for (ProposedEntry entry : proposedEntries) {
				entry.setCapturedTimes(timesMap.get(entry.getId()));
			}
			return proposedEntries;
		} catch (SQLException e) {
			ExceptionHandler.handleException(LOG, e);
			return Collections.emptyList();
		}
	}
	
	@Override
	public void deleteProposedEntries(final List<ProposedEntry> toDelete) {
		try {
			// callBatchTasks runs every update inside one batch call on the DAO rather than one
			// round trip per row.
			getDatabaseHelper().getProposedEntryDAO().callBatchTasks(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					for (ProposedEntry entry : toDelete) {
						// Entries are soft-deleted and flagged as unsynchronized instead of being
						// removed, so the rows stay in the database.
						entry.setDeleted(true);
						entry.setSynchronized(false);
						getDatabaseHelper().getProposedEntryDAO().createOrUpdate(entry);
						// Uses the captured times already attached to the entry, for example by
						// getProposedEntriesForDate or getProposedEntriesForIds, and does not
						// reload them.
						List<CapturedTime> c = entry.getCapturedTimes();
						for (CapturedTime capturedTime : c) {
							capturedTime.setSynchronized(false);
							getDatabaseHelper().getCapturedTimeDAO().createOrUpdate(capturedTime);
						}
					}
					return null;
				}
			});			
		} catch (SQLException e) {
			ExceptionHandler.handleException(LOG, e);
		}
	}
	
	@Override
	public List<ProposedEntry> getProposedEntriesForSync() {
		try {
			return getDatabaseHelper().getProposedEntryDAO().getProposedEntriesForSync();
		} catch (Exception e) {
			ExceptionHandler.handleException(LOG, e);	
			return Collections.emptyList();
		}
	}
	
	@Override
	public List<ProposedEntry> getProposedEntriesForIds(List<String> IDs) {
		try {
			List<ProposedEntry> entries = getDatabaseHelper().getProposedEntryDAO().getProposedEntriesWithIds(IDs, false);
			for (ProposedEntry entry : entries) {
				// Unlike getProposedEntriesForDate, this attaches every captured time of the
				// entry, with one query per entry.
				entry.setCapturedTimes(getDatabaseHelper().getCapturedTimeDAO().getCapturedTimesForEntry(entry.getId()));
			}
			return entries;
		} catch (Exception e) {
			ExceptionHandler.handleException(LOG, e);	
			return Collections.emptyList();
		}
	}

	@Override
	public void clearProposedEntriesForTimeEntry(String timeEntryId) {
		try {
			List<ProposedEntry> proposedEntries = getDatabaseHelper().getProposedEntryDAO().getProposedEntriesForTimeEntry(timeEntryId);
			for (ProposedEntry proposedEntry : proposedEntries) {
				// Unlinks each proposed entry from the time entry and clears its assigned flag;
				// its captured times are reloaded from the database and marked unsynchronized too.
				proposedEntry.setActualEntry(null);
				proposedEntry.setSynchronized(false);
				proposedEntry.setAssigned(false);
				getDatabaseHelper().getProposedEntryDAO().createOrUpdate(proposedEntry);
				List<CapturedTime> c = getDatabaseHelper().getCapturedTimeDAO().getCapturedTimesForEntry(proposedEntry.getId());
				for (CapturedTime capturedTime : c) {
					capturedTime.setSynchronized(false);
					getDatabaseHelper().getCapturedTimeDAO().update(capturedTime);
				}
			}
		} catch (Exception e) {
			ExceptionHandler.handleException(LOG, e);
		}
	}
	
	@Override
	public int assignProposedEntriesToActualEntry(String entryId, Collection<String> proposedEntriesIds) {
		try {
			// Returns the DAO's result, or 0 when the call throws.
			return getDatabaseHelper().getProposedEntryDAO().assignProposedEntriesToActualEntry(entryId, proposedEntriesIds);
		} catch (Exception e) {
			ExceptionHandler.handleException(LOG, e);
			return 0;
		}
	}	
	
	@Override
	public ClientAssignment getClientAssignmentForThread(Context context, List<ProposedEntry> thread, int nameFormat) {
		Map<String, List<ProposedEntry>> hardClients = new HashMap<String, List<ProposedEntry>>();
		Map<String, List<ProposedEntry>> softClients = new HashMap<String, List<ProposedEntry>>();
		
		fillHardAndSoftClientsFromProposedEntries(thread, hardClients, softClients);
		
		// Counts real client buckets only, leaving out the null key that marks entries with no
		// client of either kind.
		final int hardClientsWithNull = hardClients.size() - (hardClients.containsKey(null) ? 1 : 0);
		final int softClientsWithNull = softClients.size() - (softClients.containsKey(null) ? 1 : 0);
		
		ClientAssignment clientAssignment = null;
		IdNameFormatter formatter = new IdNameFormatter(nameFormat, SettingsService.validationIdRegex());
		// Hard clients take priority; a soft client is used only when no entry in the thread has a
		// hard client.
		if (hardClientsWithNull > 0) {
			AbstractEntry assignmentEntry = getProposedEntryAssignmentFromMap(hardClients);
			String name = formatter.format(assignmentEntry.getClient()); 
			clientAssignment = new ClientAssignment(assignmentEntry.getClient(), name, true); 
			// Uses raw map sizes, so the null bucket counts: entries with clients A, A and one
			// with none give hardClients {A, null}, size 2, so the assignment is flagged as not
			// single.
			clientAssignment.setNotSingleWithinThread(hardClients.size() > 1 || softClients.size() > 0);
			clientAssignment.setMatterName(formatter.format(assignmentEntry.getMatter()));
			clientAssignment.setMatter(assignmentEntry.getMatter());
		} else if (softClientsWithNull > 0) {
			ProposedEntry assignmentEntry = getProposedEntryAssignmentFromMap(softClients);
			// Soft client names use the identifier as is; only hard clients and matters go through
			// the formatter.
			String name = assignmentEntry.getSoftClient().getIdentifier();
			clientAssignment = new ClientAssignment(assignmentEntry.getSoftClient(), name, false);
			clientAssignment.setNotSingleWithinThread(softClients.size() > 1 || hardClients.size() > 0);
			clientAssignment.setMatterName(formatter.format(assignmentEntry.getMatter()));
			clientAssignment.setMatter(assignmentEntry.getMatter());
		}

		if (clientAssignment == null) {
			// Fallback when no entry has any client, so callers always get an assignment object
			// carrying the event type.
			clientAssignment = new ClientAssignment(null, null, false);
		}

		// The event type comes from the entry whose latest captured time starts last, independent
		// of which entry won the client choice.
		ProposedEntry theMostRecentEntry = getTheMostRecentEntry(thread);

		clientAssignment.setEventType(theMostRecentEntry.getEventTypeId());
		clientAssignment.setEventName(theMostRecentEntry.getEventType());
		
		return clientAssignment;
	}
	
	private ProposedEntry getTheMostRecentEntry(List<ProposedEntry> proposedEntries) {
		ProposedEntry proposedEntry = null;
		// Starting at -1 lets any start time at or after the epoch win; the strict comparison
		// keeps the first of several equal start times.
		long startTime = -1;
		for (ProposedEntry entry : proposedEntries) {
			long iteratedStartTime = entry.getMostRecentTime().getStartTime().getMillis();
			if (iteratedStartTime > startTime) {
				startTime = iteratedStartTime;
				proposedEntry = entry;
			}
		}
		// Returns null when the list is empty.
		return proposedEntry;
	}

	private void fillHardAndSoftClientsFromProposedEntries(List<ProposedEntry> entriesForThread, Map<String, List<ProposedEntry>> hardClients, Map<String, List<ProposedEntry>> softClients) {
		for (ProposedEntry entry : entriesForThread) {
			boolean noEntries = true;
			
			// An entry with both a hard and a soft client goes into both maps.
			if (entry.getClient() != null) {
				String clientId = entry.getClient().getPrimaryKey();
				List<ProposedEntry> entries = hardClients.get(clientId);

				if (entries == null) {						
					entries = new ArrayList<ProposedEntry>();
					hardClients.put(clientId, entries);
				}

				entries.add(entry);
				
				noEntries = false;
			} 
			if (entry.getSoftClient() != null) {
				String clientId = entry.getSoftClient().getPrimaryKey();
				List<ProposedEntry> entries = softClients.get(clientId);

				if (entries == null) {						
					entries = new ArrayList<ProposedEntry>();
					softClients.put(clientId, entries);
				}

				entries.add(entry);
				
				noEntries = false;				
			}

			if (noEntries) {
				//needed for count function (removes with 'key==null' if does exist any entry with not assigned client)
				hardClients.put(null, null);
				softClients.put(null, null);
			}
			
		}
	}

	/**
	 * Picks the bucket with the most entries and, inside it, the entry owning the latest captured
	 * start time; among buckets of equal size the latest start time across them wins. Example: A
	 * holds two entries with latest start at 10:00, B holds two with latest at 11:00, so B's 11:00
	 * entry is returned.
	 */
	private ProposedEntry getProposedEntryAssignmentFromMap(Map<String, List<ProposedEntry>> clientsMap) {
		int maxSize = 0;
		ProposedEntry currentMax = null;
		DateTime max = null;
		for (Map.Entry<String, List<ProposedEntry>> cell : clientsMap.entrySet()) {
			// Skips the null bucket added for unassigned entries.
			if (cell.getKey() == null) {
				continue;
			}
			if (currentMax == null || cell.getValue().size() > maxSize) {
				maxSize = cell.getValue().size();
				// A strictly larger bucket resets the latest time, so earlier, smaller buckets can
				// no longer win on recency.
				max = null;
				for (ProposedEntry tempEntry : cell.getValue()) {
					for (CapturedTime capturedTime : tempEntry.getCapturedTimes()) {
						if (max == null || capturedTime.getStartTime().isAfter(max)) {
							max = capturedTime.getStartTime();
							currentMax = tempEntry;
						}						
					}
				}
			} else if (cell.getValue().size() == maxSize) {
				for (ProposedEntry tempEntry : cell.getValue()) {
					for (CapturedTime capturedTime : tempEntry.getCapturedTimes()) {
						if (capturedTime.getStartTime().isAfter(max)) {
							max = capturedTime.getStartTime();
							currentMax = tempEntry;
						}						
					}
				}
			}
		}
		
		return currentMax;
	}

	@Override
	public String[][] getProposedEntriesIdsWhereValidationsNotSynchronized() {
		GenericRawResults<String[]> rawResult = null;
		try {
			rawResult = getDatabaseHelper().getProposedEntryDAO().getProposedEntriesIdsWhereValidationsNotSynchronized();

			// Copies only the first three columns of each row.
			List<String[]> resultArray = rawResult.getResults();
			if (resultArray.size() > 0) {
				String[][] result = new String[resultArray.size()][3];

				for (int i =0; i <resultArray.size(); i++) {
					result[i] = new String[] {resultArray.get(i)[0], resultArray.get(i)[1], resultArray.get(i)[2]};
				}

				return result;
			}
		} catch (Exception e) {
			ExceptionHandler.handleException(LOG, e);
		} finally {
			// Closes the raw results in every case, including after an exception.
			try {
				if (rawResult != null) {
					rawResult.close();
				}
			} catch (Exception e) {
				ExceptionHandler.handleException(LOG, e);
			}
		}

		// Returns null, not an empty array, both when no rows match and when the query fails.
		return null;
	}
	
	@Override
	public void assignProposedEntryClientMatterToActualEntry(Entry entry, List<ProposedEntry> proposedEntries) {
		Map<String, List<ProposedEntry>> hardClients = new HashMap<String, List<ProposedEntry>>();
		HashMap<String, List<ProposedEntry>> softClients = new HashMap<String, List<ProposedEntry>>();
		
		fillHardAndSoftClientsFromProposedEntries(proposedEntries, hardClients, softClients);
		
		// Hard clients take priority; the soft map is used only when no entry has a hard client.
		final int hardClientsWithNull = hardClients.size() - (hardClients.containsKey(null) ? 1 : 0);
		
		ProposedEntry assignmentEntry = hardClientsWithNull > 0 ? getProposedEntryAssignmentFromMap(hardClients) : getProposedEntryAssignmentFromMap(softClients);
		// Null when neither map has a non-null key, in which case the entry is left unchanged.
		if (assignmentEntry != null) {
			if (assignmentEntry.getClient() != null) {
				entry.setClient(assignmentEntry.getClient());
				entry.setMatter(assignmentEntry.getMatter());				
			} else if (SettingsService.enableSoftClients()) {
				entry.setClient(assignmentEntry.getSoftClient());
			}
		}
	}

	@Override
	public long getProposedEntriesCount() {
		try {
			// countOf counts every row in the proposed entry table.
			return getDatabaseHelper().getProposedEntryDAO().countOf();
		} catch (Exception e) {
			ExceptionHandler.handleException(LOG, e);
			return 0;
		}
	}

    @Override
    public int deleteOldProposedEntries() {
        try {
            // The cutoff is today's midnight minus the configured capture days; with 7 days,
            // everything starting before midnight seven days ago is removed.
            DateTime deleteBefore = DateTime
                    .now()
                    .withTimeAtStartOfDay()
                    .minusDays(SettingsService.getMobileTimeCaptureDays());

            List<CapturedTime> capturedTimes = getDatabaseHelper().getCapturedTimeDAO().deleteAndGetOldCapturedTime(deleteBefore);


            if (capturedTimes.size() > 0) {
                // Holds one id per deleted captured time, so an entry id can appear several times.
                List<String> entriesIds = new ArrayList<String>();
                for (CapturedTime capturedTime : capturedTimes) {
                    entriesIds.add(capturedTime.getEntryId());
                }

                int count = getDatabaseHelper().getProposedEntryDAO().deleteIds(entriesIds);
                LOG.debug("Deleted proposed entries count: " + count);

                return count;
            }

        } catch (Exception e) {
            ExceptionHandler.handleException(LOG, e);
        }

        return 0;
    }

	@Override
	public void excludeCapturedEntries(List<ProposedEntry> proposedEntries, boolean byContact, String oauthToken) {
		final Map<String, Exclusion> exclusions = new HashMap<String, Exclusion>();
		for (ProposedEntry proposedEntry : proposedEntries) {
			String lkey;
			if (byContact) {
				// The key decides how many exclusions are made: one per contact, or one per source
				// and event type pair; the first entry seen for a key supplies the exclusion.
				lkey = String.valueOf(proposedEntry.getContactId());
			} else {
				lkey = proposedEntry.getSourceId() + "_ " + proposedEntry.getEventTypeId();
			}
			if (!exclusions.containsKey(lkey)) {
				exclusions.put(lkey, Exclusion.fromProposedEntry(proposedEntry, byContact, oauthToken));
			}
		}
		try {
			// A final copy of byContact so the anonymous Callable can read it.
			final boolean isByContact = byContact;
			// Saving exclusions, excluding matching local entries and clearing contacts run in one
			// transaction, so a failure rolls all of them back.
			TransactionManager.callInTransaction(getDatabaseHelper().getConnectionSource(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					for (Map.Entry<String, Exclusion> exclusion : exclusions.entrySet()) {
						getDatabaseHelper().getExclusionDAO().createOrUpdate(exclusion.getValue());
					}
					
					getDatabaseHelper().getProposedEntryDAO().excludeLocalEntries(isByContact);
					getDatabaseHelper().getContactDAO().clearUnusedContacts();
					
					return null;
				}
			});
		} catch (Exception e) {
			// Failures are logged and not rethrown, so callers cannot tell whether the exclusion
			// was applied.
			LOG.error(e.getMessage(), e);
		}
		
	}
	
	@Override
	public List<Exclusion> getExclusionsForSync() {
		try {
			return getDatabaseHelper().getExclusionDAO().getExclusionsForSync();
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
		// A new empty list is returned on failure.
		return new ArrayList<Exclusion>();
	}
}

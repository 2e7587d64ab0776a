/*
 * Counts the records the app holds locally, one service call per category, and returns them
 * together in a StatusData.
 */
package com.telvofen.time.loader;

import android.content.Context;

import com.telvofen.time.service.ServiceManager;

public class StatusLoader extends UiBaseLoader<StatusLoader.StatusData> {

	public StatusLoader(Context context) {
		super(context);
	}

	/**
	 * Plain public fields, one per count, filled only by loadInBackground.
	 */
	public static final class StatusData {
		public long entries;
		public long entryTemplates;
		public long proposedEntries;
		public long capturedTimes;
		public long clients;
		public long matters;
		public long userFields;
		public long pendingEntries;
	}

	@Override
	public StatusData loadInBackground() {
		StatusData statusData = new StatusData();
		statusData.entries = ServiceManager.getEntryService().getEntriesCount();
		statusData.entryTemplates = ServiceManager.getEntryTemplateService().getEntryTemplatesCount();
		statusData.proposedEntries = ServiceManager.getProposedEntryService().getProposedEntriesCount();
		statusData.capturedTimes = ServiceManager.getCapturedTimeService().getCapturedTimesCount();
		statusData.clients = ServiceManager.getClientService().getClientsCount();
		statusData.matters = ServiceManager.getMatterService().getMattersCount();
		statusData.userFields = ServiceManager.getUserFieldsService().getUserFieldsCount();
		// The entry service's count of entries for sync, read separately from the total entries
		// count above.
		statusData.pendingEntries = ServiceManager.getEntryService().getEntriesForSyncCount();
		return statusData;
	}
}

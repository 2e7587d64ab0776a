/*
 * Declares the factory that ServiceManager delegates to, with one getter per service or handler
 * that ServiceManager exposes one to one. An implementation is installed through
 * ServiceManager.registerServiceProvider.
 */
package com.telvofen.time.service;

import com.telvofen.time.server.ServerAvailabilityHandler;
import com.telvofen.time.server.ServerCapabilitiesHandler;
import com.telvofen.time.synchronization.SynchronizationHandler;

public interface ServiceProvider {
	BillableService getBillableService();

	ClientService getClientService();

	MatterService getMatterService();

	CommonValidationService getCommonValidationService();

	EntitiesCreatorService getEntitiesCreatorService();

	ColorService getColorService();

	EntryService getEntryService();

	EntryTemplateService getEntryTemplateService();

	NarrativeService getNarrativeService();

	OperatorService getOperatorService();

	RegistrationService getRegistrationService();

	SyncParameterService getSyncParameterService();

	TempIdService getTempIdService();

	TimekeeperService getTimekeeperService();

	UserFieldsService getUserFieldsService();

	TransferService getTransferService();

	SearchService getSearchService();

	/**
	 * Its name does not follow its return type, and ServiceManager exposes it as getSyncHandler.
	 */
	SynchronizationHandler getSyncHandler();

	EventLogService getEventLogService();

	ProposedEntryService getProposedEntryService();

	CapturedTimeService getCapturedTimeService();

	PendingDataService getPendingDataService();

	ContactService getContactService();

	ServerAvailabilityHandler getServerAvailabilityHandler();

	ServerCapabilitiesHandler getServerCapabilitiesHandler();
}

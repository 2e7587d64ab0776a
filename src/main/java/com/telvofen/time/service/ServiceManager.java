/*
 * Holds one process-wide ServiceProvider and ExceptionHandler in static fields, and each static
 * service getter passes the call straight through to the registered provider. A provider has to be
 * registered before any service is requested. Until then provider is null, so every getter except
 * getExceptionHandler throws NullPointerException. Registering again replaces the earlier instance
 * for all later calls.
 */
package com.telvofen.time.service;

import com.telvofen.time.server.ServerAvailabilityHandler;
import com.telvofen.time.server.ServerCapabilitiesHandler;
import com.telvofen.time.synchronization.SynchronizationHandler;

public class ServiceManager {

	/**
	 * Set only by registerServiceProvider, and read by every getter except getExceptionHandler.
	 */
	private static ServiceProvider provider;
	private static ExceptionHandler exceptionHandler;

	/**
	 * Services already fetched from an earlier provider stay with their callers; only later getter
	 * calls see the new provider.
	 */
	public static void registerServiceProvider(ServiceProvider newProvider) {
		provider = newProvider;
	}

	public static void registerExceptionHandler(ExceptionHandler exceptionHandler) {
		ServiceManager.exceptionHandler = exceptionHandler;
	}

	public static BillableService getBillableService() {
		return provider.getBillableService();
	}

	public static ClientService getClientService() {
		return provider.getClientService();
	}

	public static MatterService getMatterService() {
		return provider.getMatterService();
	}

	public static CommonValidationService getCommonValidationService() {
		return provider.getCommonValidationService();
	}

	public static EntitiesCreatorService getEntitiesCreatorService() {
		return provider.getEntitiesCreatorService();
	}

	public static ColorService getColorService() {
		return provider.getColorService();
	}

	public static EntryService getEntryService() {
		return provider.getEntryService();
	}

	public static EntryTemplateService getEntryTemplateService() {
		return provider.getEntryTemplateService();
	}

	public static NarrativeService getNarrativeService() {
		return provider.getNarrativeService();
	}

	public static OperatorService getOperatorService() {
		return provider.getOperatorService();
	}

	public static RegistrationService getRegistrationService() {
		return provider.getRegistrationService();
	}

	public static SyncParameterService getSyncParameterService() {
		return provider.getSyncParameterService();
	}

	public static TempIdService getTempIdService() {
		return provider.getTempIdService();
	}

	public static TimekeeperService getTimekeeperService() {
		return provider.getTimekeeperService();
	}

	public static UserFieldsService getUserFieldsService() {
		return provider.getUserFieldsService();
	}

	public static TransferService getTransferService() {
		return provider.getTransferService();
	}

	public static SearchService getSearchService() {
		return provider.getSearchService();
	}

	public static SynchronizationHandler getSyncHandler() {
		return provider.getSyncHandler();
	}
	
	public static EventLogService getEventLogService() {
		return provider.getEventLogService();
	}

	/**
	 * Reads its own field rather than the provider, so it works without a registered provider and
	 * returns null if no handler was registered.
	 */
	public static ExceptionHandler getExceptionHandler() {
		return ServiceManager.exceptionHandler;
	}

	public static ProposedEntryService getProposedEntryService() {
		return provider.getProposedEntryService();
	}

	public static CapturedTimeService getCapturedTimeService() {
		return provider.getCapturedTimeService();
	}

	public static PendingDataService getPendingDataService() {
		return provider.getPendingDataService();
	}

	public static ContactService getContactService() {
		return provider.getContactService();
	}

	public static ServerAvailabilityHandler getServerAvailabilityHandler() {
		return provider.getServerAvailabilityHandler();
	}

	public static ServerCapabilitiesHandler getServerCapabilitiesHandler() {
		return provider.getServerCapabilitiesHandler();
	}

}

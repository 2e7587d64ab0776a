/*
 * Declares the injection targets of the network graph, each receiving its HTTP transport through
 * its own overload.
 */
package com.telvofen.time.di.components;

import com.telvofen.time.server.ServerAvailabilityHandlerImpl;
import com.telvofen.time.server.ServerCapabilitiesHandlerImpl;
import com.telvofen.time.service.impl.PendingDataServiceImpl;
import com.telvofen.time.service.impl.RegistrationServiceImpl;
import com.telvofen.time.synchronization.SynchronizationHandlerImpl;

/**
 * Callers pick the overload by the static type they pass; adding a target means adding an overload
 * here and in the generated component.
 */
public interface NetworkComponent {
	void inject(SynchronizationHandlerImpl synchronizationHandler);

	void inject(ServerCapabilitiesHandlerImpl serverCapabilitiesHandler);

	void inject(ServerAvailabilityHandlerImpl serverAvailabilityHandler);

	void inject(RegistrationServiceImpl registrationService);

	void inject(PendingDataServiceImpl pendingDataService);
}

/*
 * Hands out service instances to the rest of the app. Most getters go through getService, which
 * builds the requested implementation class once by reflection and caches it in services, so later
 * calls return the same object. A few getters then run Dagger injection from networkComponent on
 * that object. The sync and server handlers are kept in their own fields and created on the first
 * call. Two getters share one cached EntitiesCreatorServiceImpl.
 */
package com.telvofen.time.service.provider;

import com.telvofen.time.di.components.DaggerNetworkComponent;
import com.telvofen.time.di.components.NetworkComponent;
import com.telvofen.time.server.ServerAvailabilityHandler;
import com.telvofen.time.server.ServerAvailabilityHandlerImpl;
import com.telvofen.time.server.ServerCapabilitiesHandler;
import com.telvofen.time.server.ServerCapabilitiesHandlerImpl;
import com.telvofen.time.service.BillableService;
import com.telvofen.time.service.CapturedTimeService;
import com.telvofen.time.service.ClientService;
import com.telvofen.time.service.ColorService;
import com.telvofen.time.service.CommonValidationService;
import com.telvofen.time.service.ContactService;
import com.telvofen.time.service.EntitiesCreatorService;
import com.telvofen.time.service.EntryService;
import com.telvofen.time.service.EntryTemplateService;
import com.telvofen.time.service.EventLogService;
import com.telvofen.time.service.MatterService;
import com.telvofen.time.service.NarrativeService;
import com.telvofen.time.service.OperatorService;
import com.telvofen.time.service.PendingDataService;
import com.telvofen.time.service.ProposedEntryService;
import com.telvofen.time.service.RegistrationService;
import com.telvofen.time.service.SearchService;
import com.telvofen.time.service.ServiceProvider;
import com.telvofen.time.service.SyncParameterService;
import com.telvofen.time.service.TempIdService;
import com.telvofen.time.service.TimekeeperService;
import com.telvofen.time.service.TransferService;
import com.telvofen.time.service.UserFieldsService;
import com.telvofen.time.service.impl.BillableServiceImpl;
import com.telvofen.time.service.impl.CapturedTimeServiceImpl;
import com.telvofen.time.service.impl.ClientServiceImpl;
import com.telvofen.time.service.impl.ColorServiceImpl;
import com.telvofen.time.service.impl.CommonValidationServiceImpl;
import com.telvofen.time.service.impl.ContactServiceImpl;
import com.telvofen.time.service.impl.EntryServiceImpl;
import com.telvofen.time.service.impl.EntryTemplateServiceImpl;
import com.telvofen.time.service.impl.EventLogServiceImpl;
import com.telvofen.time.service.impl.MatterServiceImpl;
import com.telvofen.time.service.impl.NarrativeServiceImpl;
import com.telvofen.time.service.impl.OperatorServiceImpl;
import com.telvofen.time.service.impl.PendingDataServiceImpl;
import com.telvofen.time.service.impl.ProposedEntryServiceImpl;
import com.telvofen.time.service.impl.RegistrationServiceImpl;
import com.telvofen.time.service.impl.SyncParameterServiceImpl;
import com.telvofen.time.service.impl.TempIdServiceImpl;
import com.telvofen.time.service.impl.TimekeeperServiceImpl;
import com.telvofen.time.service.impl.TransferServiceImpl;
import com.telvofen.time.service.impl.UserFieldsServiceImpl;
import com.telvofen.time.synchronization.EntitiesCreatorServiceImpl;
import com.telvofen.time.synchronization.SynchronizationHandler;
import com.telvofen.time.synchronization.SynchronizationHandlerImpl;
import com.telvofen.time.synchronization.handlers.DeleteTempValidationHandler;

import java.lang.reflect.Constructor;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Services provider implementation.
 *
 */
public class ServiceProviderImpl implements ServiceProvider {

    /** Holds all stateless services. */
    private final ConcurrentHashMap<Class<?>, Object> services = new ConcurrentHashMap<Class<?>, Object>();

    /**
     * Built on the first getSyncHandler call and reused after that. It is not held in services.
     */
    private SynchronizationHandlerImpl syncHandler;
    /**
     * Held outside services and filled by its getter on the first call. It is null until then.
     */
    private ServerAvailabilityHandler mServerAvailabilityHandler;
    private ServerCapabilitiesHandler mServerCapabilitiesHandler;

    /**
     * One Dagger component per provider, built when the provider is constructed and used for every
     * inject call below.
     */
    private NetworkComponent networkComponent = DaggerNetworkComponent.builder().build();

    /**
     * Allows to get stateless service from services repository.
     * If specified service is not found - instance of ServiceImpl will be created through
     * zero-parameter constructor
     *
     * @param clazz
     *      Class which implements required service.
     * @return
     *      Instance of service
     */
    @SuppressWarnings("unchecked")
    private Object getService(Class<?> clazz) {
        // Fast path: a cache hit returns without taking the lock.
        Object service = services.get(clazz);
        if (service == null) {
            // The lock is on the class, so creation is serialized across all provider instances
            // even though each has its own map. The second lookup stops a thread that waited on
            // the lock from building a duplicate.
            synchronized (ServiceProviderImpl.class) {
                service = services.get(clazz);
                if (service == null) {
                    try {
                        // Requires a no-argument constructor. setAccessible lets a private or
                        // package-private one be used.
                        Constructor constructor = clazz.getDeclaredConstructor();
                        constructor.setAccessible(true);
                        service = constructor.newInstance();
                        // putIfAbsent keeps any instance already stored. Under the lock with the
                        // recheck above, that is the first one built.
                        services.putIfAbsent(clazz, service);
                    } catch (Exception e) {
                        // Any reflection failure, such as a missing constructor or one that
                        // throws, surfaces as an unchecked RuntimeException wrapping the cause.
                        // Nothing is cached, so the next call tries again.
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        // Returns the cached object typed as Object, and each getter casts it to its own
        // interface.
        return service;
    }

    /**
     * Get instance of BillableService.
     *
     * @return
     *      instance of {@link BillableService}
     */
    @Override
    public BillableService getBillableService() {
        // The cache key is the implementation class, not the interface, so getters that pass the
        // same class receive the same object.
        return (BillableService) getService(BillableServiceImpl.class);
    }

    /**
     * Get instance of ClientService.
     *
     * @return
     *      instance of {@link ClientService}
     */
    @Override
    public ClientService getClientService() {
        return (ClientService) getService(ClientServiceImpl.class);
    }

    /**
     * Get instance of MatterService.
     *
     * @return
     *      instance of {@link MatterService}
     */
    @Override
    public MatterService getMatterService() {
        return (MatterService) getService(MatterServiceImpl.class);
    }

    /**
     * Get instance of CommonValidationService
     *
     * @return
     *      instance of {@link CommonValidationService}
     */
    @Override
    public CommonValidationService getCommonValidationService() {
        return (CommonValidationService) getService(CommonValidationServiceImpl.class);
    }

    /**
     * Get instance of EntitiesCreatorService
     *
     * @return
     *      instance of {@link EntitiesCreatorService}
     */
    @Override
    public EntitiesCreatorService getEntitiesCreatorService() {
        // Casts to the implementation class. The same instance is also returned by
        // getSearchService.
        return (EntitiesCreatorServiceImpl) getService(EntitiesCreatorServiceImpl.class);
    }

    /**
     * Get instance of ColorService.
     *
     * @return
     *      instance of {@link ColorService}
     */
    @Override
    public ColorService getColorService() {
        return (ColorService) getService(ColorServiceImpl.class);
    }

    /**
     * Get instance of EntryService.
     *
     * @return
     *      instance of {@link EntryService}
     */
    @Override
    public EntryService getEntryService() {
        return (EntryService) getService(EntryServiceImpl.class);
    }

    /**
     * Get instance of EntryTemplateService.
     *
     * @return
     *      instance of {@link EntryTemplateService}
     */
    @Override
    public EntryTemplateService getEntryTemplateService() {
        return (EntryTemplateService) getService(EntryTemplateServiceImpl.class);
    }

    /**
     * Get instance of NarrativeService.
     *
     * @return
     *      instance of {@link NarrativeService}
     */
    @Override
    public NarrativeService getNarrativeService() {
        return (NarrativeService) getService(NarrativeServiceImpl.class);
    }

    /**
     * Get instance of OperatorService.
     *
     * @return
     *      instance of {@link OperatorService}
     */
    @Override
    public OperatorService getOperatorService() {
        return (OperatorService) getService(OperatorServiceImpl.class);
    }

    /**
     * Get instance of RegistrationService.
     *
     * @return
     *      instance of {@link RegistrationService}
     */
    @Override
    public RegistrationService getRegistrationService() {
        // The cast to RegistrationServiceImpl below holds because getService built exactly that
        // class for this key.
        RegistrationService service = (RegistrationService) getService(RegistrationServiceImpl.class);

        // Injection runs on every call against the same cached instance, so the fields it sets are
        // set again each time the service is fetched.
        networkComponent.inject((RegistrationServiceImpl) service);

        return service;
    }

    /**
     * Get instance of SyncParameterService.
     *
     * @return
     *      instance of {@link SyncParameterService}
     */
    @Override
    public SyncParameterService getSyncParameterService() {
        return (SyncParameterService) getService(SyncParameterServiceImpl.class);
    }

    /**
     * Get instance of TempIdService.
     *
     * @return
     *      instance of {@link TempIdService}
     */
    @Override
    public TempIdService getTempIdService() {
        return (TempIdService) getService(TempIdServiceImpl.class);
    }

    /**
     * Get instance of TimekeeperService.
     *
     * @return
     *      instance of {@link TimekeeperService}
     */
    @Override
    public TimekeeperService getTimekeeperService() {
        return (TimekeeperService) getService(TimekeeperServiceImpl.class);
    }

    /**
     * Get instance of UserFieldsService.
     *
     * @return
     *      instance of {@link UserFieldsService}
     */
    @Override
    public UserFieldsService getUserFieldsService() {
        return (UserFieldsService) getService(UserFieldsServiceImpl.class);
    }

    /**
     * Get instance of TransferService.
     *
     * @return
     *      instance of {@link TransferService}
     */
    @Override
    public TransferService getTransferService() {
        return (TransferService) getService(TransferServiceImpl.class);
    }

    @Override
    public SearchService getSearchService() {
        // Uses the EntitiesCreatorServiceImpl cache entry, so this is the same object
        // getEntitiesCreatorService returns, cast to SearchService.
        return (SearchService) getService(EntitiesCreatorServiceImpl.class);
    }

    @Override
    public SynchronizationHandler getSyncHandler() {
        // Only the call that finds no handler builds one, registers DeleteTempValidationHandler on
        // it and injects it. Later calls return that handler unchanged, so the extra handler is
        // added once.
        if (syncHandler == null) {
            syncHandler = new SynchronizationHandlerImpl();
            syncHandler.addSynchronizationHandler(new DeleteTempValidationHandler());
            // Injection comes after DeleteTempValidationHandler is added, and it runs once per
            // provider because later calls skip this block.
            networkComponent.inject(syncHandler);
        }
        return syncHandler;
    }

    @Override
    public EventLogService getEventLogService() {
        return (EventLogService) getService(EventLogServiceImpl.class);
    }

    @Override
    public ProposedEntryService getProposedEntryService() {
        return (ProposedEntryService)getService(ProposedEntryServiceImpl.class);
    }

    @Override
    public CapturedTimeService getCapturedTimeService() {
        return (CapturedTimeService)getService(CapturedTimeServiceImpl.class);
    }

    /**
     * Get instance of PendingDataService.
     *
     * @return
     *      instance of {@link PendingDataService}
     */
    @Override
    public PendingDataService getPendingDataService() {
        PendingDataService service = (PendingDataService) getService(PendingDataServiceImpl.class);
        // As in getRegistrationService, injection repeats on each call against the one cached
        // PendingDataServiceImpl.
        networkComponent.inject((PendingDataServiceImpl)service);
        return service ;
    }

    /**
     * Get instance of ContactService.
     *
     * @return
     *      instance of {@link ContactService}
     */
    @Override
    public ContactService getContactService() {
        return (ContactService) getService(ContactServiceImpl.class);
    }

    @Override
    public ServerAvailabilityHandler getServerAvailabilityHandler() {
        // Created and injected on the first call, then reused. Unlike the cached services, it
        // bypasses getService and its lock.
        if (mServerAvailabilityHandler == null) {
            mServerAvailabilityHandler = new ServerAvailabilityHandlerImpl();
            networkComponent.inject((ServerAvailabilityHandlerImpl) mServerAvailabilityHandler);
        }
        return mServerAvailabilityHandler;
    }

    @Override
    public ServerCapabilitiesHandler getServerCapabilitiesHandler() {
        // Follows the same pattern as getServerAvailabilityHandler: one
        // ServerCapabilitiesHandlerImpl per provider, injected once.
        if (mServerCapabilitiesHandler == null) {
            mServerCapabilitiesHandler = new ServerCapabilitiesHandlerImpl();
            networkComponent.inject((ServerCapabilitiesHandlerImpl) mServerCapabilitiesHandler);
        }
        return mServerCapabilitiesHandler;
    }
}

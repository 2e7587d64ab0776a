/*
 * Builds the network dependency graph by hand and fills the HTTP transport field of five handler
 * and service classes. The Builder supplies a NetworkModule, or a default one when none is set,
 * and initialize wraps that module's transport factory in a DoubleCheck provider. Each inject
 * method then calls the matching MembersInjector with the provider's value, so all five classes
 * share whatever transport the first call produced for this component. A second component from
 * create() has its own provider and may resolve its own transport.
 */
package com.telvofen.time.di.components;

import com.telvofen.time.di.modules.NetworkModule;
import com.telvofen.time.di.modules.NetworkModule_ProvideHttpTransportFactory;
import com.telvofen.time.server.ServerAvailabilityHandlerImpl;
import com.telvofen.time.server.ServerAvailabilityHandlerImpl_MembersInjector;
import com.telvofen.time.server.ServerCapabilitiesHandlerImpl;
import com.telvofen.time.server.ServerCapabilitiesHandlerImpl_MembersInjector;
import com.telvofen.time.service.impl.PendingDataServiceImpl;
import com.telvofen.time.service.impl.PendingDataServiceImpl_MembersInjector;
import com.telvofen.time.service.impl.RegistrationServiceImpl;
import com.telvofen.time.service.impl.RegistrationServiceImpl_MembersInjector;
import com.telvofen.time.synchronization.SynchronizationHandlerImpl;
import com.telvofen.time.synchronization.SynchronizationHandlerImpl_MembersInjector;
import com.telvofen.time.web.IHttpTransport;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerNetworkComponent implements NetworkComponent {

  /**
   * DoubleCheck memoizes the first transport returned, so later injections reuse it instead of
   * calling NetworkModule again.
   */
  private Provider<IHttpTransport> provideHttpTransportProvider;

  private DaggerNetworkComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Shortcut for builder().build(); it works without setup because build supplies a default
   * NetworkModule.
   */
  public static NetworkComponent create() {
    return new Builder().build();
  }

  private void initialize(final Builder builder) {
    // Must run in the constructor before any inject call, since every inject method reads this
    // provider.
    this.provideHttpTransportProvider =
        DoubleCheck.provider(NetworkModule_ProvideHttpTransportFactory.create(builder.networkModule));
  }

  @Override
  public void inject(SynchronizationHandlerImpl synchronizationHandler) {
    injectSynchronizationHandlerImpl(synchronizationHandler);
  }

  @Override
  public void inject(ServerCapabilitiesHandlerImpl serverCapabilitiesHandler) {
    injectServerCapabilitiesHandlerImpl(serverCapabilitiesHandler);
  }

  @Override
  public void inject(ServerAvailabilityHandlerImpl serverAvailabilityHandler) {
    injectServerAvailabilityHandlerImpl(serverAvailabilityHandler);
  }

  @Override
  public void inject(RegistrationServiceImpl registrationService) {
    injectRegistrationServiceImpl(registrationService);
  }

  @Override
  public void inject(PendingDataServiceImpl pendingDataService) {
    injectPendingDataServiceImpl(pendingDataService);
  }

  private SynchronizationHandlerImpl injectSynchronizationHandlerImpl(SynchronizationHandlerImpl instance) {
    SynchronizationHandlerImpl_MembersInjector.injectHttpTransport(instance, provideHttpTransportProvider.get());
    return instance;
  }

  private ServerCapabilitiesHandlerImpl injectServerCapabilitiesHandlerImpl(ServerCapabilitiesHandlerImpl instance) {
    ServerCapabilitiesHandlerImpl_MembersInjector.injectHttpTransport(instance, provideHttpTransportProvider.get());
    return instance;
  }

  private ServerAvailabilityHandlerImpl injectServerAvailabilityHandlerImpl(ServerAvailabilityHandlerImpl instance) {
    ServerAvailabilityHandlerImpl_MembersInjector.injectHttpTransport(instance, provideHttpTransportProvider.get());
    return instance;
  }

  private RegistrationServiceImpl injectRegistrationServiceImpl(RegistrationServiceImpl instance) {
    RegistrationServiceImpl_MembersInjector.injectHttpTransport(instance, provideHttpTransportProvider.get());
    return instance;
  }

  private PendingDataServiceImpl injectPendingDataServiceImpl(PendingDataServiceImpl instance) {
    PendingDataServiceImpl_MembersInjector.injectHttpTransport(instance, provideHttpTransportProvider.get());
    return instance;
  }

  public static final class Builder {
    private NetworkModule networkModule;

    private Builder() {
    }

    public NetworkComponent build() {
      // Falls back to a fresh NetworkModule, which takes no arguments, so setting a module is
      // optional.
      if (networkModule == null) {
        this.networkModule = new NetworkModule();
      }
      return new DaggerNetworkComponent(this);
    }

    public Builder networkModule(NetworkModule networkModule) {
      // Rejects null straight away rather than failing later when the transport is first
      // requested.
      this.networkModule = Preconditions.checkNotNull(networkModule);
      return this;
    }
  }
}

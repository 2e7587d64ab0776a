/*
 * Dagger members injector that sets the package-visible httpTransport field of
 * ServerAvailabilityHandlerImpl from a provider.
 */
package com.telvofen.time.server;

import com.telvofen.time.web.IHttpTransport;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ServerAvailabilityHandlerImpl_MembersInjector implements MembersInjector<ServerAvailabilityHandlerImpl> {
  private final Provider<IHttpTransport> httpTransportProvider;

  public ServerAvailabilityHandlerImpl_MembersInjector(Provider<IHttpTransport> httpTransportProvider) {
    this.httpTransportProvider = httpTransportProvider;
  }

  public static MembersInjector<ServerAvailabilityHandlerImpl> create(Provider<IHttpTransport> httpTransportProvider) {
    return new ServerAvailabilityHandlerImpl_MembersInjector(httpTransportProvider);
  }

  @Override
  public void injectMembers(ServerAvailabilityHandlerImpl instance) {
    // Each call asks the provider again, so whether instances share one transport depends on the
    // provider's scope.
    injectHttpTransport(instance, httpTransportProvider.get());
  }

  /**
   * The static form writes the given transport straight into the field without using a provider.
   */
  public static void injectHttpTransport(ServerAvailabilityHandlerImpl instance, IHttpTransport httpTransport) {
    instance.httpTransport = httpTransport;
  }
}

/*
 * Dagger members injector that sets the package-visible httpTransport field of
 * ServerCapabilitiesHandlerImpl from a provider.
 */
package com.telvofen.time.server;

import com.telvofen.time.web.IHttpTransport;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ServerCapabilitiesHandlerImpl_MembersInjector implements MembersInjector<ServerCapabilitiesHandlerImpl> {
  private final Provider<IHttpTransport> httpTransportProvider;

  public ServerCapabilitiesHandlerImpl_MembersInjector(Provider<IHttpTransport> httpTransportProvider) {
    this.httpTransportProvider = httpTransportProvider;
  }

  public static MembersInjector<ServerCapabilitiesHandlerImpl> create(Provider<IHttpTransport> httpTransportProvider) {
    return new ServerCapabilitiesHandlerImpl_MembersInjector(httpTransportProvider);
  }

  @Override
  public void injectMembers(ServerCapabilitiesHandlerImpl instance) {
    // Each call asks the provider again, so whether instances share one transport depends on the
    // provider's scope.
    injectHttpTransport(instance, httpTransportProvider.get());
  }

  /**
   * The static form writes the given transport straight into the field without using a provider.
   */
  public static void injectHttpTransport(ServerCapabilitiesHandlerImpl instance, IHttpTransport httpTransport) {
    instance.httpTransport = httpTransport;
  }
}

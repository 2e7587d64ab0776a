/*
 * Implements Dagger's MembersInjector for SynchronizationHandlerImpl: each injection asks the
 * provider for a transport and writes it into the instance's package-visible httpTransport field.
 */
package com.telvofen.time.synchronization;

import com.telvofen.time.web.IHttpTransport;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SynchronizationHandlerImpl_MembersInjector implements MembersInjector<SynchronizationHandlerImpl> {
  private final Provider<IHttpTransport> httpTransportProvider;

  public SynchronizationHandlerImpl_MembersInjector(Provider<IHttpTransport> httpTransportProvider) {
    this.httpTransportProvider = httpTransportProvider;
  }

  public static MembersInjector<SynchronizationHandlerImpl> create(
      Provider<IHttpTransport> httpTransportProvider) {
    return new SynchronizationHandlerImpl_MembersInjector(httpTransportProvider);
  }

  @Override
  public void injectMembers(SynchronizationHandlerImpl instance) {
    injectHttpTransport(instance, httpTransportProvider.get());
  }

  /**
   * Being static, this lets a transport be set on an instance directly, without going through a
   * provider.
   */
  public static void injectHttpTransport(
      SynchronizationHandlerImpl instance, IHttpTransport httpTransport) {
    instance.httpTransport = httpTransport;
  }
}

/*
 * Fills PendingDataServiceImpl's httpTransport field from a Dagger Provider.
 */
package com.telvofen.time.service.impl;

import com.telvofen.time.web.IHttpTransport;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PendingDataServiceImpl_MembersInjector implements MembersInjector<PendingDataServiceImpl> {
  private final Provider<IHttpTransport> httpTransportProvider;

  public PendingDataServiceImpl_MembersInjector(Provider<IHttpTransport> httpTransportProvider) {
    this.httpTransportProvider = httpTransportProvider;
  }

  public static MembersInjector<PendingDataServiceImpl> create(Provider<IHttpTransport> httpTransportProvider) {
    return new PendingDataServiceImpl_MembersInjector(httpTransportProvider);
  }

  @Override
  public void injectMembers(PendingDataServiceImpl instance) {
    // Calls get() on each injection; the provider decides whether instances are shared.
    injectHttpTransport(instance, httpTransportProvider.get());
  }

  /**
   * Static, so the field can be set without an injector instance; this works because httpTransport
   * is package-private in the same package.
   */
  public static void injectHttpTransport(PendingDataServiceImpl instance, IHttpTransport httpTransport) {
    instance.httpTransport = httpTransport;
  }
}

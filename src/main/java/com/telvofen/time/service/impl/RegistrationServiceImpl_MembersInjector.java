/*
 * Sets the HTTP transport field of a RegistrationServiceImpl from a Provider. injectMembers asks
 * the provider for a value on every call and writes it straight into the package-visible field,
 * and the static helper lets a caller supply the transport directly.
 */
package com.telvofen.time.service.impl;

import com.telvofen.time.web.IHttpTransport;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class RegistrationServiceImpl_MembersInjector implements MembersInjector<RegistrationServiceImpl> {
  private final Provider<IHttpTransport> httpTransportProvider;

  public RegistrationServiceImpl_MembersInjector(Provider<IHttpTransport> httpTransportProvider) {
    this.httpTransportProvider = httpTransportProvider;
  }

  public static MembersInjector<RegistrationServiceImpl> create(
      Provider<IHttpTransport> httpTransportProvider) {
    return new RegistrationServiceImpl_MembersInjector(httpTransportProvider);
  }

  @Override
  public void injectMembers(RegistrationServiceImpl instance) {
    injectHttpTransport(instance, httpTransportProvider.get());
  }

  public static void injectHttpTransport(
      RegistrationServiceImpl instance, IHttpTransport httpTransport) {
    instance.httpTransport = httpTransport;
  }
}

/*
 * Provider that asks a NetworkModule for its transport on every get call. It does no caching of
 * its own; the component's DoubleCheck wrapper is what makes the result shared. A null from the
 * module is turned into an exception at once.
 */
package com.telvofen.time.di.modules;

import com.telvofen.time.web.IHttpTransport;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class NetworkModule_ProvideHttpTransportFactory implements Factory<IHttpTransport> {
  private final NetworkModule module;

  public NetworkModule_ProvideHttpTransportFactory(NetworkModule module) {
    this.module = module;
  }

  @Override
  public IHttpTransport get() {
    return provideInstance(module);
  }

  public static IHttpTransport provideInstance(NetworkModule module) {
    return proxyProvideHttpTransport(module);
  }

  public static NetworkModule_ProvideHttpTransportFactory create(NetworkModule module) {
    return new NetworkModule_ProvideHttpTransportFactory(module);
  }

  public static IHttpTransport proxyProvideHttpTransport(NetworkModule instance) {
    // Fails fast with a NullPointerException carrying this message instead of injecting null into
    // a handler.
    return Preconditions.checkNotNull(instance.provideHttpTransport(), "Cannot return null from a non-@Nullable @Provides method");
  }
}

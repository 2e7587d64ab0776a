/*
 * Provider that fetches the application Context from a TimeAppModule on each get call and throws
 * at once if the module returns null. Caching is left to the DoubleCheck wrapper in the component.
 */
package com.telvofen.time.di.modules;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class TimeAppModule_ProvideContextFactory implements Factory<Context> {
  private final TimeAppModule module;

  public TimeAppModule_ProvideContextFactory(TimeAppModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    return provideInstance(module);
  }

  public static Context provideInstance(TimeAppModule module) {
    return proxyProvideContext(module);
  }

  public static TimeAppModule_ProvideContextFactory create(TimeAppModule module) {
    return new TimeAppModule_ProvideContextFactory(module);
  }

  public static Context proxyProvideContext(TimeAppModule instance) {
    return Preconditions.checkNotNull(instance.provideContext(), "Cannot return null from a non-@Nullable @Provides method");
  }
}

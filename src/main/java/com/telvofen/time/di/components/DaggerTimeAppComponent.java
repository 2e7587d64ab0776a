/*
 * Builds the application-wide graph, which exposes the application Context obtained from a
 * TimeAppModule. The Builder requires that module, and the Context provider is memoized by
 * DoubleCheck, so every context() call returns the same value.
 */
package com.telvofen.time.di.components;

import android.content.Context;

import com.telvofen.time.TelvofenTimeApp;
import com.telvofen.time.di.modules.TimeAppModule;
import com.telvofen.time.di.modules.TimeAppModule_ProvideContextFactory;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerTimeAppComponent implements TimeAppComponent {

	private Provider<Context> provideContextProvider;

	private DaggerTimeAppComponent(Builder builder) {
		initialize(builder);
	}

	public static Builder builder() {
		return new Builder();
	}

	private void initialize(final Builder builder) {
		this.provideContextProvider =
			DoubleCheck.provider(TimeAppModule_ProvideContextFactory.create(builder.timeAppModule));
	}

	/**
	 * Left empty, so injecting TelvofenTimeApp sets no fields.
	 */
	@Override
	public void inject(TelvofenTimeApp timeApp) {

	}

	@Override
	public Context context() {
		return provideContextProvider.get();
	}

	public static final class Builder {

		private TimeAppModule timeAppModule;

		private Builder() {
		}

		public TimeAppComponent build() {
			// Unlike the network builder there is no default, because TimeAppModule needs the
			// application instance to build.
			if (timeAppModule == null) {
				throw new IllegalStateException(TimeAppModule.class.getCanonicalName() + " must be set");
			}
			return new DaggerTimeAppComponent(this);
		}

		public Builder timeAppModule(TimeAppModule timeAppModule) {
			this.timeAppModule = Preconditions.checkNotNull(timeAppModule);
			return this;
		}
	}
}

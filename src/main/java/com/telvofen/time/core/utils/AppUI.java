/*
 * Holds one process-wide AppUI that carries the translation and event-log providers used by the
 * UI. init must run before instance(), which throws otherwise. Later init calls return the
 * existing object and ignore their context. The active translations provider starts as a
 * DefaultTranslationProvider and can be swapped. A separate default provider is built lazily from
 * the application context and is not affected by that swap.
 */
package com.telvofen.time.core.utils;

import android.content.Context;

import com.telvofen.time.core.TelvofenTimeCoreApp;
import com.telvofen.time.core.provider.EventLogProvider;
import com.telvofen.time.core.translations.DefaultTranslationProvider;
import com.telvofen.time.core.translations.TranslationsProvider;

public class AppUI {
	private static AppUI instance = null;

	private volatile TranslationsProvider translationsProvider;


	private volatile TranslationsProvider defaultTranslationsProvider;


	private volatile EventLogProvider eventLogProvider;


	private AppUI(Context context) {
		translationsProvider = new DefaultTranslationProvider(context);
	}

	public static AppUI init(Context context) {
		if (instance == null) {
			instance = new AppUI(context);
		}
		return instance;
	}

	public static AppUI instance() {
		if (instance == null) throw new RuntimeException("You need to call init(Context context) first");

		return instance;
	}

	public TranslationsProvider getTranslationsProvider() {
		return translationsProvider;
	}

	/**
	 * A null argument is ignored, so once init has built the first provider the getter keeps
	 * returning a provider.
	 */
	public void setTranslationsProvider(TranslationsProvider translationsProvider) {
		if (translationsProvider != null) {
			this.translationsProvider = translationsProvider;
		}
	}

	public void setEventLogProvider(EventLogProvider eventLogProvider) {	this.eventLogProvider = eventLogProvider; }

	public TranslationsProvider getDefaultTranslationsProvider() {
		if (defaultTranslationsProvider == null) {
			// Built on first request only and kept afterwards, independent of whatever
			// setTranslationsProvider installed.
			defaultTranslationsProvider = new DefaultTranslationProvider(TelvofenTimeCoreApp.instance().getApplicationContext());
		}

		return defaultTranslationsProvider;
	}

	/**
	 * Returns null until setEventLogProvider has been called.
	 */
	public EventLogProvider getEventLogProvider() {	return eventLogProvider; }
}

/*
 * A process-wide singleton holding the Android application context and the active SettingsProvider
 * for core code to read. The instance is created lazily and thread-safely when the nested holder
 * class is first loaded by instance(). Until setSettingsProvider supplies a non-null provider,
 * getSettingsProvider falls back to a built-in provider that lists no settings and answers null
 * for any name.
 */
package com.telvofen.time.core;

import android.content.Context;

import com.telvofen.time.core.model.entity.Setting;
import com.telvofen.time.core.settings.SettingsProvider;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class TelvofenTimeCoreApp implements Serializable {

	private static final long serialVersionUID = 9061312317058763367L;
	
	private  Context applicationContext;

	private  SettingsProvider settingsProvider;

	private SettingsProvider defaultProvider = new SettingsProvider() {

		@Override
		public List<Setting> getAllSettings() {
			return Collections.emptyList();
		}

		@Override
		public Setting getSetting(String name) {
			return null;
		}
	};

	private static class TelvofenTimeCoreAppHolder {
		public static final TelvofenTimeCoreApp instance = new TelvofenTimeCoreApp();
	}

	private TelvofenTimeCoreApp() {

	}
	
	public static TelvofenTimeCoreApp instance() {
		return TelvofenTimeCoreAppHolder.instance;
	}
	
	public SettingsProvider getSettingsProvider() {
		// Passing null to the setter restores the fallback on the next read, because the empty
		// default is substituted here.
		if (settingsProvider == null) {
			settingsProvider = defaultProvider;
		}
		return settingsProvider;
	}
	
	public void setSettingsProvider(SettingsProvider settingsProvider) {
		this.settingsProvider = settingsProvider;
	}
	
	public Context getApplicationContext() {
		return applicationContext;
	}
	
	public void setApplicationContext(Context applicationContext) {
		this.applicationContext = applicationContext;
	}
}

/*
 * Typed key-value preference store contract: put and get pairs for Boolean, String, int and long,
 * with each getter taking a default value, plus getAll and clear over the whole store.
 */
package com.telvofen.time.core.utils.preferences;

import java.util.Map;

public interface PreferencesProvider {
	public void putBoolean(String key, Boolean value);

	public Boolean getBoolean(String key, Boolean defValue);

	public void putString(String key, String value);

	public String getString(String key, String defValue);

	public void putInt(String key, int value);

	public int getInt(String key, int defValue);

	public void putLong(String key, long value);

	public long getLong(String key, long defValue);

	public Map<String, ?> getAll();

	/**
	 * Clears all preferences
	 */
	public void clear();
}

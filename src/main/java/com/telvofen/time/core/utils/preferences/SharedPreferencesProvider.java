/*
 * Implements PreferencesProvider over Android's default SharedPreferences for the Context it was
 * given. Each call fetches the default preferences again. Each write opens an editor, applies one
 * change and calls commit, which writes synchronously, so the value is stored by the time the
 * method returns; the commit result is ignored.
 */
package com.telvofen.time.core.utils.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

public class SharedPreferencesProvider implements PreferencesProvider {
	private Context context;

	public SharedPreferencesProvider(Context context) {
		this.context = context;
	}

	private SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	public void putBoolean(String key, Boolean value) {
		// The Boolean is unboxed here, so a null value throws NullPointerException.
		getPreferences(context).edit().putBoolean(key, value).commit();
	}

	@Override
	public Boolean getBoolean(String key, Boolean defValue) {
		// A null defValue is unboxed and throws NullPointerException; the primitive result is
		// boxed on return.
		return getPreferences(context).getBoolean(key, defValue);
	}

	@Override
	public void putString(String key, String value) {
		getPreferences(context).edit().putString(key, value).commit();
	}

	@Override
	public String getString(String key, String defValue) {
		return getPreferences(context).getString(key, defValue);
	}

	@Override
	public void putInt(String key, int value) {
		getPreferences(context).edit().putInt(key, value).commit();
	}

	@Override
	public int getInt(String key, int defValue) {
		return getPreferences(context).getInt(key, defValue);
	}

	@Override
	public void putLong(String key, long value) {
		getPreferences(context).edit().putLong(key, value).commit();
	}

	@Override
	public long getLong(String key, long defValue) {
		return getPreferences(context).getLong(key, defValue);
	}

	@Override
	public Map<String, ?> getAll() {
		return getPreferences(context).getAll();
	}

	@Override
	public void clear() {
		// Removes every key in the default preferences, including ones not written through this
		// class.
		PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
	}

}

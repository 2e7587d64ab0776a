/*
 * Reports a fixed application name and the installed package's version name, shared through a
 * lazily created instance. version() returns null until init has read the version from the package
 * manager.
 */
package com.telvofen.time.core.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class ApplicationInfo implements IApplicationInfo {

	private static ApplicationInfo instance;
	private String mApplicationName;
	private String mVersionName;

	public static ApplicationInfo getInstance() {
		if (instance == null) {
			instance = new ApplicationInfo();
		}

		return instance;
	}

	public void init(Context context) {
		try {
			mVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException ex) {
			// Used when the package manager cannot find this app's own package.
			mVersionName = "Undefined";
		}
	}

	public ApplicationInfo() {
		mApplicationName = "Telvofen Time Android";
	}

	@Override
	public String applicationName() {
		return mApplicationName;
	}

	@Override
	public String version() { return mVersionName; }
}

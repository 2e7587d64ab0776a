/*
 * Gathers device facts behind a lazily created shared instance: network state, emulator detection,
 * tablet or phone type, a readable device description, fingerprint readiness and a persistent
 * device identifier. init must run before getDeviceId, generateDeviceId and getFingerprintState,
 * because they use the preferences manager and fingerprint provider it stores. The identifier is
 * generated once into preferences and exposed only as a UUID derived from it. Keyboard and display
 * helpers wrap the matching system services for a given context.
 */
package com.telvofen.time.core.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.telvofen.time.core.entity.FingerprintState;
import com.telvofen.time.core.platform.IFingerprintStatusProvider;

import java.util.UUID;

public class DeviceUtils implements IDeviceInfo {

	private static DeviceUtils instance;
	private String versionName;
	private IFingerprintStatusProvider fingerprintStatus;

	public static DeviceUtils getInstance() {
		if (instance == null) {
			instance = new DeviceUtils();
		}

		return instance;
	}

	/**
	 * Returns the same shared instance, typed as the IDeviceInfo interface.
	 */
	public static IDeviceInfo getInterface() {
		return getInstance();
	}
		
	/**
	 * Also fixes both application names, the dual-panel flag and the version name; calling it
	 * again overwrites all of them.
	 */
	public void init(Context context, float density,
					 IFingerprintStatusProvider fingerprintStatus,
					 PreferencesManager preferencesManager) {

		this.fingerprintStatus = fingerprintStatus;
		this.preferencesManager = preferencesManager;


		originalApplicationName = APPLICATION_NAME;
		applicationName = originalApplicationName;
		// Only a density of exactly 1.0 marks a dual-panel layout, which getDeviceType reports as
		// a tablet; 1.5 or 2.0 count as a phone.
		isDualPanelFlag = Float.compare(density, 1.0f) == 0;

		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException ex) {
			// Used when the package manager cannot find this app's own package.
			versionName = "Undefined";
		}
	}

	public String getVersionName() {
		return versionName;
	}

	private String originalApplicationName;
	private String applicationName;
	private boolean isDualPanelFlag;

	/**
	 * As an instance field it is already set when init copies it, so originalApplicationName and
	 * applicationName start out equal.
	 */
	public final String APPLICATION_NAME = "Telvofen Time Android";

	public String getOriginalApplicationName() {
		return originalApplicationName;
	}

	public String getApplicationName() {
		return applicationName;
	}

	@Override
	public boolean isDualPanel() {
		return isDualPanelFlag;
	}

	@Override
	public boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager
			= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// No active network, or one that is not connected, counts as unavailable.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	@Override
	public boolean isRealDevice() {
		// The optional underscores let any PRODUCT containing "sdk" match, so "sdk_phone" or
		// "mysdk" are both treated as emulators.
		return !Build.PRODUCT.matches(".*_?sdk_?.*");
	}

	private PreferencesManager preferencesManager;

	@Override
	public String getDeviceId() {
		// Returns null until generateDeviceId has stored an id; otherwise the stored text's bytes
		// are hashed into a name-based UUID, so one stored id always gives the same result, which
		// differs from the stored text.
		String deviceId = this.preferencesManager.getUniqueDeviceId();
		if (deviceId != null) {
			return UUID.nameUUIDFromBytes(deviceId.getBytes()).toString();
		} else {
			return null;
		}
	}

	@Override
	public void generateDeviceId() {
		// An existing id is kept, so the identifier stays stable for as long as the preferences
		// hold it.
		if (this.preferencesManager.getUniqueDeviceId() == null) {
			String uniqueId = UUID.randomUUID().toString();
			this.preferencesManager.setUniqueDeviceId(uniqueId);
		}
	}

	public DisplayMetrics getDisplayMetrics(Context context) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		// Fills the metrics of the default display of the context's window manager.
		display.getMetrics(displayMetrics);
		return displayMetrics;
	}

	public void hideKeyboard(Context context, IBinder windowToken) {
		InputMethodManager inputMethodManager
				= (InputMethodManager) (context.getSystemService(Context.INPUT_METHOD_SERVICE));
		inputMethodManager.hideSoftInputFromWindow(windowToken, 0);
	}

	public void showKeyboard(Context context, View view) {
		// Uses flags 0, meaning no extra InputMethodManager show flags.
		showKeyboard(context, view, 0);
	}

	public void showKeyboard(Context context, View view, int flags) {
		InputMethodManager inputMethodManager
				= (InputMethodManager) (context.getSystemService(Context.INPUT_METHOD_SERVICE));
		inputMethodManager.showSoftInput(view, flags);
	}

	@Override
	public String getDeviceType() {
		return isDualPanel() ? "Android Tablet" : "Android Phone";
	}

	@Override
	public String getDeviceDescription() {
		final String manufacturer = Build.MANUFACTURER;
		final String product = Build.PRODUCT;
		final String model = Build.MODEL;
		String deviceDescription = null;
		// most of phones from one manufacturer have product & model with differences so we need to check this differences before adding
		String lowerCaseModel = model != null ? model.toLowerCase() : null;
		String lowerCaseManufacturer = manufacturer != null ? manufacturer.toLowerCase() : null;
		// Model and manufacturer are compared case-insensitively: manufacturer "Maker", product
		// "zp" and model "Z1" give "Maker zp Z1"; model "Maker Z1" gives "Maker Z1 zp"; a null
		// model gives "Maker zp".
		if (model != null && !lowerCaseModel.startsWith(lowerCaseManufacturer)) {
			deviceDescription = manufacturer + " " + product + " " + model;
		}
		else if (model != null && lowerCaseModel.startsWith(lowerCaseManufacturer)) {
			deviceDescription = model + " " + product;
		}
		else {
			deviceDescription = manufacturer + " " + product;
		}
		return deviceDescription;
	}

	@Override
	public FingerprintState getFingerprintState() {
		// Hardware is checked before enrollment, so a device without a sensor reports
		// NOT_SUPPORTED whatever is enrolled.
		if (!fingerprintStatus.isHardwareDetected()) {
			return FingerprintState.NOT_SUPPORTED;
		}
		// The fingerprint sensor exists but we cannot use it
		if (!fingerprintStatus.hasEnrolledFingerprints()) {
			return FingerprintState.NO_FINGERPRINTS;
		}
		// Everything is ready for fingerprint authentication
		return FingerprintState.READY;
	}
}

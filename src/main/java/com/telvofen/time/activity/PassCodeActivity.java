/*
 * Full-screen host for either creating or entering the app pass code, chosen by the int extra
 * FRAGMENT_PARAM, with the optional ARGS_PARAM bundle passed on as the fragment's arguments. The
 * window is marked secure, keeping its content out of screenshots and the recent-apps preview. On
 * each resume it finishes once the pass code rules are met, and back leads to the home screen
 * rather than the activity below.
 */
package com.telvofen.time.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.telvofen.time.core.gd.GoodDynamics;
import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.utils.DeviceUtils;
import com.telvofen.time.core.utils.IDeviceInfo;
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.ui.fragment.CreatePassCodeFragment;
import com.telvofen.time.ui.fragment.EnterPassCodeFragment;
import com.telvofen.time.utils.PassCodeManager;

public class PassCodeActivity extends FragmentActivity {
	public static final String FRAGMENT_PARAM = "fragment";
	public static final String ARGS_PARAM = "args";
	/**
	 * Values for FRAGMENT_PARAM; any other value, including 0 from a missing extra, selects the
	 * enter screen.
	 */
	public static final int CREATE_PIN_CODE_FRAGMENT = 1;
	public static final int ENTER_PIN_CODE_FRAGMENT = 2;

	private IDeviceInfo deviceInfo = DeviceUtils.getInstance();
	private PreferencesManager preferencesManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
				WindowManager.LayoutParams.FLAG_SECURE);

		GoodDynamics.activityInit(this, null);

		preferencesManager = new PreferencesManager(this);

		if (!deviceInfo.isDualPanel()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		Bundle intentExtras = getIntent().getExtras();
		// Requires the starting intent to carry extras; getInt gives 0 when the key is absent.
		int currentFragment = intentExtras.getInt(FRAGMENT_PARAM);
		Bundle fragmentArgs = intentExtras.getBundle(ARGS_PARAM);

		// Only on first creation: after recreation the fragment manager restores the existing
		// fragment, and adding again would place a second one.
		if (savedInstanceState == null) {
			Class fragmentClass = currentFragment == CREATE_PIN_CODE_FRAGMENT ? CreatePassCodeFragment.class
					: EnterPassCodeFragment.class;
			String fragmentTAG = fragmentClass.getName();
			Fragment fragment = Fragment.instantiate(this, fragmentTAG);
			fragment.setArguments(fragmentArgs);
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			transaction.replace(android.R.id.content, fragment, fragmentTAG);
			transaction.commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Finishes when a pass code is set or none is required, the pin was entered, and the
		// stored code meets the minimum; e.g. a 4-character code with minimum 4 passes.
		if ((!SettingsService.isPasswordRequired() || !TextUtils.isEmpty(preferencesManager.getPassCode()))
				&& PassCodeManager.getInstance().isPinEntered()
				&& preferencesManager.getPassCode().length() >= SettingsService.minPasswordLength()) {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Back opens the home screen in a new task and finishes, so it never returns to the
		// activity below.
		final Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}

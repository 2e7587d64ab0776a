/*
 * Shared base for the app's screens: on creation it builds the preferences and server capability
 * providers, sets up theme colours and a screen-off receiver, and on each resume it enforces the
 * pass code before scheduling background sync. It listens on the default EventBus from onStart to
 * onStop, reacting to pass code checks, reload-validation progress, mobile setting changes and
 * home progress bar toggles. Progress toggles go through ProgressBarHandler, which holds the
 * activity weakly and shows or hides circularProgressBar once a subclass has set it.
 */
package com.telvofen.time.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.telvofen.time.core.gd.GoodDynamics;
import com.telvofen.time.core.provider.ServerCapabilitiesDataProvider;
import com.telvofen.time.core.provider.ServerCapabilitiesProvider;
import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.synchronization.SyncWorkerScheduler;
import com.telvofen.time.ui.dialog.lsupport.InfoDialog;
import com.telvofen.time.ui.dialog.lsupport.LDialogFragment;
import com.telvofen.time.ui.dialog.lsupport.ProgressLDialog;
import com.telvofen.time.ui.event.BooleanEvent;
import com.telvofen.time.ui.event.MobileSettingChangedEvent;
import com.telvofen.time.ui.event.NotificationsEvent;
import com.telvofen.time.ui.event.ReloadValidationsDialogEvent;
import com.telvofen.time.ui.utils.ThemeColorsManager;
import com.telvofen.time.utils.PassCodeManager;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.lang.ref.WeakReference;

import org.apache.log4j.Logger;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseActivity extends AppCompatActivity {
	
	private final Logger LOG = Logger.getLogger(BaseActivity.class.getClass());

	/**
	 * Set by subclasses; while it is null, progress events change nothing.
	 */
	protected CircularProgressBar circularProgressBar;

	protected PreferencesManager preferencesManager;
	/**
	 * True from onResume until onPause; dialog events that arrive while it is false are dropped.
	 */
	protected boolean isResumed;
	protected ServerCapabilitiesProvider serverCapabilitiesProvider;

	private ProgressBarHandler progressHandler;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so the two calls must stay paired.
	 */
	private PassCodeManager.ScreenOffReceiver screenOffReceiver = new PassCodeManager.ScreenOffReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LOG.debug("Base Activity onCreate");

		super.onCreate(savedInstanceState);

		preferencesManager = new PreferencesManager(this);
		serverCapabilitiesProvider = new ServerCapabilitiesDataProvider(preferencesManager);
		ThemeColorsManager.init(getTheme());

		GoodDynamics.activityInit(this, null);
		
		progressHandler = new ProgressBarHandler(this);
		registerReceiver(screenOffReceiver, PassCodeManager.ScreenOffReceiver.INTENT_FILTER);
	}

	protected void enableColorForStatus(int color) {
		// Any exception from the window calls is swallowed, leaving the default bar colours in
		// place.
		try {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().setStatusBarColor(ThemeColorsManager.getColorPrimaryDark());
			getWindow().setNavigationBarColor(ThemeColorsManager.getColorPrimaryDark());
		} catch (Exception e) {/* nop */ }
	}

	@Override
	protected void onResume() {
		super.onResume();

		isResumed = true;

		// When GoodDynamics.isEnabled() returns true, all pass code handling is skipped, including
		// clearing the background flag.
		if (!GoodDynamics.isEnabled()) {
			// Order matters: a required but unset pass code leads to creating one; otherwise a set
			// pass code after the app was in the background must be entered; only when neither
			// holds and the user is logged in is sync scheduled.
			if (SettingsService.isPasswordRequired() && TextUtils.isEmpty(preferencesManager.getPassCode())) {
				startPassCodeActivity();
			} else if (PassCodeManager.getInstance().isInBackground()
					&& !TextUtils.isEmpty(preferencesManager.getPassCode())) {
				Intent intent = new Intent(this, PassCodeActivity.class);
				intent.putExtra(PassCodeActivity.FRAGMENT_PARAM, PassCodeActivity.ENTER_PIN_CODE_FRAGMENT);
				startActivity(intent);
			} else if (preferencesManager.isLoggedIn()) {
				SyncWorkerScheduler.INSTANCE.schedule(this, preferencesManager);
			}
			// Cleared after the checks, so a later resume asks for the pass code again only once
			// isInBackground is set anew.
			PassCodeManager.getInstance().setInBackground(false);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		isResumed = false;
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);

		unregisterReceiver(screenOffReceiver);

		super.onDestroy();
		LOG.debug("<< onDestroy");
	}


	@Subscribe(threadMode = ThreadMode.MAIN)
	public void on(final NotificationsEvent event) {
		String passCode = preferencesManager.getPassCode();
		// Example: with minPasswordLength 4 and stored pass code "123", isWrongPassword is true;
		// an empty stored code makes isWrongPassword false, and isPasswordRequired then follows
		// the setting.
		boolean isPasswordRequired = SettingsService.isPasswordRequired() && TextUtils.isEmpty(passCode),
				isWrongPassword = !TextUtils.isEmpty(passCode) && passCode.length() < SettingsService.minPasswordLength();

		// code 1 requests a pass code check
		if (event.getCode() == 1) {
			if ((isPasswordRequired || isWrongPassword)) {
				startPassCodeActivity();
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void on(final ReloadValidationsDialogEvent event) {
		// Both showing and hiding happen only while the activity is resumed.
		if (isResumed) {
			if (event.isShow()) {
				ProgressLDialog dialog = new ProgressLDialog();
				dialog.setTitle(TranslationService.getTranslation(Translations.DIALOG_RELOAD_VALIDATIONS));
				dialog.setInitialStatus(TranslationService.getTranslation(Translations.DIALOG_LOADING));
				dialog.setCancelable(false);
				// The tag is how the hide branch finds this dialog again; showAllowingStateLoss
				// tolerates an already saved state.
				dialog.showAllowingStateLoss(getSupportFragmentManager(), LDialogFragment.TAG.RELOAD_VALIDATIONS_DIALOG.name());
			} else {
				ProgressLDialog dialog = (ProgressLDialog) getSupportFragmentManager().findFragmentByTag(LDialogFragment.TAG.RELOAD_VALIDATIONS_DIALOG.name());
				if (dialog != null) dialog.dismiss();
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void on(final MobileSettingChangedEvent event) {
		// Each dialog is shown only if its tag is not already present, so repeated events do not
		// stack duplicates; one event can show both.
		if (isResumed && preferencesManager.isRegistered()) {
			if (getSupportFragmentManager().findFragmentByTag(LDialogFragment.TAG.MOBILE_ENTRY_DAYS_DIALOG.name()) == null
					&& event.isMobileTimeEntryDaysChanged()) {
				InfoDialog dialog = new InfoDialog();
				dialog.setMessage(TranslationService.getTranslation(Translations.TIME_ENTRY_DAYS_CHANGED) + " "
						+ TranslationService.getTranslation(Translations.SIGN_OUT_SIGN_IN));
				dialog.show(getSupportFragmentManager(), LDialogFragment.TAG.MOBILE_ENTRY_DAYS_DIALOG.name());
			}
			if (getSupportFragmentManager().findFragmentByTag(LDialogFragment.TAG.MOBILE_CAPTURED_DAYS_DIALOG.name()) == null
					&& event.isMobileTimeCaptureDaysChanged()) {
				InfoDialog dialog = new InfoDialog();
				dialog.setMessage(TranslationService.getTranslation(Translations.TIME_CAPTURE_DAYS_CHANGED) + " "
						+ TranslationService.getTranslation(Translations.SIGN_OUT_SIGN_IN));
				dialog.show(getSupportFragmentManager(), LDialogFragment.TAG.MOBILE_CAPTURED_DAYS_DIALOG.name());
			}
		}
	}

	private void startPassCodeActivity() {
		Intent intent = new Intent(this, PassCodeActivity.class);
		intent.putExtra(PassCodeActivity.FRAGMENT_PARAM, PassCodeActivity.CREATE_PIN_CODE_FRAGMENT);
		Bundle args = new Bundle();
		// The flag travels in the ARGS_PARAM bundle, which PassCodeActivity sets as the created
		// fragment's arguments.
		args.putBoolean("dont_start_new_activity", true);
		intent.putExtra(PassCodeActivity.ARGS_PARAM, args);
		startActivity(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// onStart runs on every return to the foreground while onStop unregisters, and EventBus
		// throws when a subscriber registers twice, hence the check.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}


	@Subscribe(threadMode = ThreadMode.MAIN)
	public void on(BooleanEvent.ProgressBarHomeEvent event) {
		progressHandler.updateProgress(event.on);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key opens the options menu and consumes the event; other keys get the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			openOptionsMenu();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public static class ProgressBarHandler {
		/**
		 * Weak so the handler does not keep a destroyed activity alive; a cleared reference makes
		 * updates do nothing.
		 */
		private WeakReference<BaseActivity> activityRef;

		ProgressBarHandler(BaseActivity activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		void updateProgress(boolean on) {
			if (on) {
				startProgressBar();
			} else {
				stopProgressBar();
			}
		}

		private void startProgressBar() {
			if (activityRef.get() != null) {
				if (activityRef.get().circularProgressBar != null) {
					activityRef.get().circularProgressBar
							.setVisibility(View.VISIBLE);
				}
			}
		}

		private void stopProgressBar() {
			if (activityRef.get() != null) {
				if (activityRef.get().circularProgressBar != null) {
					activityRef.get().circularProgressBar
							.setVisibility(View.GONE);
				}
			}
		}
	}

}

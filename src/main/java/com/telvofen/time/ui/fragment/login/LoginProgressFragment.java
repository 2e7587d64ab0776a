/*
 * Base class for login screens that show a progress bar over a logo and then open the main app.
 * onCreate builds the preferences, server capabilities and token refresher objects that subclasses
 * give to their loaders. Subclasses name the logo, overlay and status views, and init must run
 * before any progress method touches them. goToMainActivity picks the passcode screen or the main
 * screen and finishes the login activity.
 */
package com.telvofen.time.ui.fragment.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvofen.time.activity.MainActivity;
import com.telvofen.time.activity.PassCodeActivity;
import com.telvofen.time.core.provider.ServerCapabilitiesDataProvider;
import com.telvofen.time.core.provider.ServerCapabilitiesProvider;
import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.ui.fragment.BaseFragment;
import com.telvofen.time.ui.view.Progressable;
import com.telvofen.time.utils.PassCodeManager;
import com.telvofen.time.web.HttpTransport;
import com.telvofen.time.web.ITokenRefresher;
import com.telvofen.time.web.TokenRefresher;

public abstract class LoginProgressFragment extends BaseFragment implements Progressable {

    protected PreferencesManager preferencesManager;
    protected ServerCapabilitiesProvider serverCapabilitiesProvider;
    protected ITokenRefresher tokenRefresher;
    protected int currentLogoProgress;
    protected View logoProgress;
    protected TextView statusTv;
    protected ImageView logo;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created again on each onCreate; subclasses use these right after calling super.onCreate.
        preferencesManager = new PreferencesManager(getActivity());
        serverCapabilitiesProvider = new ServerCapabilitiesDataProvider(preferencesManager);
        tokenRefresher = new TokenRefresher(HttpTransport.getInterface(),
                preferencesManager, serverCapabilitiesProvider);
    }

    /**
     * Must be called with the inflated root before any progress method runs, because those methods
     * dereference these fields without null checks.
     */
    protected void init(View view) {
        logoProgress = getLogoProgress(view);
        statusTv = getProgressStatus(view);
        logo = getLogo(view);
    }

    protected void startLogoProgress() {
        logoProgress.getLayoutParams().width = logo.getWidth();
        logoProgress.requestLayout();
    }

    protected void hideLogoProgress() {
        currentLogoProgress = 0;
        logoProgress.getLayoutParams().width = 0;
        logoProgress.requestLayout();
    }

    protected void updateLogoProgress(int percent) {
        // The overlay shrinks as progress rises. With a 200 px logo at 30 percent,
        // (100-30)*200/100 = 140 px stays covered; at 100 percent the width is 0. Integer division
        // truncates.
        logoProgress.getLayoutParams().width = (100 - percent) * logo.getMeasuredWidth() / 100;
        logoProgress.requestLayout();
    }

    @Override
    public void updateProgress(final String status, final int percent) {
        if (getActivity() != null) {
            // The update is posted to the UI thread, so callers may report progress from any
            // thread; a detached fragment skips the update.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    currentLogoProgress = percent;
                    updateLogoProgress(percent);
                    statusTv.setText(status);
                }
            });
        }
    }

    protected abstract View getLogoProgress(View view);

    protected abstract TextView getProgressStatus(View view);

    protected abstract ImageView getLogo(View view);

    protected void goToMainActivity() {
        if (isAdded()) {
            Intent mainActivity;
            // A required password with no stored passcode sends the user to PassCodeActivity with
            // the PIN marked as not entered, instead of to MainActivity.
            if (SettingsService.isPasswordRequired() &&
                    TextUtils.isEmpty(preferencesManager.getPassCode())) {
                PassCodeManager.getInstance().setPinEntered(false);
                mainActivity = new Intent(getActivity(), PassCodeActivity.class);
                mainActivity.putExtra("fragment", 1);
            } else {
                mainActivity = new Intent(getActivity(), MainActivity.class);
            }
            // CLEAR_TOP together with finish removes the login screens, so Back does not return to
            // them.
            mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainActivity);
            getActivity().finish();
        }
    }
}

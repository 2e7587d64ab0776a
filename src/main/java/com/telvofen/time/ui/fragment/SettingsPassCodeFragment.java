/*
 * Keeps three rows in step with what PreferencesManager stores: the PIN switch, the change-PIN row
 * and the fingerprint switch. updateViews reads that stored state back each time it runs. Turning
 * the PIN on, or tapping change, opens ChangePassCodeLDialog, whose callback marks the PIN
 * entered, shows a confirmation and refreshes the rows. Turning the PIN off clears the stored PIN
 * and the fingerprint flag together. The same callback object is given to a dialog restored after
 * recreation, so its result still reaches the current instance.
 */
package com.telvofen.time.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.telvofen.time.core.entity.FingerprintState;
import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.utils.DeviceUtils;
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.ui.R;
import com.telvofen.time.ui.dialog.lsupport.ChangePassCodeLDialog;
import com.telvofen.time.ui.dialog.lsupport.InfoDialog;
import com.telvofen.time.ui.dialog.lsupport.LDialogFragment.TAG;
import com.telvofen.time.ui.view.preferences.PreferenceBoolean;
import com.telvofen.time.ui.view.preferences.PreferenceString;
import com.telvofen.time.utils.PassCodeManager;

import static com.telvofen.time.core.translations.TranslationService.getTranslation;
import static com.telvofen.time.core.translations.Translations.*;

/**
 * PIN settings: turn the PIN on (setting a new one) or off, change it, and let the fingerprint
 * stand for it. The PIN can't be turned off while the server requires one.
 */
public class SettingsPassCodeFragment extends BaseFragment {

    /**
     * Created in onCreate, before onCreateView reads it through updateViews; every switch reads
     * its state from it and writes its state to it.
     */
    private PreferencesManager preferencesManager;
    private PreferenceBoolean prefEnablePin;
    private PreferenceString prefChangePin;
    private PreferenceBoolean prefEnableFingerprint;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferencesManager = new PreferencesManager(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_pass_code, container, false);
        prefEnablePin = (PreferenceBoolean) view.findViewById(R.id.prefEnablePin);
        prefEnablePin.setCaption(getTranslation(ENABLE_PIN));
        prefChangePin = (PreferenceString) view.findViewById(R.id.prefChangePin);
        prefChangePin.setCaption(getTranslation(CHANGE_PIN));
        prefEnableFingerprint = (PreferenceBoolean) view.findViewById(R.id.prefEnableFingerprint);
        prefEnableFingerprint.setCaption(getTranslation(ENABLE_FINGERPRINT));
        // Runs before any listener is attached, so setting the switches here triggers none of
        // them.
        updateViews();

        prefEnablePin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // updateViews sets the switch too; only a change by the user acts
                if (isChecked == hasPassCode()) {
                    return;
                }
                // Switching on stores nothing yet: the switch keeps its state only through the
                // dialog callback's updateViews, which reads the stored PIN back and resets the
                // switch when none was stored.
                if (isChecked) {
                    showChangePassCodeDialog();
                } else {
                    // Null clears the stored PIN, so hasPassCode becomes false; the fingerprint
                    // setting is cleared with it, and updateViews then hides that row.
                    preferencesManager.putPassCode(null);
                    preferencesManager.disableFingerprint();
                    updateViews();
                }
            }
        });
        prefChangePin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChangePassCodeDialog();
            }
        });
        // Writes the choice straight to preferences; the row is only visible while a PIN is stored
        // and the fingerprint state is READY.
        prefEnableFingerprint.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    preferencesManager.enableFingerprint();
                } else {
                    preferencesManager.disableFingerprint();
                }
            }
        });

        // A dialog restored after recreation reports to this instance.
        ChangePassCodeLDialog dialog = (ChangePassCodeLDialog) getParentFragmentManager().findFragmentByTag(ChangePassCodeLDialog.TAG);
        if (dialog != null) {
            dialog.setOnPassCodeChanged(onPassCodeChanged);
        }
        return view;
    }

    @Override
    protected boolean hasOptionMenu() {
        return false;
    }

    @Override
    protected String getTitle() {
        return getTranslation(PIN_TITLE);
    }

    private boolean hasPassCode() {
        // Null and empty both count as no PIN, so putPassCode(null) above reads back as off.
        return !TextUtils.isEmpty(preferencesManager.getPassCode());
    }

    private void updateViews() {
        boolean hasPassCode = hasPassCode();
        prefEnablePin.setValue(hasPassCode);
        // Locked only while a PIN exists and the server requires one, so with no PIN the user can
        // still turn it on. Example: a stored PIN and isPasswordRequired true give !(true && true)
        // = false, so the switch is disabled.
        prefEnablePin.setEnabled(!(hasPassCode && SettingsService.isPasswordRequired()));
        prefChangePin.setVisibility(hasPassCode ? View.VISIBLE : View.GONE);
        boolean fingerprintReady = DeviceUtils.getInstance().getFingerprintState() == FingerprintState.READY;
        prefEnableFingerprint.setVisibility(hasPassCode && fingerprintReady ? View.VISIBLE : View.GONE);
        // Set even while the row is hidden, so the row shows the stored value once it appears.
        prefEnableFingerprint.setValue(preferencesManager.isFingerprintEnabled());
    }

    private void showChangePassCodeDialog() {
        ChangePassCodeLDialog dialog = new ChangePassCodeLDialog();
        // The listener is set before show so the result comes back here; after recreation,
        // onCreateView finds the dialog by tag and sets it again.
        dialog.setOnPassCodeChanged(onPassCodeChanged);
        dialog.show(getParentFragmentManager(), ChangePassCodeLDialog.TAG);
    }

    /**
     * Held in a field so that new dialogs and restored ones report to the same callback.
     */
    private final ChangePassCodeLDialog.OnPassCodeChanged onPassCodeChanged = new ChangePassCodeLDialog.OnPassCodeChanged() {
        @Override
        public void onPassCodeChanged(boolean isChanged) {
            if (isChanged) {
                // The new PIN counts as entered, so it is not asked for at once.
                PassCodeManager.getInstance().setPinEntered(true);
                InfoDialog info = new InfoDialog();
                info.setMessage(getTranslation(PIN_CHANGED));
                info.show(getParentFragmentManager(), TAG.PASSCODE_IS_SUCCESSFULLY_CHANGED.name());
            }
            // Runs whether or not the PIN changed, so the PIN switch always ends up matching the
            // stored PIN.
            updateViews();
        }
    };
}

/*
 * Lets the user choose a new PIN by typing it twice, then stores it and closes the screen. Text
 * changes in either field enable the create button only while both fields hold text. The button
 * and the keyboard's done action both run the checks in createPassCode. When the fingerprint offer
 * is forced and the sensor is ready, a yes/no dialog appears first, and either answer ends in
 * enter, which stores the PIN and finishes the activity. The chosen PIN stays in passCode, which
 * is saved in instance state so the dialog's listeners still have it after recreation.
 */
package com.telvofen.time.ui.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.telvofen.time.activity.MainActivity;
import com.telvofen.time.core.entity.FingerprintState;
import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.utils.DeviceUtils;
import com.telvofen.time.core.utils.IDeviceInfo;
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.ui.R;
import com.telvofen.time.ui.dialog.lsupport.LDialogFragment.TAG;
import com.telvofen.time.ui.dialog.lsupport.YesNoDialog;
import com.telvofen.time.utils.PassCodeManager;

import static com.telvofen.time.core.translations.TranslationService.getTranslation;
import static com.telvofen.time.core.translations.Translations.*;

public class CreatePassCodeFragment extends Fragment implements TextWatcher {
    private static final String ARG_PASSCODE = "passcode";
    /**
     * When the arguments set this to true, enter only finishes the current activity and does not
     * start MainActivity.
     */
    public static final String DONT_START_NEW_ACTIVITY_PARAM = "dont_start_new_activity";

    private EditText passCodeEt;
    private EditText confirmPassCodeEt;
    private Button btnCreatePassCode;
    private YesNoDialog enableFingerprintDialog;

    /**
     * Read only in createPassCode, to check whether the fingerprint sensor is READY.
     */
    private IDeviceInfo deviceInfo = DeviceUtils.getInstance();

    private PreferencesManager preferencesManager;
    /**
     * Set from the first field on every attempt that passes the empty check, even if a later check
     * fails; both dialog listeners pass this value to enter.
     */
    private String passCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferencesManager = new PreferencesManager(getActivity());

        // Restores the PIN so that a fingerprint dialog still showing after recreation enters the
        // same code.
        if (savedInstanceState != null) {
            passCode = savedInstanceState.getString(ARG_PASSCODE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARG_PASSCODE, passCode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_create_pass_code, container, false);
        init(root);
        return root;
    }

    private void init(View root) {
        passCodeEt = (EditText) root.findViewById(R.id.pass_code);
        passCodeEt.setHint(getTranslation(ENTER_NEW_PIN));
        confirmPassCodeEt = (EditText) root.findViewById(R.id.confirm_pass_code);
        confirmPassCodeEt.setHint(getTranslation(CONFIRM_NEW_PIN));
        confirmPassCodeEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // consume the action only when the PIN could not be created
                    return !createPassCode();
                }
                return false;
            }
        });

        passCodeEt.addTextChangedListener(this);
        confirmPassCodeEt.addTextChangedListener(this);

        // Reuses a dialog already registered under the tag, for example after rotation, and points
        // its listeners at this fragment instance.
        enableFingerprintDialog = (YesNoDialog) getActivity()
                .getSupportFragmentManager().findFragmentByTag(TAG.ENABLE_FINGERPRINT_DIALOG.name());
        if (enableFingerprintDialog == null) {
            enableFingerprintDialog = new YesNoDialog();
        }
        enableFingerprintDialog.setMessage(getTranslation(WOULD_YOU_LIKE_TO_ENABLE_FINGERPRINT));
        enableFingerprintDialog.setNegativeCaption(getTranslation(DONT_USE));
        enableFingerprintDialog.setPositiveCaption(getTranslation(ENABLE));
        enableFingerprintDialog.setNegativeListener(enableFingerprintNegativeClick);
        enableFingerprintDialog.setPositiveListener(enableFingerprintPositiveClick);

        btnCreatePassCode = (Button) root.findViewById(R.id.btn_create_pass_code);
        btnCreatePassCode.setText(getTranslation(CREATE_PIN));
        btnCreatePassCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createPassCode();
            }
        });

        // Sets the starting button state, since no text change has fired yet.
        updatePositiveButton();
    }

    /**
     * Returns true when both fields match and pass the length check, whether the PIN was stored at
     * once or the dialog was shown; otherwise it shows a toast and returns false. With a minimum
     * of 4, "123"/"123" fails as too short and "1234"/"1243" fails as not matching.
     */
    private boolean createPassCode() {
        if (TextUtils.isEmpty(passCodeEt.getText()) || TextUtils.isEmpty(confirmPassCodeEt.getText())) {
            Toast.makeText(getActivity(), getTranslation(PIN_CANT_BE_EMPTY), Toast.LENGTH_SHORT).show();
            return false;
        }
        passCode = passCodeEt.getText().toString();
        String confirmPassCode = confirmPassCodeEt.getText().toString();

        // Only the first field is measured; the second must equal it before the PIN is used.
        if (passCode.length() < SettingsService.minPasswordLength()) {
            Toast.makeText(getActivity(), getTranslation(PIN_TOO_SHORT, String.valueOf(SettingsService.minPasswordLength())), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (passCode.equals(confirmPassCode)) {
            if (preferencesManager.isForceToEnableFingerprint() &&
                    !preferencesManager.isFingerprintEnabled() &&
                    deviceInfo.getFingerprintState() == FingerprintState.READY) {
                enableFingerprintDialog
                        .showAllowingStateLoss(getActivity()
                                .getSupportFragmentManager(), TAG.ENABLE_FINGERPRINT_DIALOG.name());
                // The force flag is cleared as soon as the dialog is shown, so a later call goes
                // straight to enter.
                preferencesManager.notForceToEnableFingerprint();
            } else {
                enter(passCode);
            }
        } else {
            Toast.makeText(getActivity(), getTranslation(PINS_DONT_MATCH), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void enter(String passcode) {
        preferencesManager.putPassCode(passcode);

        // Records in the shared PassCodeManager that a PIN has been entered and that the app is
        // not in the background.
        PassCodeManager.getInstance().setInBackground(false);
        PassCodeManager.getInstance().setPinEntered(true);

        // The current activity is finished whether or not a new one is started.
        getActivity().finish();
        // Missing arguments count as the flag being false, so MainActivity is started.
        if (getArguments() == null ||
                (!getArguments().getBoolean(DONT_START_NEW_ACTIVITY_PARAM))
                ) {
            // CLEAR_TOP and the logged_in extra go with the start of MainActivity.
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.putExtra("logged_in", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        updatePositiveButton();
    }

    /**
     * The button is enabled only while both fields hold text; emptiness is checked again in
     * createPassCode because the done action skips the button.
     */
    private void updatePositiveButton() {
        boolean isEnabled = !TextUtils.isEmpty(passCodeEt.getText()) && !TextUtils.isEmpty(confirmPassCodeEt.getText());
        btnCreatePassCode.setEnabled(isEnabled);
        // A disabled button takes the platform's grey secondary text color.
        btnCreatePassCode.setTextColor(isEnabled ? Color.WHITE :
                getActivity().getResources().getColor(android.R.color.secondary_text_light_nodisable));
    }

    /**
     * Declining stores the PIN and leaves fingerprint off.
     */
    private DialogInterface.OnClickListener enableFingerprintNegativeClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            enter(passCode);
        }
    };

    /**
     * Turns fingerprint on before the PIN is stored through enter.
     */
    private DialogInterface.OnClickListener enableFingerprintPositiveClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            preferencesManager.enableFingerprint();
            enter(passCode);
        }
    };
}

/*
 * The PIN field's Done action and the Enter button both call checkPassCode. It compares the input
 * with the PIN in PreferencesManager and keeps the remaining-attempt count there. Success by PIN,
 * or through FingerprintDialog's onAuthenticated, resets that count and calls onPassCodeEntered.
 * The fingerprint dialog is looked up by tag, so callbacks and dismissal still reach it after
 * recreation. Running out of attempts opens a sign-out dialog, whose listener clears data with
 * CleanDataTask and restarts at LoginActivity.
 */
package com.telvofen.time.ui.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.telvofen.time.activity.LoginActivity;
import com.telvofen.time.async.CleanDataTask;
import com.telvofen.time.core.entity.FingerprintState;
import com.telvofen.time.core.provider.ServerCapabilitiesDataProvider;
import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.utils.DeviceUtils;
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.ui.R;
import com.telvofen.time.ui.dialog.lsupport.InfoDialog;
import com.telvofen.time.ui.dialog.lsupport.LDialogFragment.TAG;
import com.telvofen.time.utils.PassCodeManager;

import static com.telvofen.time.core.translations.TranslationService.getTranslation;
import static com.telvofen.time.core.translations.Translations.*;

/**
 * Asks for the stored PIN, or a fingerprint when it is enabled and the device is ready for it.
 * Each wrong PIN uses up one of SettingsService.getMaxPasswordAttempts(); after the last one the
 * user is signed out.
 */
public class EnterPassCodeFragment extends BaseFragment {
    /**
     * One tag both shows and finds the dialog, so lookups in onViewCreated and
     * dismissFingerprintDialog match what was shown.
     */
    private static final String FINGERPRINT_DIALOG_TAG = FingerprintDialog.class.getName();

    protected PreferencesManager preferencesManager;
    private EditText passCodeEt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before the view exists, because onViewCreated and the listeners read the
        // PIN, the counter and the fingerprint setting from it.
        preferencesManager = new PreferencesManager(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_enter_pass_code, container, false);
        passCodeEt = (EditText) root.findViewById(R.id.pass_code);
        passCodeEt.setHint(getTranslation(ENTER_YOUR_PIN));
        passCodeEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // consume the action only when the PIN was refused
                return actionId == EditorInfo.IME_ACTION_DONE && !checkPassCode();
            }
        });
        Button btnEnter = (Button) root.findViewById(R.id.btn_enter_pass_code);
        btnEnter.setText(getTranslation(ENTER_PIN));
        btnEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPassCode();
            }
        });
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A retained dialog from before a recreation gets this instance's callbacks.
        FingerprintDialog dialog = (FingerprintDialog) getParentFragmentManager().findFragmentByTag(FINGERPRINT_DIALOG_TAG);
        // A new dialog is shown only on first creation. After recreation savedInstanceState is
        // non-null, so a dialog that was already closed does not come back.
        if (dialog == null && savedInstanceState == null && preferencesManager.isFingerprintEnabled()
                && DeviceUtils.getInstance().getFingerprintState() == FingerprintState.READY) {
            dialog = new FingerprintDialog();
            dialog.show(getParentFragmentManager(), FINGERPRINT_DIALOG_TAG);
        }
        if (dialog != null) {
            dialog.setCallBacks(fingerprintCallbacks);
        }
    }

    @Override
    protected boolean hasOptionMenu() {
        return false;
    }

    /**
     * Returns true when the PIN was right.
     */
    private boolean checkPassCode() {
        // An empty field is rejected before any comparison and does not use up an attempt.
        if (TextUtils.isEmpty(passCodeEt.getText())) {
            Toast.makeText(getActivity(), getTranslation(PIN_CANT_BE_EMPTY), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (passCodeEt.getText().toString().equals(preferencesManager.getPassCode())) {
            // 0 stands for "no attempt used": the next wrong PIN starts from the full count.
            preferencesManager.putPasswordAttempts(0);
            onPassCodeEntered();
            return true;
        }
        // The field is cleared after a wrong PIN so the next try starts empty.
        passCodeEt.setText("");
        // The stored value is the number of attempts left, and 0 or less means none has been used
        // yet. With a maximum of 3, a stored 0 becomes 3; the wrong PIN stores 2 and shows the
        // plural text. The next one stores 1 with the singular text, and the third stores 0 and
        // opens the sign-out dialog.
        int attemptsLeft = preferencesManager.getPasswordAttempts();
        if (attemptsLeft <= 0) {
            attemptsLeft = SettingsService.getMaxPasswordAttempts();
        }
        attemptsLeft--;
        preferencesManager.putPasswordAttempts(attemptsLeft);
        if (attemptsLeft > 0) {
            String message = getTranslation(attemptsLeft == 1 ? PIN_ATTEMPT_LEFT : PIN_ATTEMPTS_LEFT, String.valueOf(attemptsLeft));
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        } else {
            InfoDialog dialog = new InfoDialog();
            dialog.setTitle(getTranslation(PIN_MAX_TRIES));
            dialog.setMessage(getTranslation(PIN_INCORRECT_SIGN_OUT));
            // The dialog cannot be cancelled by Back or an outside touch, so its positive button
            // is the only way on.
            dialog.setCancelable(false);
            dialog.disableCancelOnTouchOutside();
            dialog.setPositiveListener(signOutListener);
            // Allowing state loss lets the dialog be shown even if the activity's state was
            // already saved.
            dialog.showAllowingStateLoss(getParentFragmentManager(), TAG.PIN_INCORRECT_SIGN_OUT.name());
        }
        return false;
    }

    /**
     * Marks the PIN as entered and closes the PIN screen, uncovering the screen it guarded.
     */
    protected void onPassCodeEntered() {
        // Both flags are set on the shared PassCodeManager before the activity finishes.
        PassCodeManager.getInstance().setInBackground(false);
        PassCodeManager.getInstance().setPinEntered(true);
        requireActivity().finish();
    }

    private final DialogInterface.OnClickListener signOutListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // The activity is captured now because the callback runs later, once CleanDataTask is
            // done.
            final FragmentActivity activity = requireActivity();
            new CleanDataTask(activity, activity.getSupportFragmentManager(), preferencesManager,
                    new ServerCapabilitiesDataProvider(preferencesManager), new CleanDataTask.CleanDataTaskCallback() {
                @Override
                public void onDataCleaned() {
                    Intent intent = new Intent(activity, LoginActivity.class).putExtra("log-out", true);
                    // NEW_TASK together with CLEAR_TASK empties the task, so Back cannot return to
                    // screens that were behind the PIN.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                    activity.finish();
                }
            }).execute();
        }
    };

    private final FingerprintDialog.IDialogCallbacks fingerprintCallbacks = new FingerprintDialog.IDialogCallbacks() {
        @Override
        public void onAuthenticated() {
            dismissFingerprintDialog();
            // A fingerprint match resets the counter exactly as a right PIN does.
            preferencesManager.putPasswordAttempts(0);
            onPassCodeEntered();
        }

        @Override
        public void onCancel() {
            // The PIN field stays for the user to type instead.
            dismissFingerprintDialog();
        }
    };

    /**
     * The dialog is found by tag rather than kept in a field, because it may be a recreated
     * instance. dismissAllowingStateLoss does not fail if state was already saved.
     */
    private void dismissFingerprintDialog() {
        FingerprintDialog dialog = (FingerprintDialog) getParentFragmentManager().findFragmentByTag(FINGERPRINT_DIALOG_TAG);
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }
    }
}

/*
 * Shows a fingerprint unlock dialog and reports the result to the host through IDialogCallbacks.
 * FingerprintAuthentication is created in onCreate with authenticatorCallbacks, started in
 * onResume and stopped in onPause. Its success and error callbacks update the status icon and
 * text, then post delayed runnables on actionHandler that call the host. setCallBacks must be
 * called before the cancel button is used or any posted runnable runs, because dialogCallbacks is
 * used without a null check. Shown errors fall back to the touch-sensor prompt after a delay.
 */
package com.telvofen.time.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.fingerprint.FingerprintAuthentication;
import com.telvofen.time.fingerprint.FingerprintError;
import com.telvofen.time.fingerprint.IFingerprintAuthListener;
import com.telvofen.time.ui.R;

import org.apache.log4j.Logger;

public class FingerprintDialog extends AppCompatDialogFragment {

    private static final Logger LOG = Logger.getLogger(FingerprintDialog.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());

    private FingerprintAuthentication fingerprintAuthentication;

    private ImageView statusImg;

    private TextView statusText;

    /**
     * How long an error message stays before the prompt returns, and how long a non-recoverable
     * error waits before closeAction cancels the dialog.
     */
    private final long ERROR_TIMEOUT_MILLIS = 1600;

    /**
     * Pause after recognition so the success icon and text are visible before the host is told.
     */
    private final long SUCCESS_DELAY_MILLIS = 1300;

    private IDialogCallbacks dialogCallbacks;

    /**
     * Bound to the looper of the thread that constructs the fragment; every delayed action is
     * posted here and removed in onPause.
     */
    private Handler actionHandler = new Handler();

    private Runnable authenticateAction = new Runnable() {
        @Override
        public void run() {
            dialogCallbacks.onAuthenticated();
        }
    };

    private Runnable closeAction = new Runnable() {
        @Override
        public void run() {
            dialogCallbacks.onCancel();
        }
    };

    public interface IDialogCallbacks {

        void onAuthenticated();

        void onCancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps fingerprintAuthentication, actionHandler and
        // dialogCallbacks across configuration changes instead of rebuilding them.
        setRetainInstance(true);
        setStyle(STYLE_NORMAL, android.R.style.Theme_DeviceDefault_Light_Dialog);
        // authenticatorCallbacks is an instance field initialized at construction, so it is
        // already non-null when passed here.
        fingerprintAuthentication = new FingerprintAuthentication(getActivity(), authenticatorCallbacks);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        getDialog().setTitle(TranslationService.getTranslation(Translations.UNLOCK));
        getDialog().setCanceledOnTouchOutside(false);

        View v = inflater.inflate(R.layout.fingerprint_dialog, container, false);
        statusText = (TextView) v.findViewById(R.id.fingerprint_status);
        statusText.setText(TranslationService.getTranslation(Translations.TOUCH_SENSOR));
        statusImg = (ImageView) v.findViewById(R.id.fingerprint_icon);

        TextView description = (TextView) v.findViewById(R.id.fingerprint_description);
        description.setText(TranslationService.getTranslation(Translations.AUTHENTICATE_TO_PROCEED));

        Button cancelButton = (Button) v.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Listening is stopped before the host is told, so the sensor is released whatever
                // the host does next.
                fingerprintAuthentication.stopListening();
                dialogCallbacks.onCancel();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listening is tied to the resumed state, so each return to the foreground starts a new
        // listening session.
        fingerprintAuthentication.startListening();
    }

    @Override
    public void onPause() {
        super.onPause();
        fingerprintAuthentication.stopListening();
        // Pending success, close and reset actions are dropped so none runs while paused; a
        // success that was pending is not redelivered on resume, only listening restarts.
        actionHandler.removeCallbacks(authenticateAction);
        actionHandler.removeCallbacks(closeAction);
        actionHandler.removeCallbacks(resetStatusTextRunnable);
    }

    /**
     * Receives the authentication outcome and touches the status views, so it relies on
     * onCreateView having set statusText and statusImg.
     */
    IFingerprintAuthListener authenticatorCallbacks = new IFingerprintAuthListener() {
        @Override
        public void onSuccess() {
            statusText.removeCallbacks(resetStatusTextRunnable);
            statusText.setText(TranslationService.getTranslation(Translations.FINGERPRINT_RECOGNIZED));
            statusText.removeCallbacks(resetStatusTextRunnable);
            statusImg.setImageResource(R.drawable.ic_fingerprint_success);
            statusText.setTextColor(getResources().getColor(R.color.success_color));
            // The host is told 1300 ms after recognition, unless onPause removes the action first.
            actionHandler.postDelayed(authenticateAction, SUCCESS_DELAY_MILLIS);
        }

        @Override
        public void onError(FingerprintError error, String errorMessage) {
            LOG.error(errorMessage != null ? errorMessage : "Fingerprint not recognized");
            // NON_RECOVERABLE_ERROR shows the message and cancels through closeAction after 1600
            // ms; RECOVERABLE_ERROR and CANNOT_RECOGNIZE_ERROR only show a message that reverts
            // later; any other value is only logged.
            switch (error) {
                case NON_RECOVERABLE_ERROR:
                    showError(errorMessage);
                    actionHandler.postDelayed(closeAction, ERROR_TIMEOUT_MILLIS);
                    break;
                case RECOVERABLE_ERROR:
                    showError(errorMessage);
                    break;
                case CANNOT_RECOGNIZE_ERROR:
                    showError(TranslationService.getTranslation(Translations.FINGERPRINT_NOT_RECOGNIZED));
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Restores the touch-sensor prompt, hint color and default fingerprint icon after an error.
     */
    private Runnable resetStatusTextRunnable = new Runnable() {
        @Override
        public void run() {
            statusText.setTextColor(statusText.getResources().getColor(R.color.hint_color));
            statusText.setText(TranslationService.getTranslation(Translations.TOUCH_SENSOR));
            statusImg.setImageResource(R.drawable.ic_fp_40px);
        }
    };

    /**
     * Shows the message with the error icon and warning color, then posts resetStatusTextRunnable
     * on actionHandler to restore the prompt after ERROR_TIMEOUT_MILLIS.
     */
    private void showError(CharSequence error) {
        statusImg.setImageResource(R.drawable.ic_fingerprint_error);
        statusText.setText(error);
        statusText.setTextColor(statusText.getResources().getColor(R.color.warning_color));
        statusText.removeCallbacks(resetStatusTextRunnable);
        actionHandler.postDelayed(resetStatusTextRunnable, ERROR_TIMEOUT_MILLIS);
    }

    public void setCallBacks(IDialogCallbacks dialogCallbacks) {
        this.dialogCallbacks = dialogCallbacks;
    }
}

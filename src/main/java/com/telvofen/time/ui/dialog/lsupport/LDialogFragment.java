/*
 * Base for the app's Material-styled dialogs: onCreateView inflates one shared layout, fills its
 * title and message from values given through setTitle and setMessage, builds one button per index
 * below getTotalButtons from subclass-supplied captions and listeners, and places the subclass's
 * getContentView result into the style content frame. A button click is deferred by the ripple
 * duration plus a small buffer, then calls the subclass listener for that index and then
 * onButtonClicked. Title and message survive recreation through the saved-state bundle. Buttons
 * are kept in a map by index, so subclasses can fetch them with getButton once the view exists.
 */
package com.telvofen.time.ui.dialog.lsupport;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.ui.R;
import com.telvofen.time.ui.utils.ThemeColorsManager;

import java.util.HashMap;
import java.util.Map;

public abstract class LDialogFragment extends AppCompatDialogFragment {
    /**
     * Button indices; each also becomes the view id and map key of the button created at that
     * position in onCreateView.
     */
    public static final int NEGATIVE = 0;
    public static final int POSITIVE = 1;
    public static final int NEUTRAL = 2;
    public static final int MORE = 3;

    /**
     * Extra milliseconds added to the ripple duration before a button's action runs; e.g. a ripple
     * of 300 ms gives a 350 ms delay.
     */
    private static final long DELAY_BUFFER = 50L;
    /**
     * Shared listener that only dismisses the dialog it is given, for subclasses to return from
     * getButtonListener when a button needs no other work.
     */
    public static DialogInterface.OnClickListener DISMISS_LISTENER = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };
    /**
     * Bundle keys for the title and message, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static String ARG_TITLE = "title";
    private static String ARG_MESSAGE = "message";

    private TextView mTitle;
    private TextView mMessage;
    private ScrollView mMessageScrollview;
    private LinearLayout mContentFrame;
    private FrameLayout mStyleContent;
    protected MaterialButtonLayout mButtonContainer;

    private String title;
    private String message;
    /**
     * Buttons by index, filled in onCreateView; getButton returns null for any key before the view
     * is built or outside 0 to getTotalButtons - 1.
     */
    private Map<Integer, Button> buttons = new HashMap<Integer, Button>();

    protected PreferencesManager preferencesManager;

    /**
     * When true, a dialog without a title keeps the content frame's own top padding instead of the
     * material spacing; it is read in onCreateView, so subclasses must set it before then.
     */
    protected boolean disableTopMargin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferencesManager = new PreferencesManager(getActivity());
        // Restores title and message only on recreation; a fresh dialog keeps whatever setTitle
        // and setMessage set before it was shown.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString(ARG_TITLE);
            message = savedInstanceState.getString(ARG_MESSAGE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_material_light_dialog, container, false);

        mTitle = (TextView) v.findViewById(R.id.title);
        mMessage = (TextView) v.findViewById(R.id.message);
        mMessageScrollview = (ScrollView) v.findViewById(R.id.message_scrollview);
        mContentFrame = (LinearLayout) v.findViewById(R.id.dialog_content_frame);
        mStyleContent = (FrameLayout) v.findViewById(R.id.style_content);
        mButtonContainer = (MaterialButtonLayout) v.findViewById(R.id.button_container);

        // All title, message, button and content setup depends on both text views being found in
        // the inflated layout.
        if (mTitle != null && mMessage != null) {
            if (title != null) {
                mTitle.setText(title);
            } else {
                // Without a title the title view is hidden, and the content frame's top padding is
                // replaced by the material spacing unless disableTopMargin is set.
                mTitle.setVisibility(View.GONE);
                if (!disableTopMargin) {
                    float topMargin = getActivity().getResources().getDimension(R.dimen.material_spacing);
                    mContentFrame.setPadding(
                            mContentFrame.getPaddingLeft(),
                            (int) topMargin, //set top margin manually
                            mContentFrame.getPaddingRight(),
                            mContentFrame.getPaddingBottom()
                    );
                }
            }

            if (message != null) {
                mMessage.setText(message);
            } else {
                // With no message the whole scroll view is removed from the frame, so it takes no
                // space.
                mContentFrame.removeView(mMessageScrollview);
            }

            if (mButtonContainer != null && getTotalButtons() > 0) {
                // Three or more buttons are stacked vertically from the start;
                // MaterialButtonLayout may also stack fewer when they do not fit.
                if (getTotalButtons() >= 3) {
                    mButtonContainer.setOrientation(LinearLayout.VERTICAL);
                }
                for (int i = 0; i < getTotalButtons(); i++) {
                    final Button b = (Button) getActivity().getLayoutInflater().inflate(R.layout.layout_material_button_button, null, false);
                    b.setTextColor(ThemeColorsManager.getColorPrimary());
                    // The index doubles as the view id, so button ids run from 0 upward.
                    b.setId(i);
                    b.setText(getButtonCaption(i));
                    // Copied into a final local so the click listener keeps this button's index.
                    final int key = i;
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // The button stays disabled until the delayed action has run, which
                            // blocks repeat clicks during the delay.
                            v.setEnabled(false);
                            long delay = getActivity().getResources().getInteger(R.integer.ripple_duration);
                            delay += DELAY_BUFFER;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Dialog dialog = getDialog();
                                    // The dialog may have gone during the delay; then nothing runs
                                    // and the button is left disabled.
                                    if (dialog == null) {
                                        return;
                                    }
                                    // The subclass's listener for this index runs before
                                    // onButtonClicked, so a listener that dismisses the dialog
                                    // does so before onButtonClicked is called.
                                    getButtonListener(key).onClick(dialog, key);
                                    onButtonClicked(key, dialog);
                                    v.setEnabled(true);
                                }
                            }, delay);
                        }
                    });
                    buttons.put(i, b);
                    //														   width	   height
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            getActivity().getResources().getDimensionPixelSize(R.dimen.material_button_height));
                    // A button with an empty or null caption is still created, stored and added,
                    // keeping indices stable, but it takes no space.
                    if (TextUtils.isEmpty(getButtonCaption(i))) {
                        b.setVisibility(View.GONE);
                    }
                    mButtonContainer.addView(b, params);
                }

            } else {
                mButtonContainer.setVisibility(View.GONE);
            }

            View contentView = getContentView();
            if (contentView != null) {
                mStyleContent.addView(contentView);
            }
        }
        // When screen sharing is off the dialog window is marked secure, which keeps its content
        // out of screenshots and non-secure displays.
        if (!SettingsService.isScreenShareEnabled()) {
            getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        return v;
    }

    /**
     * Adds the dialog with commitAllowingStateLoss, so it can be shown even after the host's state
     * has been saved, though the transaction can then be lost if the host is recreated.
     */
    public void showAllowingStateLoss(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

    /**
     * Supplies the view placed in the style content frame; returning null leaves the frame empty.
     */
    public abstract View getContentView();

    /**
     * Called after the button's own listener, with the same index and the live dialog.
     */
    public abstract void onButtonClicked(int buttonId, DialogInterface dialog);

    /**
     * Number of buttons to create; zero hides the button container.
     */
    public abstract int getTotalButtons();

    /**
     * Caption for an index; an empty or null caption hides that button.
     */
    public abstract String getButtonCaption(int buttonId);

    /**
     * Must return a non-null listener for every index below getTotalButtons, since the result is
     * called without a check.
     */
    public abstract DialogInterface.OnClickListener getButtonListener(int buttonId);

    public Button getButton(int key) {
        return buttons.get(key);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the platform title bar, since the layout draws its own title view.
        dialog.requestWindowFeature(STYLE_NO_TITLE);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Material_Light_Dialog_Alert);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARG_TITLE, title);
        outState.putString(ARG_MESSAGE, message);
    }

    public enum TAG {
        CONFLICTS_DIALOG,
        NOTIFICATION_CONFLICTS_DIALOG,
        CONFIRM_CLEAN_TASK,
        DELETE_TIMERS_DIALOG,
        DELETE_TEMPLATES_DIALOG,
        DELETE_ENTRIES_DIALOG,
        ENABLE_FINGERPRINT_DIALOG,
        PROGRESS_DIALOG,
        DELETE_INTERVALS_DIALOG,
        SELECT_TIMEKEEPER_DIALOG,
        MERGE_ENTRIES_DIALOG,
        TRANSFER_DIALOG,
        PAUSE_CODE_DIALOG,
        NAME_DISPLAY_DIALOG,
        RELOAD_VALIDATIONS_DIALOG,
        EDIT_SETTING_DIALOG,
        DAY_MAX_DIALOG,
        CONFIRM_TRANSFER,
        WARN_BILLABLE_TRANSFER,
        CONFIRM_URL_UPDATE,
        CONFIRM_DISCARD_ENTRIES,
        ENTRY_AMOUNT_CORRECTED_DIALOG,
        ADD_PROPOSED_ENTRIES_TO_EXISTING_ENTRY_DIALOG,
        DELETE_CAPTURE_ITEM_DIALOG,
        MOBILE_CAPTURED_DAYS_DIALOG,
        DELETE_NARRATIVE_DIALOG,
        MOBILE_ENTRY_DAYS_DIALOG,
        EXCLUDE_DIALOG,
        INVALID_USER_NAME_OR_PASSWORD,
        PASSCODE_IS_SUCCESSFULLY_CHANGED,
        PIN_INCORRECT_SIGN_OUT,
        TRANSFER_INFO_DIALOG,
        FORCE_ENCRYPTION_DIALOG,
        EXPORT_CONFIRMATION,
        NOTHING_TO_EXPORT,
        IMPORT_PASSCODE,
        PENDING_ENTRIES_BLOCK_IMPORT,
        IMPORT_EXTRACTING_ERROR,
        IMPORT_TIMEKEEPER_MISMATCH_ERROR,
        IMPORT_CONFIRMATION,
        IMPORT_FINISHED
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Callbacks that receive the user's input submitted from a dialog form.
     */
    public interface DialogFormSubmitListener {

        void onSubmit(String a);

        void onSubmit(String a, String b);
    }


    /**
     * No-op implementation of both callbacks, so a caller can override only the one it needs.
     */
    public static class DialogFormSubmitAdapter implements DialogFormSubmitListener {
        @Override
        public void onSubmit(String a) {
        }

        @Override
        public void onSubmit(String a, String b) {
        }
    }
}

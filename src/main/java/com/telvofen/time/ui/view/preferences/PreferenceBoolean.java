/*
 * A preference row with an on/off switch beside a translated yes/no label. The base constructor
 * inflates the boolean layout and calls init, which caches the switch and the label. After that,
 * setValue and the wrapped checked-change listener keep the label in step with the switch.
 * Enabling, click handling and reading the value all go straight to the switch rather than the
 * row.
 */
package com.telvofen.time.ui.view.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.ui.R;

public class PreferenceBoolean extends PreferenceView {
    private CompoundButton switcher;
    private TextView valueTv;

    public PreferenceBoolean(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PreferenceBoolean(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public PreferenceBoolean(final Context context) {
        super(context);
    }

    /**
     * Runs from the base constructor before this class's field initializers would, so these fields
     * must stay without initializers or the cached views would be reset to null after super()
     * returns.
     */
    protected void init(View master) {
        switcher = (CompoundButton) master.findViewById(R.id.prefBoolValue);
        valueTv = (TextView) master.findViewById(R.id.prefBoolValueText);
    }

    protected int getViewId() {
        return R.layout.view_preference_boolean;
    }

    protected TextView getCaptionTextView(final View view) {
        return (TextView)view.findViewById(R.id.prefBoolCaption);
    }

    /**
     * Returns the same view as the caption, so setCaption writes the same text to one view twice.
     */
    protected TextView getSmallCaptionTextView(final View view) {
        return (TextView)view.findViewById(R.id.prefBoolCaption);
    }

    public void setValue(final boolean value) {
        // The label is set here as well because, without a listener installed through
        // setOnCheckedChangeListener, setChecked does not refresh it.
        valueTv.setText(TranslationService.getTranslation(value ? Translations.BTN_YES_CAPTION : Translations.BTN_NO_CAPTION));
        switcher.setChecked(value);
    }

    /**
     * The custom text lasts until the next setValue or toggle, which writes yes or no over it.
     */
    public void setValueLabel(final String valueLabel) {
        valueTv.setText(valueLabel);
    }

    /**
     * Overrides View.setEnabled without calling super, so only the switch is disabled and the row
     * itself keeps its enabled state.
     */
    public void setEnabled(final boolean enabled) {
        switcher.setEnabled(enabled);
    }

    public void setOnClickListener(final View.OnClickListener listener) {
        switcher.setOnClickListener(listener);
    }

    public void setOnCheckedChangeListener(final CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        // The wrapper is installed even for a null listener, so the label still follows the
        // switch; passing null does not remove label updates.
        switcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                valueTv.setText(TranslationService.getTranslation(isChecked ? Translations.BTN_YES_CAPTION : Translations.BTN_NO_CAPTION));
                if (onCheckedChangeListener != null) {
                    onCheckedChangeListener.onCheckedChanged(buttonView, isChecked);
                }
            }
        });
    }

    public boolean getValue() {
        return switcher.isChecked();
    }
}

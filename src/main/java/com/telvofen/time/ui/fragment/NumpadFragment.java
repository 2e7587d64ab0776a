/*
 * Hosts a NumpadView for editing one time value, seeded from the fragment arguments. The entered
 * value is published on the default EventBus as a SaveEntryDataEvent whenever the fragment pauses.
 */
package com.telvofen.time.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvofen.time.R;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.ui.event.SaveEntryDataEvent;
import com.telvofen.time.ui.view.NumpadView;

import org.greenrobot.eventbus.EventBus;

public class NumpadFragment extends BaseFragment {
    public static final String TAG = NumpadFragment.class.getName();

    public static final String ARG_TIME = "time";
    public static final String ARG_TOTAL_TIME = "total_time";
    public static final String ARG_IS_NEGATIVE = "is_negative";

    private NumpadView mNumpad;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_numpad, container, false);
        return init(v);
    }

    private View init(View v) {
        mNumpad = (NumpadView) v.findViewById(R.id.numpad);

        // Without arguments the numpad keeps its own defaults; with arguments, a missing key reads
        // as 0 or false.
        if (getArguments() != null) {
            long time = getArguments().getLong(ARG_TIME);
            long totalDayTime = getArguments().getLong(ARG_TOTAL_TIME);
            boolean isNegative = getArguments().getBoolean(ARG_IS_NEGATIVE);

            mNumpad.setTime(time);
            mNumpad.setTotalDayTime(totalDayTime);
            mNumpad.setNegative(isNegative);
        }

        return v;
    }

    @Override
    protected String getTitle() {
        return TranslationService.getTranslation(Translations.NUMPAD_FRAGMENT_TITLE);
    }

    @Override
    public void onPause() {
        // Saving on pause commits the value however the screen is left, before the superclass
        // pause runs.
        saveTime();
        super.onPause();
    }

    private void saveTime() {
        Long time = mNumpad.getTime();
        // A null time from the numpad posts nothing, so the previously saved value stays.
        if (time != null) {
            EventBus.getDefault().post(new SaveEntryDataEvent(6, time));
        }
    }
}

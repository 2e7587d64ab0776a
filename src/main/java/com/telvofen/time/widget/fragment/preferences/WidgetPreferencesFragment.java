/*
 * Base for widget settings screens: onCreate reads the widget id from the "widgetId" argument (0
 * if absent) and opens the default shared preferences, which subclasses use to save.
 */
package com.telvofen.time.widget.fragment.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

public abstract class WidgetPreferencesFragment extends PreferenceFragment {
    protected SharedPreferences sPreferences;
    protected int widgetId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        widgetId = getArguments().getInt("widgetId");
        sPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    public abstract void saveWidgetData();
}

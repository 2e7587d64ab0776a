/*
 * Configuration screen for one statistic widget, keyed by the widgetId set in the base fragment.
 * onCreate loads the preference XML and marks the result as cancelled, so leaving without saving
 * does not confirm the widget. onViewCreated seeds the period and data category lists from any
 * stored settings, and saveWidgetData reads the chosen values back from shared preferences and
 * stores them through WidgetDataManager.
 */
package com.telvofen.time.widget.fragment.preferences;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.view.Window;

import com.telvofen.time.R;
import com.telvofen.time.widget.model.StatisticWidgetInfo;
import com.telvofen.time.widget.model.WidgetDataManager;

public class StatisticWidgetPreferences extends WidgetPreferencesFragment {
    /**
     * Holds the stored background until saving; it stays 0 when no settings exist for this widget.
     */
    private int backgroundColor = 0;

    @Override
    public void saveWidgetData() {
        WidgetDataManager.saveStatisticWidget(getWidgetInfo(), getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base call must run first because it sets widgetId and sPreferences, which later
        // methods read.
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.widget_statistic_preference);
        getActivity().setResult(Activity.RESULT_CANCELED);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListPreference periodPreference = (ListPreference)findPreference("widget_statistic_period");
        StatisticWidgetInfo widgetInfo = WidgetDataManager.getWidgetInfo(widgetId, getActivity());
        if (widgetInfo != null) {
            // The stored period is used as a list index, while saving parses the selected value
            // string, so an entry's value must equal its index for the setting to survive a round
            // trip.
            periodPreference.setValueIndex(widgetInfo.getPeriod());
            backgroundColor = widgetInfo.getBackground();
        }

        ListPreference dataCategoryPreference = (ListPreference) findPreference("widget_statistic_data_category");
        if (widgetInfo != null) {
            dataCategoryPreference.setValueIndex(widgetInfo.getDataCategory());
        }

        findPreference("widget_statistic_background").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // custom dialog
                final Dialog dialog = new Dialog(getActivity());
                // The dialog only shows the color picker layout; returning true marks the click as
                // handled.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_color_picker);
                dialog.show();
                return true;
            }
        });
    }

    private StatisticWidgetInfo getWidgetInfo() {
        StatisticWidgetInfo widgetInfo = new StatisticWidgetInfo();
        widgetInfo.setWidgetId(widgetId);
        // Defaults are the period "1" and category "0" when nothing is selected; a non-numeric
        // value would make Integer.valueOf throw.
        widgetInfo.setPeriod(Integer.valueOf(sPreferences.getString("widget_statistic_period", "1")));
        widgetInfo.setBackground(backgroundColor);
        widgetInfo.setDataCategory(Integer.valueOf(sPreferences.getString("widget_statistic_data_category", "0")));
        return widgetInfo;
    }


}

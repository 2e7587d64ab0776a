/*
 * Stores each statistic widget's settings as a JSON string in the default shared preferences, one
 * key per widget id. Saving serializes with the shared mapper and reading parses back, with null
 * meaning nothing usable was stored.
 */
package com.telvofen.time.widget.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class WidgetDataManager {

    /**
     * Key prefix joined with the widget id; widget 42 is stored under "StatisticWidget_42".
     */
    private static final String STATISTIC_WIDGET = "StatisticWidget_";

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private static SharedPreferences getPreferences(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences;
    }


    public static void saveStatisticWidget(StatisticWidgetInfo widget, Context context) {
        try {
            String widgetStr = OBJECT_MAPPER.writeValueAsString(widget);
            // commit writes to storage synchronously before returning; if serialization fails,
            // nothing is written.
            getPreferences(context).edit().putString(STATISTIC_WIDGET + widget.getWidgetId(), widgetStr).commit();
        } catch (JsonProcessingException e) {
        }

    }

    public static StatisticWidgetInfo getWidgetInfo(int appWidgetId, Context context) {
        StatisticWidgetInfo statisticWidgetInfo = null;
        try {
            // A missing key reads as an empty string, which skips parsing and leaves the result
            // null.
            String statisticWidgetStr = getPreferences(context).getString(STATISTIC_WIDGET + appWidgetId, "");
            if (!TextUtils.isEmpty(statisticWidgetStr)) {
                statisticWidgetInfo = OBJECT_MAPPER.readValue(statisticWidgetStr, StatisticWidgetInfo.class);
            }
        } catch (Exception e) {
        }
        return statisticWidgetInfo;
    }

}

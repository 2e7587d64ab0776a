/*
 * Home-screen widget that shows a list of timers. For each widget id it binds the list view to
 * TimersListWidgetService as a remote adapter, sets a fixed English title and pushes the layout.
 */
package com.telvofen.time.widget.provider;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.telvofen.time.R;
import com.telvofen.time.widget.service.TimersListWidgetService;

public class TimersListWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] widgetIds) {
        for (int i = 0; i < widgetIds.length; i++) {
            Intent listWidgetService = new Intent(context, TimersListWidgetService.class);
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.timers_list_widget_layout);
            // All instances bind the same service intent, so the rows are built by
            // TimersListWidgetService, not here.
            remoteViews.setRemoteAdapter(R.id.timers_lv, listWidgetService);
            remoteViews.setTextViewText(R.id.title, "Timers");
            appWidgetManager.updateAppWidget(widgetIds[i], remoteViews);
        }
        super.onUpdate(context, appWidgetManager, widgetIds);
    }

}

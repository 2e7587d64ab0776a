/*
 * Hands the system a TimersListWidgetViewsFactory built on the application context, not on the
 * service, whenever a factory is requested. The intent is not read.
 */
package com.telvofen.time.widget.service;

import android.content.Intent;
import android.widget.RemoteViewsService;

import com.telvofen.time.widget.factory.TimersListWidgetViewsFactory;

/**
 * Feeds the timer list of TimersListWidgetProvider's widgets.
 */
public class TimersListWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new TimersListWidgetViewsFactory(getApplicationContext());
    }
}

/*
 * Supplies the rows of the today list: whenever the system asks for a factory, one is built on the
 * application context with a new PreferencesManager. The intent is not read.
 */
package com.telvofen.time.widget.service;

import android.content.Intent;
import android.widget.RemoteViewsService;

import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.widget.factory.EntriesListWidgetViewsFactory;

/**
 * Feeds the today list of EntriesListWidgetProvider's widgets.
 */
public class EntriesListWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new EntriesListWidgetViewsFactory(getApplicationContext(), new PreferencesManager(getApplicationContext()));
    }
}

/*
 * Shows a translated toast when an UnableSyncContactsEvent arrives on the event bus, at most once
 * for each handler instance. The MAIN thread mode has the bus deliver on the UI thread, where
 * Toast must be shown.
 */
package com.telvofen.time.events.handlers;

import android.content.Context;
import android.widget.Toast;

import com.telvofen.time.core.events.UnableSyncContactsEvent;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SyncContactsEventHandler {
    private Context context;
    /**
     * Never reset, so later failures go silent for this handler's lifetime; it is only touched on
     * the main thread.
     */
    boolean showedOnce = false;

    public SyncContactsEventHandler(Context context) {
        this.context = context;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void on(UnableSyncContactsEvent event) {
        if (!showedOnce) {
            Toast.makeText(context, TranslationService.getTranslation(Translations.FAILED_SYNC_CONTACTS), Toast.LENGTH_SHORT).show();
            showedOnce = true;
        }
    }
}

/*
 * Shows a translated toast when an UnableSyncExclusionsEvent arrives on the event bus, at most
 * once for each handler instance. Delivery on the MAIN thread lets the Toast be created and shown
 * safely from the handler.
 */
package com.telvofen.time.events.handlers;

import android.content.Context;
import android.widget.Toast;

import com.telvofen.time.core.events.UnableSyncExclusionsEvent;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SyncExclusionEventHandler {
    private Context context;
    /**
     * Stays true once set, so repeated exclusion failures show only the first toast until a new
     * handler is created.
     */
    boolean showedOnce = false;

    public SyncExclusionEventHandler(Context context) {
        this.context = context;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void on(UnableSyncExclusionsEvent event) {
        if (!showedOnce) {
            Toast.makeText(context, TranslationService.getTranslation(Translations.FAILED_ADD_EXCLUSION), Toast.LENGTH_SHORT).show();
            showedOnce = true;
        }
    }
}

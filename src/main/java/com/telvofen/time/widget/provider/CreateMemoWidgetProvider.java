/*
 * Puts a single button on the home screen. Tapping it sends a broadcast back to this provider,
 * which opens the entry-details fragment inside the single-fragment activity, but only for a
 * logged-in user. Both classes are looked up by name once per provider instance, and onUpdate
 * draws the button only when both lookups succeeded. The button's icon and label follow the
 * memo-mode preference as read at update time. Any broadcast carrying a widget_ids int array
 * redraws those widgets.
 */
package com.telvofen.time.widget.provider;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.telvofen.time.R;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.core.utils.PreferencesManager;

import org.apache.log4j.Logger;

public class CreateMemoWidgetProvider extends AppWidgetProvider {

    private static final Logger LOG = Logger.getLogger(CreateMemoWidgetProvider.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());
    /**
     * Set in the constructor from SINGLE_FRAGMENT_ACTIVITY. It stays null if the lookup fails, and
     * then onUpdate draws nothing.
     */
    private Class<?> singleFragmentActivityClass;
    private Class<?> entryDetailsFragmentClass;
    public static final String SINGLE_FRAGMENT_ACTIVITY = "com.telvofen.time.activity.SingleFragmentActivity";
    public static final String ENTRY_DETAILS_FRAGMENT = "com.telvofen.time.ui.fragment.EntryDetailsFragment";
    public static final String WIDGET_IDS = "widget_ids";
    /**
     * Action set on the button's broadcast intent and matched in onReceive. It is private, so only
     * intents built in this class carry it.
     */
    private static final String CREATE_BTN_CLICK = "create_btn_click";

    public CreateMemoWidgetProvider() {
        try {
            singleFragmentActivityClass = Class.forName(SINGLE_FRAGMENT_ACTIVITY);
            entryDetailsFragmentClass = Class.forName(ENTRY_DETAILS_FRAGMENT);
        } catch (ClassNotFoundException e) {
            // A missing class is only logged; construction still completes with the class fields
            // left null.
            LOG.error(e.getMessage(), e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Standard widget broadcasts are dispatched to the AppWidgetProvider callbacks first,
        // before the custom checks below.
        super.onReceive(context, intent);
        if (intent.getAction().equals(CREATE_BTN_CLICK)) {
            PreferencesManager preferencesManager = new PreferencesManager(context);
            // For a logged-out user the tap does nothing.
            if (preferencesManager.isLoggedIn()) {
                Intent addMemoIntent = new Intent(context, singleFragmentActivityClass);
                // NEW_TASK is needed because a receiver context, not an activity, starts the
                // activity. CLEAR_TASK removes any existing task of that activity, so the editor
                // opens on its own.
                addMemoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // The action is only a per-click timestamp string and carries no command.
                addMemoIntent.setAction(Long.toString(System.currentTimeMillis()));
                // The Class object travels as a Serializable extra under "fragment" and tells the
                // host activity which fragment to show.
                addMemoIntent.putExtra("fragment", entryDetailsFragmentClass);
                addMemoIntent.putExtra("_memoModeActive", preferencesManager.getMemoMode());
                context.startActivity(addMemoIntent);
            }
        }
        // Lets other code force a redraw by broadcasting an int array of widget ids under
        // WIDGET_IDS.
        if (intent.getExtras() != null && intent.getExtras().containsKey(WIDGET_IDS)) {
            onUpdate(context, AppWidgetManager.getInstance(context), intent.getExtras().getIntArray(WIDGET_IDS));
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] widgetIds) {
        // Both classes must have been resolved; otherwise no views are pushed, though
        // super.onUpdate still runs.
        if (singleFragmentActivityClass != null && entryDetailsFragmentClass != null) {
            PreferencesManager preferencesManager = new PreferencesManager(context);
            boolean memoMode = preferencesManager.getMemoMode();
            for (int widgetId : widgetIds) {
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_create_memo);
                Intent createMemoIntent = new Intent(context, CreateMemoWidgetProvider.class);
                createMemoIntent.setAction(CREATE_BTN_CLICK);
                // Every widget gets the same broadcast intent with request code 0, so all
                // instances share one PendingIntent. The click handling needs no widget id.
                PendingIntent createMemoPendingIntent = PendingIntent.getBroadcast(context, 0, createMemoIntent, 0);
                remoteViews.setOnClickPendingIntent(R.id.add_memo, createMemoPendingIntent);
                // Memo mode selects the memo icon and the ADD_MEMO label; otherwise the entry icon
                // and the ADD_TIME label are used.
                remoteViews.setImageViewResource(R.id.add_memo, memoMode ? R.drawable.btn_memo_widget : R.drawable.btn_entry_widget);
                remoteViews.setTextViewText(R.id.btn_name, TranslationService.getTranslation(memoMode ? Translations.ADD_MEMO : Translations.ADD_TIME));
                appWidgetManager.updateAppWidget(widgetId, remoteViews);
            }
        }
        super.onUpdate(context, appWidgetManager, widgetIds);
    }

}

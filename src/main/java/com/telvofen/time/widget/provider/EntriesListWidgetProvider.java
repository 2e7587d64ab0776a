/*
 * Home-screen widget that lists today's entries under a header of three time values, with an
 * add-entry button. onUpdate builds the full view for each widget: a remote list adapter served by
 * EntriesListWidgetService, a row-click template that opens SingleFragmentActivity, the translated
 * title, the header values and the add button. onReceive recomputes only the header values
 * whenever a broadcast carries EXTRA_APPWIDGET_IDS and applies them as a partial update, so the
 * list binding stays in place. The header values come from the entry service's statistic data for
 * today, with the server's single-interval capability passed along.
 */
package com.telvofen.time.widget.provider;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.telvofen.time.R;
import com.telvofen.time.core.model.DataFilter;
import com.telvofen.time.core.provider.ServerCapabilitiesDataProvider;
import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.core.utils.DateUtils;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.service.ServiceManager;
import com.telvofen.time.ui.view.chart.StatisticChartView;
import com.telvofen.time.widget.service.EntriesListWidgetService;

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

public class EntriesListWidgetProvider extends AppWidgetProvider {

    private static final Logger LOG = Logger.getLogger(EntriesListWidgetProvider.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());
    public static final String SINGLE_FRAGMENT_ACTIVITY = "com.telvofen.time.activity.SingleFragmentActivity";
    public static final String ENTRY_DETAILS_FRAGMENT = "com.telvofen.time.ui.fragment.EntryDetailsFragment";

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        LOG.info("Entries list widget enabled");
    }

    @Override
    public void onDisabled(Context context) {
        LOG.info("Entries list widget disabled");
        super.onDisabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // Standard update broadcasts also carry EXTRA_APPWIDGET_IDS. After super.onReceive has
        // dispatched onUpdate, the header is therefore computed a second time here.
        int widgetIds[] = null;
        if (intent != null && intent.getExtras() != null) {
            widgetIds = intent.getExtras().getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
        }
        if (widgetIds != null) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.entries_list_widget_layout);
            PreferencesManager preferencesManager = new PreferencesManager(context);
            ServerCapabilitiesDataProvider serverCapabilitiesDataProvider = new ServerCapabilitiesDataProvider(preferencesManager);
            boolean singleInterval = serverCapabilitiesDataProvider.getServerCapabilitiesData().isSingleInterval();
            updatePageData(remoteViews, singleInterval);
            // partiallyUpdateAppWidget merges only these texts into the existing views. The
            // adapter and click intents set in onUpdate are kept.
            AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(widgetIds, remoteViews);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] widgetIds) {
        try {
            // A ClassNotFoundException, from this lookup or from the fragment lookup in
            // addNewEntryBtnClickIntent, skips all widgets not yet drawn and is logged only at
            // debug level. super.onUpdate still runs.
            Class singleFragmentActivity = Class.forName(SINGLE_FRAGMENT_ACTIVITY);
            for (int i = 0; i < widgetIds.length; i++) {
                Intent listWidgetService = new Intent(context, EntriesListWidgetService.class);
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.entries_list_widget_layout);
                PreferencesManager preferencesManager = new PreferencesManager(context);
                ServerCapabilitiesDataProvider serverCapabilitiesDataProvider = new ServerCapabilitiesDataProvider(preferencesManager);
                boolean singleInterval = serverCapabilitiesDataProvider.getServerCapabilitiesData().isSingleInterval();
                // Every instance binds the same service intent, so the rows are produced by
                // EntriesListWidgetService, not here.
                remoteViews.setRemoteAdapter(R.id.entries_lv, listWidgetService);
                Intent entryListItemClickTemplate = new Intent(context, singleFragmentActivity);
                // A click on a row launches this template merged with the fill-in intent that row
                // supplies. The template PendingIntent uses request code 0 with
                // FLAG_UPDATE_CURRENT.
                remoteViews.setPendingIntentTemplate(R.id.entries_lv, PendingIntent.getActivity(context, 0, entryListItemClickTemplate, PendingIntent.FLAG_UPDATE_CURRENT));
                remoteViews.setTextViewText(R.id.title, TranslationService.getTranslation(Translations.DASHBOARD_TODAY));
                updatePageData(remoteViews, singleInterval);
                addNewEntryBtnClickIntent(context, remoteViews, singleFragmentActivity);
                appWidgetManager.updateAppWidget(widgetIds[i], remoteViews);
            }
        } catch (ClassNotFoundException e) {
            LOG.debug(e.getMessage(), e);
        }
        super.onUpdate(context, appWidgetManager, widgetIds);
    }

    /**
     * Wires the add button to open SingleFragmentActivity showing the entry-details fragment. A
     * failed fragment lookup propagates to the catch in onUpdate.
     */
    private void addNewEntryBtnClickIntent(Context context, RemoteViews remoteViews, Class<?> singleFragmentActivity) throws ClassNotFoundException {
        Intent newEntryIntent = new Intent(context, singleFragmentActivity);
        newEntryIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The timestamp action makes this intent differ from the row template and from earlier
        // calls under Intent.filterEquals. FLAG_UPDATE_CURRENT with request code 0 therefore
        // yields a separate PendingIntent rather than overwriting the template.
        newEntryIntent.setAction(Long.toString(System.currentTimeMillis()));
        newEntryIntent.putExtra("fragment", Class.forName(ENTRY_DETAILS_FRAGMENT));
        PendingIntent newEntryPendingIntent = PendingIntent.getActivity(context, 0, newEntryIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.add_entry, newEntryPendingIntent);
    }

    private void updatePageData(RemoteViews remoteViews, boolean singleInterval) {
        // Start and end are both today and the DataFilter is empty. Only the first returned page
        // is used, and it must hold at least three data values and three labels.
        StatisticChartView.StatisticPageData statisticPageData = ServiceManager.getEntryService().getStatisticPageData(LocalDate.now(), LocalDate.now(), new DataFilter(), singleInterval).get(0);
        int displayTimeMode = SettingsService.getDisplayTimeMode();
        remoteViews.setTextViewText(R.id.tv_left_time, getText(statisticPageData.getData()[0], displayTimeMode));
        remoteViews.setTextViewText(R.id.tv_center_time, getText(statisticPageData.getData()[1], displayTimeMode));
        remoteViews.setTextViewText(R.id.tv_right_time, getText(statisticPageData.getData()[2], displayTimeMode));
        // String.valueOf lets labels of any type be shown.
        remoteViews.setTextViewText(R.id.tv_left_time_caption, String.valueOf(statisticPageData.getLabels()[0]));
        remoteViews.setTextViewText(R.id.tv_center_time_caption, String.valueOf(statisticPageData.getLabels()[1]));
        remoteViews.setTextViewText(R.id.tv_right_time_caption, String.valueOf(statisticPageData.getLabels()[2]));
    }

    private String getText(long data, int displayTimeMode) {
        // -1 means no value and shows "-". Any other value becomes the DateUtils string for the
        // display mode, a space, and the HOUR_SHORT translation.
        return data == -1 ? "-" : DateUtils.getDateStringFromLong(data, displayTimeMode) + " " + TranslationService.getTranslation(Translations.HOUR_SHORT);
    }

}

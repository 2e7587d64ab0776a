/*
 * Loads the data behind a week view starting at from. It gets per-day totals from the entry
 * service's week query and statistic chart pages for the seven days from through from plus six,
 * using the user's current filter and the server's single-interval setting. Elapsed time for the
 * load is logged at debug level.
 */
package com.telvofen.time.loader;

import android.content.Context;

import com.telvofen.time.core.model.DataFilter;
import com.telvofen.time.core.provider.ServerCapabilitiesProvider;
import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.service.ServiceManager;
import com.telvofen.time.ui.model.DailyTotal;
import com.telvofen.time.ui.model.WeekFragmentData;
import com.telvofen.time.ui.view.chart.StatisticChartView;

import java.util.List;

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

public class WeekFragmentLoader extends UiBaseLoader<WeekFragmentData> {
    /**
     * Taken from the Class object's hash code, fixed for the process lifetime but not across runs.
     */
    public static final int ID = WeekFragmentLoader.class.hashCode();
    private static final long serialVersionUID = -3247542060829863524L;


    private static final Logger LOG = Logger.getLogger(WeekFragmentLoader.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());

    private PreferencesManager preferencesManager;
    private ServerCapabilitiesProvider serverCapabilitiesProvider;
    private LocalDate from;

    public WeekFragmentLoader(Context context, PreferencesManager preferencesManager,
                              ServerCapabilitiesProvider serverCapabilitiesProvider, LocalDate from) {
        super(context);
        this.preferencesManager = preferencesManager;
        this.serverCapabilitiesProvider = serverCapabilitiesProvider;
        this.from = from;
    }

    @Override
    public WeekFragmentData loadInBackground() {
        LOG.debug("Loader for Week Fragment started...");
        long startTime = System.currentTimeMillis();

        DataFilter filter = preferencesManager.getFilter();
        // Read on each load, so a reload reflects changed preferences or server capabilities.
        final boolean singleInterval = serverCapabilitiesProvider.getServerCapabilitiesData().isSingleInterval();
        List<DailyTotal> totals = ServiceManager.getEntryService().getWeekTotals(from, filter,
                SettingsService.enableTimeCapture(preferencesManager.showCapturedTime()), singleInterval);
        // plusDays(6) makes an inclusive seven-day range; e.g. a from of Monday gives Monday
        // through Sunday.
        List<StatisticChartView.StatisticPageData> pageDatas = ServiceManager.getEntryService().getStatisticPageData(from, from.plusDays(6), filter, singleInterval);
        WeekFragmentData data = new WeekFragmentData();
        data.setDailyTotals(totals);
        data.setStatisticPageData(pageDatas);

        // Elapsed milliseconds since startTime, covering both queries.
        LOG.debug("Data for WeekTotalLoader started: " + (System.currentTimeMillis() - startTime));

        return data;
    }
}
